/*
 * Checks the bean validation constraints of RuleVO and OutputConfigVO by building each object with
 * only a few values set and comparing the property paths of its violations. A test therefore names
 * exactly which field refused a value and also proves that every other field stayed quiet.
 */
package com.sellalix.maduro.api.common;

import static org.assertj.core.api.Assertions.assertThat;

import com.sellalix.maduro.api.common.enums.Compression;
import com.sellalix.maduro.api.common.vo.OutputConfigVO;
import com.sellalix.maduro.api.common.vo.RuleVO;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.Validation;
import javax.validation.Validator;

import org.junit.jupiter.api.Test;

class ValidationTest {

    private static final Validator validator = Validation.buildDefaultValidatorFactory().getValidator();
    private static final double MB = OutputConfigVO.MEGABYTE;

    /**
     * Only the property paths are collected, into a set, so containsExactly on one path fails if
     * any other field also reports a violation.
     */
    private static Set<String> violations(Object vo) {
        return validator.validate(vo).stream().map(v -> v.getPropertyPath().toString()).collect(Collectors.toSet());
    }

    /**
     * Only the description, the source port, ip and tag, and the target tag vary; every other
     * argument is null, so the all-null call shows these five values are optional.
     */
    private static RuleVO rule(String description, Integer port, String ip, String sourceTag, String targetTag) {
        return new RuleVO(null, null, "rule", description, null, null, null,
                new RuleVO.Source(port, ip, sourceTag, null, null, null, null, null, null, null, null, null, null, null),
                new RuleVO.Target(targetTag, null, null, null, null));
    }

    private static OutputConfigVO output(Double memory, Double disk, Integer socketBuffer) {
        return new OutputConfigVO(null, null, memory, disk, 30, socketBuffer, true, Compression.NONE);
    }

    @Test
    void aRuleWithGoodOrMissingOptionalValuesPasses() {
        assertThat(violations(rule("text", 514, "10.0.0.255", "app.*", "my.app_1-x"))).isEmpty();
        assertThat(violations(rule(null, null, null, null, null))).isEmpty();
    }

    @Test
    void eachRuleConstraintRefusesItsBadValue() {
        assertThat(violations(rule(" ", 514, null, null, null))).containsExactly("description");
        // Port 0 and 65536 fail while 65535 passes, so the accepted range ends at 65535 inclusive
        // and excludes 0.
        for (int port : List.of(0, 65536)) {
            assertThat(violations(rule(null, port, null, null, null))).containsExactly("source.port");
        }
        assertThat(violations(rule(null, 65535, null, null, null))).isEmpty();
        // An octet over 255, a three-part address and a blank string are each refused.
        for (String ip : List.of("256.1.1.1", "1.2.3", " ")) {
            assertThat(violations(rule(null, null, ip, null, null))).containsExactly("source.ip");
        }
        // The unclosed parenthesis is refused, while "app.*" passes in the first test.
        assertThat(violations(rule(null, null, null, "app.(", null))).containsExactly("source.tag");
        for (String tag : List.of("my..app", "my app")) {
            assertThat(violations(rule(null, null, null, null, tag))).containsExactly("target.tag");
        }
    }

    @Test
    void buffersAreCheckedInTheirUnitWithMaximaInMegabytes() {
        assertThat(violations(output(1024 * MB, 128 * MB, 4096 * 1024))).isEmpty();
        // 1025 MB of memory and 1024.5 MB of disk fail, while 1024 MB and 128 MB passed above, so
        // the memory maximum is 1024 MB and the disk maximum lies between 128 and 1024.5 MB.
        assertThat(violations(output(1025 * MB, 1024.5 * MB, null))).containsExactlyInAnyOrder("memoryBufferSize", "diskBufferSize");
        // 127 MB of memory fails, so memory also has a minimum above 127 MB; the socket buffer, an
        // integer, fails at 127 * 1024 but passed at 4096 * 1024.
        assertThat(violations(output(127 * MB, null, 127 * 1024))).containsExactlyInAnyOrder("memoryBufferSize", "socketBufferSize");
    }
}
