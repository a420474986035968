/*
 * Holds the output settings of a relay: memory and disk buffer sizes, socket timeout, socket
 * buffer size, keep-alive and compression. The record's constants set the limits that the
 * validation annotations on its components use. Custom serializers shape the buffer and
 * compression values in JSON, and the id and relayId are left out of JSON. Equality and hashing
 * look only at the six settings, so the two identifiers never affect comparison.
 */
package com.sellalix.maduro.api.common.vo;

import com.sellalix.maduro.api.common.enums.Compression;
import com.sellalix.maduro.api.common.json.BufferSerializer;
import com.sellalix.maduro.api.common.json.CompressionSerializer;
import com.sellalix.maduro.api.common.validation.Buffer;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Objects;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

public record OutputConfigVO(@JsonIgnore Integer id,
                             @JsonIgnore Integer relayId,
                             @Buffer(min = OutputConfigVO.MIN_MEMORY_BUFFER_MB, max = OutputConfigVO.MAX_MEMORY_BUFFER_MB , unit = OutputConfigVO.MEGABYTE,
                                     message = "Memory buffer size must be between " +
                                             OutputConfigVO.MIN_MEMORY_BUFFER_MB + " (MB) and " + OutputConfigVO.MAX_MEMORY_BUFFER_MB + " (MB) in bytes")
                             @JsonSerialize(using = BufferSerializer.class) Double memoryBufferSize,
                             @Buffer(min = OutputConfigVO.MIN_DISK_BUFFER_MB, max = OutputConfigVO.MAX_DISK_BUFFER_MB, unit = OutputConfigVO.MEGABYTE,
                                     message = "Disk buffer size must be between " +
                                     OutputConfigVO.MIN_DISK_BUFFER_MB + " (MB) and " + OutputConfigVO.MAX_DISK_BUFFER_MB + " (MB) in bytes")
                             @JsonSerialize(using = BufferSerializer.class) Double diskBufferSize,
                             @Min(OutputConfigVO.MIN_SOCKET_TIMEOUT_S) @Max(OutputConfigVO.MAX_SOCKET_TIMEOUT_S) Integer socketTimeout,
                             @Buffer(min = OutputConfigVO.MIN_SOCKET_BUFFER_KB, max = OutputConfigVO.MAX_SOCKET_BUFFER_KB, unit = OutputConfigVO.KILOBYTE,
                                     message = "Socket buffer size must be between " +
                                             OutputConfigVO.MIN_SOCKET_BUFFER_KB + " (kB) and " + OutputConfigVO.MAX_SOCKET_BUFFER_KB + " (kB) in bytes") Integer socketBufferSize,
                             Boolean socketKeepAlive,
                             @JsonFormat(shape = JsonFormat.Shape.STRING)
                             @JsonSerialize(using = CompressionSerializer.class) Compression compression) {

    // These are unit multipliers passed to @Buffer. The limit constants below are counts of these
    // units, not byte totals.
    public static final int KILOBYTE = 1024;
    // 1024 * 1024 = 1,048,576 bytes.
    public static final int MEGABYTE = KILOBYTE * KILOBYTE;

    // Memory and disk buffers share the same floor: 128 * MEGABYTE = 134,217,728 bytes.
    public static final int MIN_MEMORY_BUFFER_MB = 128;
    public static final int MIN_DISK_BUFFER_MB = 128;

    // The socket buffer limits are counted in kB, unlike the MB limits above. For example, 4096 *
    // KILOBYTE = 4,194,304.
    public static final int MIN_SOCKET_BUFFER_KB = 128;
    public static final int MAX_SOCKET_BUFFER_KB = 4096;

    // Counts of MB, like the minimums: 1024 MB is one gigabyte.
    public static final int MAX_DISK_BUFFER_MB = 1024;
    public static final int MAX_MEMORY_BUFFER_MB = 1024;

    public static final int MIN_SOCKET_TIMEOUT_S = 0;
    // 24 * 60 * 60 = 86,400 seconds, one day. Zero is allowed.
    public static final int MAX_SOCKET_TIMEOUT_S = 24 * 60 * 60;

    // equals ignores id and relayId, so the same settings on two different relays compare equal.
    // hashCode must use the same fields as equals.
    @Override
    public boolean equals(Object o) {
        // A null or a different class is never equal. Records are final, so this behaves like
        // instanceof.
        if (o != null && getClass() == o.getClass()) {
           var that = (OutputConfigVO) o;
           // The boxed fields use Objects.equals, so two nulls match and a null on one side alone
           // does not throw. Compression is an enum, so == compares it exactly and also handles
           // null.
           return Objects.equals(diskBufferSize, that.diskBufferSize) &&
                    Objects.equals(socketTimeout, that.socketTimeout) &&
                    Objects.equals(memoryBufferSize, that.memoryBufferSize) &&
                    Objects.equals(socketKeepAlive, that.socketKeepAlive) &&
                    compression == that.compression &&
                   Objects.equals(socketBufferSize, that.socketBufferSize);
        }
       return false;
    }

    @Override
    public int hashCode() {
        // These are the same six fields that equals compares. Add or drop a field in both places
        // together.
        return Objects.hash(memoryBufferSize, diskBufferSize, socketTimeout,
                socketBufferSize, socketKeepAlive, compression);
    }
}
