/*
 * Snapshot of the operating system from the platform OperatingSystemMXBean: name, architecture,
 * version, available processors and load average. The constructor fills it once. Each update()
 * call reads all five again and returns this for chaining.
 */
package com.sellalix.lib.jenga.monitoring.runtime;

import com.sellalix.lib.jenga.monitoring.UpdatableInfo;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

import lombok.Data;

@Data
public class OperatingSystemInfo implements UpdatableInfo {
    private String name;
    private String arch;
    private String version;
    private int processors;
    /**
     * Negative when the platform does not report a load average.
     */
    private double loadAverage;

    public OperatingSystemInfo() {
        this.update();
    }

    @Override
    public OperatingSystemInfo update() {
        OperatingSystemMXBean mx = ManagementFactory.getOperatingSystemMXBean();
        this.name = mx.getName();
        this.arch = mx.getArch();
        this.version = mx.getVersion();
        // This is the number of processors available to the JVM. It can differ between updates.
        this.processors = mx.getAvailableProcessors();
        this.loadAverage = mx.getSystemLoadAverage();
        return this;
    }
}
