package com.sellalix.deseo.internal.pipeline.threadfactory;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the threads that consume elastic buffers. Every thread it makes belongs to one thread
 * group of its own, so a pipeline can tell its consumer thread from the threads of its users.
 */
public class ConsumerThreadFactory implements ThreadFactory {

    /**
     * Number given to the next factory, used in the names of its group and threads.
     */
    private static final AtomicInteger FACTORY_NUMBER = new AtomicInteger(1);

    /**
     * Group of every thread made by this factory.
     */
    private final ThreadGroup threadGroup;

    /**
     * Number given to the next thread.
     */
    private final AtomicInteger threadNumber = new AtomicInteger(1);

    /**
     * Prefix of the thread names.
     */
    private final String namePrefix;

    public ConsumerThreadFactory() {
        namePrefix = "deseo-consumer-" + FACTORY_NUMBER.getAndIncrement();
        threadGroup = new ThreadGroup(namePrefix);
        // The group outlives its threads: an empty daemon group would be destroyed.
        threadGroup.setDaemon(false);
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread toReturn = new Thread(threadGroup, r, namePrefix + "-thread-" + threadNumber.getAndIncrement());
        toReturn.setDaemon(false);
        return toReturn;
    }

    /**
     * Returns the group of every thread made by this factory.
     */
    public ThreadGroup threadGroup() {
        return threadGroup;
    }
}
