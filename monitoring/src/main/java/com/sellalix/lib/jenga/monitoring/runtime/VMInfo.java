/*
 * Captures a snapshot of the running JVM's identity, specification, launch arguments, process id
 * and timing from the platform RuntimeMXBean; the constructor fills it once, and update()
 * refreshes every field in place and returns the same object for chaining.
 */
package com.sellalix.lib.jenga.monitoring.runtime;

import com.sellalix.lib.jenga.monitoring.UpdatableInfo;

import lombok.Data;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.List;

@Data
public class VMInfo implements UpdatableInfo {
    private String name;
    private String vendor;
    private String version;
    private String specName;
    private String specVendor;
    private String specVersion;
    private String managementSpecVersion;
    private List<String> args;
    private String libraryPath;
    private long pid;
    private long startTime;
    private long upTime;

    public VMInfo() {
        // Calling update here populates a new instance before any getter is used.
        update();
    }

    @Override
    public VMInfo update() {
        final RuntimeMXBean mx = ManagementFactory.getRuntimeMXBean();
        name = mx.getVmName();
        vendor = mx.getVmVendor();
        version = mx.getVmVersion();
        specName = mx.getSpecName();
        specVendor = mx.getSpecVendor();
        specVersion = mx.getSpecVersion();
        args = mx.getInputArguments();
        libraryPath = mx.getLibraryPath();
        managementSpecVersion = mx.getManagementSpecVersion();
        pid = getPidFrom(mx);
        startTime = mx.getStartTime();
        // Uptime is in milliseconds and grows between calls, so each update() refreshes it while
        // start time stays fixed.
        upTime = mx.getUptime();
        return this;
    }

    // The runtime name is expected to start with "<pid>@"
    private long getPidFrom(RuntimeMXBean mx) {
        final String name = mx.getName();
        // For a name like "12345@host", indexOf gives 5 and "12345" is parsed; without an '@',
        // indexOf returns -1 and substring throws.
        return Long.parseLong(name.substring(0, name.indexOf('@')));
    }
}
