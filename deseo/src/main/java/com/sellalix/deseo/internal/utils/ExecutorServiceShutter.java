package com.sellalix.deseo.internal.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ExecutorServiceShutter {

    private ExecutorServiceShutter() {}

    /**
     * Shuts down the provided {@code service}. If the scheduled time of {@code taskCompletionFuture} has already been
     * reached, waits for a maximum of {@code shutdownWaitTimeoutMilis} for the service to terminate before forcing it;
     * otherwise the shutdown is forced immediately.
     *
     * @param service                   The service to shutdown.
     * @param taskCompletionFuture      The last-task future to wait upon.
     * @param shutdownWaitTimeoutMilis  Maximum allowed time to wait for completion.
     *
     * @return The original delay until {@code taskCompletionFuture}'s scheduled time, in milliseconds.
     */
    public static long shutdownSchedulerExecutorService(
            final ScheduledExecutorService service,
            final ScheduledFuture<?> taskCompletionFuture,
            final long shutdownWaitTimeoutMilis
    ) {
        // A delay of zero or less means the last task is already due. Only then is it given time
        // to finish; otherwise pending work is dropped at once.
        final long restingDelay = taskCompletionFuture.getDelay(TimeUnit.MILLISECONDS);
        if (restingDelay <= 0L) {
            service.shutdown();
            try {
                if (!service.awaitTermination(shutdownWaitTimeoutMilis, TimeUnit.MILLISECONDS)) {
                    service.shutdownNow();
                }
            } catch (final InterruptedException ie) {
                service.shutdownNow();
                Thread.currentThread().interrupt();
            }
        } else {
            service.shutdownNow();
        }
        return restingDelay;
    }

    /**
     * Shuts down the provided {@code service}, waiting as much as it takes until it finishes. In case this thread gets
     * interrupted during the wait, it will wait anyway, until the tasks end and then it will set this {@link Thread}'s
     * interrupted flag.
     *
     * @param service The service to shutdown.
     */
    public static void shutdownExecutorServiceRegardlessInterruption(final ExecutorService service) {
        service.shutdown();
        boolean currentThreadWasInterrupted = false;
        // An interrupt does not stop the wait. The loop waits again and sets the flag only once
        // the service has terminated.
        while (true) {
            try {
                if (!service.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS)) {
                    service.shutdownNow();
                }
                if (currentThreadWasInterrupted) {
                    Thread.currentThread().interrupt();
                }
                return;
            } catch (final InterruptedException ie) {
                currentThreadWasInterrupted = true;
            }
        }
    }

}
