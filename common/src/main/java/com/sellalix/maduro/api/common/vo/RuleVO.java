/*
 * Defines a rule as a JSON and bean-validation value. It pairs a nested Source, which holds syslog
 * match criteria and listener tuning, with a nested Target, which holds the rewrite tag, message
 * and flow flags. Rule equality and hashing cover only the fields that define behaviour, so two
 * copies of a rule with different ids or timestamps compare equal.
 */
package com.sellalix.maduro.api.common.vo;

import com.sellalix.maduro.api.common.enums.SourceFacility;
import com.sellalix.maduro.api.common.enums.SourceLevel;
import com.sellalix.maduro.api.common.validation.IPv4;
import com.sellalix.maduro.api.common.validation.IsRegex;
import com.sellalix.maduro.api.common.validation.IsValidTag;
import com.sellalix.maduro.api.common.validation.OnlyNotBlank;
import com.sellalix.maduro.api.common.validation.RulePort;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.Instant;
import java.util.Objects;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;
import javax.validation.constraints.PositiveOrZero;
import javax.validation.constraints.Size;

public record RuleVO(Integer id,
                     Integer order,
                     @NotBlank @Size(max = 45) String name,
                     @OnlyNotBlank @Size(max = 140) String description,
                     @JsonIgnore Integer relayId,
                     @JsonFormat(shape = JsonFormat.Shape.STRING) Instant creationDate,
                     @JsonFormat(shape = JsonFormat.Shape.STRING) Instant updateDate,
                     @NotNull @Valid Source source,
                     @NotNull @Valid Target target) {

    @Override
    public boolean equals(Object o) {
        // Records are final, so the getClass check accepts only RuleVO instances. A null argument,
        // or one of any other type, falls through to false.
        if (o != null && getClass() == o.getClass()) {
            //Skipping id, creationDate, updateDate and relayId as we don't really care
            var ruleVO = (RuleVO) o;
            // Source and Target keep the generated record equals, so every component of each
            // nested record takes part in this comparison.
            return Objects.equals(name, ruleVO.name) &&
                    Objects.equals(order, ruleVO.order) &&
                    Objects.equals(source, ruleVO.source) &&
                    Objects.equals(target, ruleVO.target) &&
                    Objects.equals(description, ruleVO.description);

        }
        return false;
    }

    /**
     * Hashes exactly the five fields that equals compares, so rules that are equal also get equal
     * hash codes in sets and maps.
     */
    @Override
    public int hashCode() {
        return Objects.hash(order, name, description, source, target);
    }

    public record Source(@RulePort Integer port,
                         @OnlyNotBlank @IPv4 String ip,
                         @OnlyNotBlank @IsRegex @Size(max = 150) String tag,
                         @OnlyNotBlank @Size(max = 45) String hostname,
                         @OnlyNotBlank @IsRegex @Size(max = 5000) String message,
                         @OnlyNotBlank @IsRegex @Size(max = 5000) String data,
                         Boolean hasSyslogTag,
                         @Positive Integer tcpThreads,
                         @PositiveOrZero Long tcpReceiveBuffer,
                         @Positive Integer udpThreads,
                         @PositiveOrZero Long udpReceiveBuffer,
                         @Positive Long maxPacketSize,
                         @JsonFormat(shape = JsonFormat.Shape.STRING) SourceLevel level,
                         @JsonFormat(shape = JsonFormat.Shape.STRING) SourceFacility facility) {
    }


    /**
     * The tag is checked by IsValidTag, while the message is checked by IsRegex. tagIsPrefix,
     * stopProcessing and drop are nullable Booleans and may be absent.
     */
    public record Target(@OnlyNotBlank @IsValidTag @Size(max = 150) String tag,
                         Boolean tagIsPrefix,
                         @OnlyNotBlank @IsRegex @Size(max = 5000) String message,
                         Boolean stopProcessing,
                         Boolean drop) {
    }
}
