package com.sellalix.deseo.internal.pipeline.decorator;

import com.sellalix.deseo.internal.observer.InternalDataNotifier;
import com.sellalix.deseo.observer.PipelineLifecycleEvent;
import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.syslog.SyslogSeverity;

import java.io.IOException;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Retries processing of a message data if the initial attempt fails with an
 * I/O error.
 *
 */
public class RetryingPipelineDecorator extends AbstractPipelineDecorator {

    private static final String UNEXPECTED_EXCEPTION_MSG =
            "Unexpected exception type found while processing a message. It is " +
                    "possible that this is caused by having used a non-threadsafe Syslog object " +
                    "from several, non-synchronized client threads.";

    private final InternalDataNotifier notifier;

    /**
     * Maximum number of reinitialization retries before actually failing the processing attempt for a message.
     */
    private final int maxPipelineReinitializationRetries;

    /**
     * See constructor doc for details.
     */
    private final long minInitialPipelineReinitializationWaitMillis,
            maxInitialPipelineReinitializationWaitMillis,
            maxPipelineReinitializationWaitMillis;

    /**
     * See constructor doc for details.
     */
    private final float pipelineReinitializationWaitFactor;

    /**
     * Creates the decorator.
     *
     * @param pipeline Pipeline to be decorated.
     * @param notifier Data notifier to be used to notify eventual exceptions to data observers in a safe
     *                 a traceable manner.
     * @param maxPipelineReinitializationRetries Maximum number of retries before giving up on a message.
     * @param minInitialPipelineReinitializationWaitMillis The min initial time, in milliseconds, to wait
     *                                                     before a new pipeline reinitialization retry attempt.
     * @param maxInitialPipelineReinitializationWaitMillis The max initial time, in milliseconds, to wait
     *                                                     before a new pipeline reinitialization retry attempt.
     * @param maxPipelineReinitializationWaitMillis The max time, in milliseconds, to wait between pipeline reinitialization
     *                                              retries. The wait time between two consecutive retries increases by a
     *                                              factor of {@link #pipelineReinitializationWaitFactor} until this max
     *                                              is reached.
     * @param pipelineReinitializationWaitFactor The increase factor between consecutive retries.
     */
    public RetryingPipelineDecorator(
            final Pipeline pipeline,
            final InternalDataNotifier notifier,
            final int maxPipelineReinitializationRetries,
            final long minInitialPipelineReinitializationWaitMillis,
            final long maxInitialPipelineReinitializationWaitMillis,
            final long maxPipelineReinitializationWaitMillis,
            final float pipelineReinitializationWaitFactor) {

        super(pipeline);

        this.notifier = notifier;
        this.maxPipelineReinitializationRetries = maxPipelineReinitializationRetries;
        this.minInitialPipelineReinitializationWaitMillis = minInitialPipelineReinitializationWaitMillis;
        this.maxInitialPipelineReinitializationWaitMillis = maxInitialPipelineReinitializationWaitMillis;
        this.maxPipelineReinitializationWaitMillis = maxPipelineReinitializationWaitMillis;
        this.pipelineReinitializationWaitFactor = pipelineReinitializationWaitFactor;
    }

    @Override
    public void doProcess(final byte[] bufferArray, final int offset, final int length, final boolean addFinalFramingByte)
            throws IOException, InterruptedException {

        // The first failure is the one rethrown when retries run out; later ones only appear in
        // notifications.
        IOException firstIoe = null;

        // # retries counter
        int retryNo = 0;

        // Time to wait before the next retry
        // -1 means we need to choose an initial value
        // between the min initial and max initial values
        long nextTimeout = -1L;

        // Retry until we reach the configured limit
        // or the message is successfully processed
        while(true) {

            // Only IOException is retried. Any other exception from the chain ends the loop at
            // once, wrapped in AssertionError.
            try {
                // Goes through the inner layer's doProcess, so its recorded error is kept and
                // triggers reinitialization on the next try.
                processWithDecorated(bufferArray, offset, length, addFinalFramingByte);

                return;

            } catch (final IOException ioe) {
                if (firstIoe == null) {
                    firstIoe = ioe;
                }

                // To be used when creating lambdas since they must be final
                final IOException currentIoe = ioe;

                // # retries limit reached?
                if (retryNo++ >= maxPipelineReinitializationRetries) {

                    // Yes, give up
                    assert firstIoe != null;

                    // Total attempts are maxPipelineReinitializationRetries + 1: with 3, the
                    // fourth failure gets here, after three waits.
                    throw firstIoe;
                }

                // Calculate timeout
                if (nextTimeout < 0L) {

                    // Example with an initial wait of 300, factor 2.0 and a max of 3000: waits are
                    // 300, 600, 1200, 2400, then 3000 from there on. The cast truncates, and a
                    // factor below 1 shrinks the wait.
                    final long min = minInitialPipelineReinitializationWaitMillis, max = maxInitialPipelineReinitializationWaitMillis;

                    // Precondition: min <= max. The random pick includes min and excludes max, so
                    // 100 and 500 give 100 to 499. Equal bounds skip the random call, which would
                    // reject them.
                    nextTimeout = min == max ? min : ThreadLocalRandom.current().nextLong(min, max);
                } else {

                    // Increase with the configured factor
                    nextTimeout = (long) (nextTimeout * pipelineReinitializationWaitFactor);
                }

                // Reached max?
                if (nextTimeout > maxPipelineReinitializationWaitMillis) {

                    // Yes
                    nextTimeout = maxPipelineReinitializationWaitMillis;
                }

                // To be used when creating lambdas since they must be final
                final long finalNextTimeout = nextTimeout;

                // To be used when creating lambdas since they must be final
                final int finalRetryNo = retryNo;

                // Notify that we are waiting before the next retry
                notifier.notifyObservers(SyslogSeverity.WARNING, () -> new PipelineLifecycleEvent(
                        "Waiting before retrying to process message (retry=" + finalRetryNo + ", timeout=" + finalNextTimeout + ")",
                        decorated,
                        currentIoe));

                // Wait
                sleep(nextTimeout);
            } catch (final Exception e) {

                // Any other exception type is not expected here
                throw new AssertionError(UNEXPECTED_EXCEPTION_MSG, e);
            }
        }
    }

    /**
     * Sleep on the current thread for the specified amount of time.
     *
     * @param timeout The timeout.
     * @throws InterruptedException If the thread is interrupted while sleeping.
     */
    private void sleep(final long timeout)
            throws InterruptedException {

        // An interruption here ends doProcess with InterruptedException and no further attempts.
        // It is thrown inside the IOException handler, so the generic Exception handler does not
        // catch it.
        Thread.sleep(timeout);
    }
}
