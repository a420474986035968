/*
 * Holds a relay target's buffer, timeout, keep-alive, send-buffer and compression settings, with a
 * Lombok builder and copy builder. updated has no explicit JSON name, so Jackson uses the
 * component name, and as a primitive it reads as false when the JSON omits it.
 */
package com.sellalix.maduro.api.common.vo.old;

import com.sellalix.maduro.api.common.enums.Compression;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Builder;

@Builder(toBuilder = true)
public record Target(@JsonProperty("memoryBuffLimit") Long memoryBuffLimit,
                     @JsonProperty("diskBuffLimit") Long diskBuffLimit,
                     @JsonProperty("timeout") Integer timeout,
                     @JsonProperty("keepAlive") Boolean keepAlive,
                     @JsonProperty("sndBufferSize") Long sndBufferSize,
                     @JsonProperty("compression") Compression compression,
                     boolean updated) {

    /**
     * These label strings differ from the JSON property names in some cases, such as
     * memoryBufferLimit against memoryBuffLimit and bufferSize against sndBufferSize. Do not treat
     * them as interchangeable.
     */
    public static final String MEMORY_BUFF_LIMIT_LBL = "memoryBufferLimit";
    public static final String DISK_BUFF_LIMIT_LBL = "diskBufferLimit";
    public static final String TIMEOUT_LBL = "timeout";
    public static final String KEEP_ALIVE_LBL = "keepAlive";
    public static final String SND_BUFF_LBL = "bufferSize";
    public static final String COMPRESSION_LBL = "compression";


}
