/*
 * Fixes the JSON forms and enum helpers of the common types. RelayVO status is written as a
 * numeric code, output sizes are rounded to whole numbers, compression is lowercase, and level and
 * facility are key/value objects. It also checks the status groups, response codes, version
 * lookups and compression lookups.
 */
package com.sellalix.maduro.api.common;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.sellalix.maduro.api.common.enums.Compression;
import com.sellalix.maduro.api.common.enums.RelayMajorVersion;
import com.sellalix.maduro.api.common.enums.RelayStatus;
import com.sellalix.maduro.api.common.enums.SourceFacility;
import com.sellalix.maduro.api.common.enums.SourceLevel;
import com.sellalix.maduro.api.common.response.ResponseCode;
import com.sellalix.maduro.api.common.vo.OutputConfigVO;
import com.sellalix.maduro.api.common.vo.RelayVO;
import com.sellalix.maduro.api.common.vo.old.StatusSyncRequest;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.time.Instant;

import org.junit.jupiter.api.Test;

class JsonAndEnumsTest {

    /**
     * JavaTimeModule lets the Instant creation date be written and read.
     */
    private final ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule());

    @Test
    void relayStatusTravelsAsItsCode() throws Exception {
        // ERROR is written as 9 and read back, and a bare 3 reads as INACTIVE. The value passed as
        // "dom" and the id are left out of the JSON.
        RelayVO relay = new RelayVO(7, "r1", Instant.parse("2024-01-02T03:04:05Z"), null, "2.1", RelayStatus.ERROR, true, "dom", false);

        String json = mapper.writeValueAsString(relay);

        assertThat(json).contains("\"status\":9", "\"creationDate\":\"2024-01-02T03:04:05Z\"").doesNotContain("dom", "\"id\"");
        assertThat(mapper.readValue(json, RelayVO.class).status()).isEqualTo(RelayStatus.ERROR);
        assertThat(mapper.readValue("{\"status\":3}", RelayVO.class).status()).isEqualTo(RelayStatus.INACTIVE);
    }

    @Test
    void outputBuffersAreWholeNumbersAndCompressionIsLowercase() throws Exception {
        // The two leading values don't appear in the JSON. 12345345566.4 is written as 12345345566
        // and 2.5 as 3, so a half rounds up. GZIP is written as gzip and read back.
        OutputConfigVO output = new OutputConfigVO(1, 2, 12345345566.4, 2.5, 30, 131072, true, Compression.GZIP);

        String json = mapper.writeValueAsString(output);

        assertThat(json).isEqualTo("{\"memoryBufferSize\":12345345566,\"diskBufferSize\":3,\"socketTimeout\":30,"
                + "\"socketBufferSize\":131072,\"socketKeepAlive\":true,\"compression\":\"gzip\"}");
        assertThat(mapper.readValue(json, OutputConfigVO.class).compression()).isEqualTo(Compression.GZIP);
    }

    @Test
    void sourceLevelAndFacilityUseTheirObjectForm() throws Exception {
        // Level and facility are written as {key, value} objects. Reading matches the key
        // regardless of case and doesn't need the value.
        assertThat(mapper.writeValueAsString(SourceFacility.LOCAL0)).isEqualTo("{\"key\":\"LOCAL0\",\"value\":16}");
        assertThat(mapper.writeValueAsString(SourceLevel.WARNING)).isEqualTo("{\"key\":\"WARNING\",\"value\":4}");
        assertThat(mapper.readValue("{\"key\":\"local7\",\"value\":23}", SourceFacility.class)).isEqualTo(SourceFacility.LOCAL7);
        assertThat(mapper.readValue("{\"key\":\"debug\"}", SourceLevel.class)).isEqualTo(SourceLevel.DEBUG);
    }

    @Test
    void statusGroupsAndCodes() {
        // Status codes 0 and 7 count as pending changes and 2 doesn't; the active group is exactly
        // 0, 2, 7 and 9. ResponseCode.of throws for an unknown code such as 42. A sync request
        // with errorCode 0 is not an error, and one with 500 is.
        assertThat(RelayStatus.isPendingChanges(0)).isTrue();
        assertThat(RelayStatus.isPendingChanges(7)).isTrue();
        assertThat(RelayStatus.isPendingChanges(2)).isFalse();
        assertThat(RelayStatus.getActiveGroup()).containsExactlyInAnyOrder(0, 2, 7, 9);
        assertThat(RelayStatus.isInActiveGroup(6)).isFalse();
        assertThat(ResponseCode.of(602)).isEqualTo(ResponseCode.ERROR_NOT_EXISTING_RELAY);
        assertThatThrownBy(() -> ResponseCode.of(42)).isInstanceOf(IllegalArgumentException.class);
        assertThat(StatusSyncRequest.builder().errorCode(0).build().isError()).isFalse();
        assertThat(StatusSyncRequest.builder().errorCode(500).build().isError()).isTrue();
        // 2.1.0 counts as V2, and a null version falls back to V1.
        assertThat(RelayMajorVersion.isV2("2.1.0")).isTrue();
        assertThat(RelayMajorVersion.fromVersion(null)).isEqualTo(RelayMajorVersion.V1);
        assertThat(Compression.fromString("none")).isEqualTo(Compression.NONE);
    }
}
