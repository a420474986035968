package com.sellalix.deseo.internal.pipeline.provider;

import com.sellalix.deseo.exception.CouldNotCloseException;
import com.sellalix.deseo.internal.observer.InternalDataNotifier;
import com.sellalix.deseo.internal.pipeline.PipelineFactory;
import com.sellalix.deseo.internal.pipeline.reinitializer.PipelineReinitializer;
import com.sellalix.deseo.observer.PipelineLifecycleEvent;
import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.pipeline.PipelineConsumptionPolicy;
import com.sellalix.deseo.syslog.SyslogConfig;
import com.sellalix.deseo.syslog.SyslogSeverity;
import com.sellalix.deseo.syslog.SyslogUri;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

/**
 * This is an internal implementation of a pipeline provider for when there is more than one pipeline in flight in the
 * client and more than one thread interacting with it, and for which the policy selected involves putting the
 * pipelines in a FIFO queue to deliver each of them for acquisition only to one thread at a given moment in time.
 */
public class FIFOPipelineProvider extends AbstractPipelineProvider {

    /**
     * Holds the idle pipelines, plus the invalid marker once none are left alive. Its capacity
     * equals maxConcurrentClients.
     */
    @Nonnull
    protected final BlockingQueue<Pipeline> pipelines;
    /**
     * Counts pipelines closed without recreation down to zero. At zero the invalid marker is
     * queued.
     */
    @Nonnull
    protected final AtomicInteger           numPipelinesAlive = new AtomicInteger(0);

    private volatile boolean closed;

    @Nonnull
    private final PipelineReinitializer pipelineReinitializer;

    @Nonnull
    private final SyslogUri    uri;
    @Nonnull
    private final SyslogConfig config;

    /**
     * Creates a pipeline provider which holds a fixed number of pipelines enqueued to be acquired for sending
     * from a single thread at a given point in the runtime.
     *
     * @param notifier                 A data notifier which will be used to notify the user of events for this given pipeline provider.
     * @param uri                      An object containing the parsed URI with the parameters necessary to
     *                                 create the actual pipeline.
     * @param pipelineReinitializer    A pipeline reinitializer object to use if the pipeline experiences errors.
     * @param config                   The configuration object with parameters to adjust different aspects of Deseo's behavior.
     */
    public FIFOPipelineProvider(InternalDataNotifier notifier,
                                SyslogUri uri,
                                PipelineReinitializer pipelineReinitializer,
                                SyslogConfig config) {
        super(notifier);
        assert (config.maxConcurrentClients() > 0);
        this.pipelineReinitializer = pipelineReinitializer;
        this.uri = uri;
        this.config = config;
        // With fairness on, threads blocked in take() are served in arrival order.
        pipelines = new ArrayBlockingQueue<>(config.maxConcurrentClients(), config.lockFairness());

        for (int i = 0; i < config.maxConcurrentClients(); i++) {
            pipelines.add(createPipeline(i + 1, uri, pipelineReinitializer, config));
        }
        // Set only after every pipeline has been created and queued.
        numPipelinesAlive.set(config.maxConcurrentClients());
    }

    /**
     * Returns a pipeline belonging to this pipeline provider which it is safe to use from the current thread.
     * The thread is blocked until a pipeline is available and can be taken from the queue.
     * The acquired pipeline will only be returned to the queue if the thread correctly calls releasePipeline(), releasePipelineAfterNoUse(),
     * or releaseBrokenPipeline() for this provider. Otherwise, no other thread can acquire the pipeline. The client must also
     * call close() to close all pipelines.
     *
     * @return A valid pipeline taken from the queue for the exclusive use of the current thread.
     * @throws InterruptedException If the current thread is interrupted while waiting to acquire the pipeline.
     */
    @Nonnull
    @Override
    public Pipeline acquirePipeline()
            throws InterruptedException {
        if (closed) {
            throw new IllegalStateException(PROVIDER_IS_CLOSED);
        }

        // Blocks until a pipeline is queued, which may be the invalid marker.
        Pipeline toReturn = pipelines.take();
        if (!toReturn.isValid()) {
            // The marker goes back into the queue so that the other waiting threads also wake and
            // see the exhaustion.
            releasePipeline(toReturn);
            throw new IllegalStateException(NO_MORE_VALID_CONNECTIONS_OR_PROVIDER_IS_CLOSED);
        }

        return toReturn;
    }

    /**
     * Returns a pipeline belonging to this pipeline provider from which it is possible to extract accumulated data to be flushed.
     * This is done the same way as with {@link #acquirePipeline()}.
     *
     * @return A pipeline taken from the queue.
     * @throws InterruptedException If the current thread is interrupted while waiting to acquire the pipeline.
     */
    @Override
    public Pipeline acquirePipelineToBeFlushed() throws InterruptedException {
        // Blocks like any client, so this provider never returns null here.
        return acquirePipeline();
    }

    /**
     * Returns a pipeline to the providing pipeline provider instance, enqueuing it back for the rest of the threads
     * to acquire it.
     *
     * @param pipeline The pipeline to be returned.
     * @throws InterruptedException If the current thread is interrupted while waiting to enqueue the pipeline once again.
     */
    @Override
    public void releasePipeline(Pipeline pipeline)
            throws InterruptedException {
        pipeline.updateLastTimeUsed();
        // The capacity equals the number of pipelines created, so put() only waits if more are
        // returned than were taken.
        pipelines.put(pipeline);
    }

    /**
     * Returns a pipeline to the providing pipeline provider instance after no activity has been registered, enqueuing it back
     * for the rest of the threads to acquire it.
     *
     * @param pipeline The pipeline to be returned.
     * @throws InterruptedException If the current thread is interrupted while trying to enqueue the pipeline again.
     */
    @Override
    public void releasePipelineAfterNoUse(Pipeline pipeline)
            throws InterruptedException {
        pipelines.put(pipeline);
    }

    /**
     * Returns a broken pipeline to the providing pipeline provider instance, which closes it and, depending on the
     * consumption policy, enqueues a recreated pipeline in its place.
     *
     * @param pipeline The pipeline to be returned.
     * @throws CouldNotCloseException If it is not possible to close the returned pipeline immediately.
     */
    @Override
    public void releaseBrokenPipeline(Pipeline pipeline)
            throws CouldNotCloseException {
        // The broken pipeline itself is never queued again.
        closePipeline(pipeline, true);
    }

    /**
     * Checks whether any pipeline can be employed for sending syslog messages, by calling {@link Pipeline#isValid} on the
     * next pipeline to acquire from the queue, or if the provider has been closed.
     *
     * @return <code>true</code> if the next pipeline in the queue is not valid, or if the provider has been closed.
     * <code>false</code> otherwise.
     */
    @Override
    public boolean isExhaustedOrClosed() {
        if (closed) {
            return true;
        }

        boolean exhausted = false;
        // Only the head is checked. An empty queue, with every pipeline taken, counts as not
        // exhausted.
        Pipeline p = pipelines.peek();
        if (p != null && !p.isValid()) {
            exhausted = true;
        }

        return exhausted;
    }

    /**
     * Closes all the pipelines contained by this pipeline provider, waiting for each of them to be back in the queue.
     *
     * @throws CouldNotCloseException If one or more pipelines threw while being closed.
     */
    @Override
    public synchronized void close()
            throws CouldNotCloseException {
        if (!closed) {
            // Threads already blocked in take() are not woken by this flag.
            closed = true;
            closePipelines();
        }
    }

    private void closePipelines()
            throws CouldNotCloseException {
        CouldNotCloseException closeErrorsComposition = new CouldNotCloseException(COULD_NOT_CLOSE_ALL_PIPELINES);

        // take() blocks, so closing waits until every user thread has released its pipeline. The
        // invalid marker is put back for the other waiters.
        while (numPipelinesAlive.get() > 0) {
            Pipeline pl = takePipelineRegardlessInterruption();
            if (pl.isValid()) {
                closePipeline(pl, closeErrorsComposition);
            } else {
                putPipelineRegardlessInterruption(pl);
            }
        }

        if (closeErrorsComposition.isNotEmpty()) {
            throw closeErrorsComposition;
        }
    }

    private void closePipeline(Pipeline pipeline, CouldNotCloseException exceptionComposite) {
        try {
            closePipeline(pipeline, false);
        } catch (CouldNotCloseException cnce) {
            exceptionComposite.add(cnce);
        }
    }

    private void closePipeline(Pipeline pipeline, boolean pipelineIsBroken)
            throws CouldNotCloseException {
        // Pipelines closed from close() are never recreated.
        if (pipelineIsBroken && config.pipelineConsumptionPolicy() == PipelineConsumptionPolicy.CONSUME_JUST_ONE_AND_RECREATE) {
            recreateAndCloseBrokenPipeline(pipeline);
        } else {
            closePipelineWithoutRecreating(pipeline, pipelineIsBroken);
        }
    }

    private void closePipelineWithoutRecreating(Pipeline pipeline, boolean pipelineIsBroken)
            throws CouldNotCloseException {
        // The marker is queued before the close call, so waiting threads wake even if closing
        // throws.
        numPipelinesAlive.getAndDecrement();
        if (numPipelinesAlive.get() == 0) {
            // An invalid pipeline marks the provider as exhausted for the waiting threads.
            putPipelineRegardlessInterruption(PipelineFactory.createInvalid());
        }
        if (pipelineIsBroken) {
            pipeline.closeWhenBroken();
        } else {
            pipeline.close();
        }
    }

    private void recreateAndCloseBrokenPipeline(Pipeline pipeline)
            throws CouldNotCloseException {
        // The replacement keeps the same ordinal and is queued before the old one is closed. The
        // alive count stays unchanged and waiters can proceed meanwhile.
        Pipeline recreatedPipeline = createPipeline(pipeline.ordinal(), uri, pipelineReinitializer, config);
        putPipelineRegardlessInterruption(recreatedPipeline);
        notifier.notifyObservers(SyslogSeverity.INFO, () -> new PipelineLifecycleEvent(
                "A broken pipeline was recreated", recreatedPipeline));
        pipeline.closeWhenBroken();
    }

    /**
     * Keeps retrying after interruption so the pipeline is never lost from the queue. The
     * interrupt flag is restored once put() succeeds.
     */
    private void putPipelineRegardlessInterruption(Pipeline pl) {
        boolean currentThreadWasInterrupted = false;
        while (true) {
            try {
                pipelines.put(pl);
                if (currentThreadWasInterrupted) {
                    Thread.currentThread().interrupt();
                }
                break;
            } catch (InterruptedException e) {
                currentThreadWasInterrupted = true;
            }
        }
    }

    @Nonnull
    private Pipeline takePipelineRegardlessInterruption() {
        Pipeline toReturn = null;
        boolean currentThreadWasInterrupted = false;

        while (toReturn == null) {
            try {
                toReturn = pipelines.take();
            } catch (InterruptedException e) {
                currentThreadWasInterrupted = true;
            }
        }
        if (currentThreadWasInterrupted) {
            Thread.currentThread().interrupt();
        }

        return toReturn;
    }
}
