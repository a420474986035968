/*
 * Snapshot of JVM heap figures from Runtime, stored as strings formatted by
 * Formatter.valueInMegaBytes. The constructor takes the first reading. update() replaces all four
 * and returns this.
 */
package com.sellalix.lib.jenga.monitoring.runtime;

import com.sellalix.lib.jenga.monitoring.UpdatableInfo;
import com.sellalix.lib.jenga.monitoring.util.Formatter;

import lombok.Data;

@Data
public class RuntimeMemoryInfo implements UpdatableInfo {
    private String free;
    private String total;
    private String max;
    private String used;

    public RuntimeMemoryInfo() {
        this.update();
    }

    @Override
    public RuntimeMemoryInfo update() {
        Runtime runtime = Runtime.getRuntime();
        long freeBytes = runtime.freeMemory();
        // Free and total are read once and reused, so used comes from the same pair of readings as
        // the two figures shown.
        long totalBytes = runtime.totalMemory();
        this.free = Formatter.valueInMegaBytes(freeBytes);
        this.total = Formatter.valueInMegaBytes(totalBytes);
        this.max = Formatter.valueInMegaBytes(runtime.maxMemory());
        this.used = Formatter.valueInMegaBytes(totalBytes - freeBytes);
        return this;
    }
}
