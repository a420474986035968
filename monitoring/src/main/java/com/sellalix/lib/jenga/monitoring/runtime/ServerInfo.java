/*
 * Groups five UpdatableInfo parts into one object. Each part is built along with the instance, and
 * update() refreshes them in field order and returns this, so calls can be chained.
 */
package com.sellalix.lib.jenga.monitoring.runtime;

import com.sellalix.lib.jenga.monitoring.UpdatableInfo;

import lombok.Data;

@Data
public class ServerInfo implements UpdatableInfo {
    private HeapMemoryInfo heap = new HeapMemoryInfo();
    private RuntimeMemoryInfo memory = new RuntimeMemoryInfo();
    private OperatingSystemInfo server = new OperatingSystemInfo();
    private RunningThreadsInfo threads = new RunningThreadsInfo();
    private VMInfo vmInfo = new VMInfo();

    @Override
    public ServerInfo update() {
        heap.update();
        memory.update();
        server.update();
        threads.update();
        vmInfo.update();
        return this;
    }
}
