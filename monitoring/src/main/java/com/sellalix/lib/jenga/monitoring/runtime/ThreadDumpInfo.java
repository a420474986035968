/*
 * Plain holder of one thread's name, id, state and stack lines. A static dump() turns a
 * ThreadMXBean dump into a list of these holders.
 */
package com.sellalix.lib.jenga.monitoring.runtime;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One entry of a thread dump.
 */
@Data
@AllArgsConstructor
public class ThreadDumpInfo {
    private String name;
    private long id;
    private Thread.State state;
    private List<String> stack;

    /**
     * Takes a fresh dump of all live threads, with their full stacks.
     */
    public static List<ThreadDumpInfo> dump() {
        // Both flags are false, so locked monitors and synchronizers are not gathered; only name,
        // id, state and stack are used.
        ThreadInfo[] threads = ManagementFactory.getThreadMXBean().dumpAllThreads(false, false);
        return Stream.of(threads)
                .map(ti -> new ThreadDumpInfo(ti.getThreadName(), ti.getThreadId(), ti.getThreadState(),
                        Stream.of(ti.getStackTrace()).map(StackTraceElement::toString).collect(Collectors.toList())))
                .collect(Collectors.toList());
    }
}
