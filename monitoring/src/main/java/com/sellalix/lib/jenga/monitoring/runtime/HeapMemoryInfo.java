/*
 * Takes a snapshot of JVM heap usage (initial, max, committed and used) and stores each value as
 * the string returned by Formatter.valueInMegaBytes.
 */
package com.sellalix.lib.jenga.monitoring.runtime;

import com.sellalix.lib.jenga.monitoring.UpdatableInfo;
import com.sellalix.lib.jenga.monitoring.util.Formatter;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;

import lombok.Data;

@Data
public class HeapMemoryInfo implements UpdatableInfo {
    private String initial;
    private String max;
    private String committed;
    private String used;

    /**
     * The constructor takes the first snapshot, so the fields are filled from construction rather
     * than left unset.
     */
    public HeapMemoryInfo() {
        this.update();
    }

    @Override
    public HeapMemoryInfo update() {
        MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
        MemoryUsage heap = memoryMXBean.getHeapMemoryUsage();
        this.initial = Formatter.valueInMegaBytes(heap.getInit());
        // The heap max can be -1 when it is undefined; that value goes to the formatter unchanged.
        this.max = Formatter.valueInMegaBytes(heap.getMax());
        this.committed = Formatter.valueInMegaBytes(heap.getCommitted());
        this.used = Formatter.valueInMegaBytes(heap.getUsed());
        return this;

    }
}
