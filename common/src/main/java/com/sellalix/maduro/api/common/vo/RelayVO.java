/*
 * Carries a relay's details as JSON. Jackson skips the numeric id and domain id in both
 * directions, writes both timestamps as strings, and converts the status enum to and from an
 * integer through the custom serializer and deserializer pair.
 */
package com.sellalix.maduro.api.common.vo;

import com.sellalix.maduro.api.common.enums.RelayStatus;
import com.sellalix.maduro.api.common.json.RelayStatusOfIntDeserializer;
import com.sellalix.maduro.api.common.json.RelayStatusToIntSerializer;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.Instant;

/**
 * allowsImpersonation is a primitive boolean, so it reads as false when the JSON omits it. The
 * nullable Boolean localSyslogForwarding stays null in that case.
 */
public record RelayVO(@JsonIgnore Integer id,
                      String name,
                      @JsonFormat(shape = JsonFormat.Shape.STRING) Instant creationDate,
                      @JsonFormat(shape = JsonFormat.Shape.STRING) Instant updateDate,
                      String version,
                      @JsonSerialize(using = RelayStatusToIntSerializer.class)
                      @JsonDeserialize(using = RelayStatusOfIntDeserializer.class) RelayStatus status,
                      Boolean localSyslogForwarding,
                      @JsonIgnore String domainId,
                      boolean allowsImpersonation) {
}
