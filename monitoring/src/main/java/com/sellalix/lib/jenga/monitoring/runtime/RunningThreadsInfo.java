/*
 * Reads a thread snapshot from the ThreadMXBean: live, peak, started and daemon counts, a
 * per-state tally of dumped threads, and the number of deadlocked threads. Each update() replaces
 * the state map with a new one.
 */
package com.sellalix.lib.jenga.monitoring.runtime;

import com.sellalix.lib.jenga.monitoring.UpdatableInfo;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import lombok.Data;

@Data
public class RunningThreadsInfo implements UpdatableInfo {
    private int current;
    private int peak;
    private long started;
    private int daemon;
    private long deadlock;
    private Map<Thread.State, Integer> state;

    public RunningThreadsInfo() {
        this.update();
    }
    @Override
    public RunningThreadsInfo update() {
        ThreadMXBean mx = ManagementFactory.getThreadMXBean();
        this.current = mx.getThreadCount();
        this.peak = mx.getPeakThreadCount();
        this.started = mx.getTotalStartedThreadCount();
        this.daemon = mx.getDaemonThreadCount();

        // A LinkedHashMap keeps Thread.State declaration order, and setting every state to 0 first
        // makes states that have no threads still appear.
        this.state = new LinkedHashMap<>();

        // Ensure the keys exist in the map
        Stream.of(Thread.State.values()).forEach(v -> {
            Integer integer = this.state.put(v, 0);
        });


        // Dumping without monitor or synchronizer details is enough to read thread states. This is
        // a separate sample, so the tally can differ from current.
        Stream.of(mx.dumpAllThreads(false, false)).forEach(ti -> {
            Thread.State threadState = ti.getThreadState();
            this.state.compute(threadState, (k, v) -> v == null ? 1 : v + 1);
        });

        // findDeadlockedThreads returns null when no threads are deadlocked, which gives 0. If the
        // call throws, for example where synchronizer monitoring is unsupported, -1 marks the
        // count as unknown.
        try {
            long[] dlCount = mx.findDeadlockedThreads();
            this.deadlock = dlCount == null ? 0 : dlCount.length;
        } catch (Exception e) {
            this.deadlock = -1;
        }

        return this;
    }
}
