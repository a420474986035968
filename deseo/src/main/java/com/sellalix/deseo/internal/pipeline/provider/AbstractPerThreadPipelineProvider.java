package com.sellalix.deseo.internal.pipeline.provider;

import com.sellalix.deseo.exception.CouldNotCloseException;
import com.sellalix.deseo.internal.observer.InternalDataNotifier;
import com.sellalix.deseo.internal.pipeline.reinitializer.PipelineReinitializer;
import com.sellalix.deseo.observer.PipelineLifecycleEvent;
import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.pipeline.PipelineConsumptionPolicy;
import com.sellalix.deseo.syslog.SyslogConfig;
import com.sellalix.deseo.syslog.SyslogSeverity;
import com.sellalix.deseo.syslog.SyslogUri;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This is an internal abstract class for providing pipelines when there is more than one pipeline in flight in the
 * client and more than one thread interacting with it, and for which the policy selected involves linking the
 * pipelines exclusively to the different threads, keeping them in a rotating list from which they are assigned
 * to threads not yet linked to any pipeline.
 */
abstract public class AbstractPerThreadPipelineProvider extends AbstractPipelineProvider {

    /**
     * Pairs a pipeline with the lock that gives one thread exclusive use of it. The same instance
     * is stored both in the rotation list and in the thread link. Equality is by identity, which
     * is what lets indexOf() find it when it is released.
     */
    protected static class PipelineAndLock {
        protected final Pipeline      pipeline;
        protected final ReentrantLock lock;

        PipelineAndLock(Pipeline pipeline,
                        ReentrantLock lock) {
            this.pipeline = pipeline;
            this.lock = lock;
        }
    }

    /**
     * Rotation of pipelines that have not been removed as broken or closed. The head is the next
     * candidate to be assigned, and assigned pipelines move to the tail. This list and
     * flushingIndex are only read or changed while synchronized on the list.
     */
    private final List<PipelineAndLock> alivePipelines = new ArrayList<>();
    private       int                   flushingIndex  = 0;

    private final PipelineReinitializer pipelineReinitializer;

    @Nonnull
    private final SyslogUri    uri;
    @Nonnull
    private final SyslogConfig config;

    /**
     * Volatile so that acquire calls see a close without taking any lock.
     */
    private volatile boolean           closed;
    /**
     * Lets the flushing thread, which is not linked to any pipeline, find the lock of the pipeline
     * it is releasing. Only one flushing pipeline is tracked at a time.
     */
    @Nullable
    private          PipelineAndLock   lastPipelineAcquiredToBeFlushed;

    /**
     * Creates a pipeline provider which provides a fixed number of pipelines exclusively linked to different threads.
     *
     * @param notifier                 A data notifier which will be used to notify the user of events for this given pipeline provider.
     * @param syslogUri                An object containing the parsed URI with details of a given stream and its destination.
     * @param pipelineReinitializer    A pipeline reinitializer object to use if the pipeline experiences errors.
     * @param config                   The configuration object with parameters to adjust different aspects of Deseo's behavior.
     */
    protected AbstractPerThreadPipelineProvider(InternalDataNotifier notifier,
                                                SyslogUri syslogUri,
                                                PipelineReinitializer pipelineReinitializer,
                                                SyslogConfig config) {
        super(notifier);
        // Only checked when assertions are enabled. The factory builds this provider only when
        // maxConcurrentClients is above zero.
        assert (config.maxConcurrentClients() > 0);
        this.pipelineReinitializer = pipelineReinitializer;
        this.uri = syslogUri;
        this.config = config;
        // Ordinals start at 1, so three clients create pipelines 1, 2 and 3.
        for (int i = 0; i < config.maxConcurrentClients(); i++) {
            alivePipelines.add(new PipelineAndLock(
                    createPipeline(i + 1, syslogUri, pipelineReinitializer, config),
                    new ReentrantLock(config.lockFairness())));
        }
    }

    /**
     * Returns a pipeline belonging to this pipeline provider which it is safe to use from the current thread.
     * The thread keeps trying until a pipeline is available. The acquired pipeline will only be released if the thread
     * correctly calls releasePipeline(), releasePipelineAfterNoUse(), or releaseBrokenPipeline() for this provider.
     * Otherwise, no other thread can acquire the pipeline. The client must also call close() to close all pipelines.
     *
     * @return A pipeline whose instance is linked exclusively to the current thread.
     * @throws InterruptedException If the current thread is interrupted while waiting to acquire the pipeline.
     */
    @Nonnull
    @Override
    public Pipeline acquirePipeline()
            throws InterruptedException {
        if (closed) {
            throw new IllegalStateException(PROVIDER_IS_CLOSED);
        }

        Pipeline toReturn = null;
        // Fast path for a thread that is already linked. lockInterruptibly() waits here while the
        // flushing thread holds this pipeline.
        PipelineAndLock pll = pllLinkedToCurrentThread();
        if (pll != null) {
            pll.lock.lockInterruptibly();
            // A closed pipeline is not returned. The lock is released and a new pipeline is
            // assigned below, which replaces this thread's link.
            if (pll.pipeline.isClosed()) {
                pll.lock.unlock();        // Unlock should never throw an IllegalMonitorStateException, as the lock is always held by this point.
            } else {
                toReturn = pll.pipeline;
            }
        }

        // Each attempt is non-blocking, so this loop spins until the head of the rotation can be
        // locked. It throws once the list is empty.
        while (toReturn == null) {
            toReturn = tryToAssignFirstAlivePipeline();
        }

        return toReturn;
    }

    private Pipeline tryToAssignFirstAlivePipeline()
            throws InterruptedException {
        Pipeline toReturn = null;
        synchronized (alivePipelines) {
            if (alivePipelines.isEmpty()) {
                throw new IllegalStateException(NO_MORE_VALID_CONNECTIONS);
            }

            PipelineAndLock firstPll = alivePipelines.get(0);
            // The timed form with zero wait honours the lock's fairness setting, unlike tryLock().
            // It never blocks while the list monitor is held.
            if (firstPll.lock.tryLock(0, TimeUnit.SECONDS)) {
                // The head leaves its place either way. Removing index 0 shifts every element down
                // by one, so the index is lowered to keep pointing at the same pipeline. For
                // example, [A,B,C] with index 2 (C) becomes [B,C,A] with index 1, which is still C.
                alivePipelines.remove(0);
                if (flushingIndex > 0) {
                    flushingIndex--;
                }
                // A closed head is not handed out and stays out of the rotation, as in
                // releaseBrokenPipeline(); null makes the caller retry with the next one.
                if (firstPll.pipeline.isClosed()) {
                    firstPll.lock.unlock();       // Unlock should never throw an IllegalMonitorStateException, as the lock is always held by this point.
                } else {
                    // Moving the assigned pipeline to the tail lets the next unlinked thread get a
                    // different pipeline.
                    linkPipelineToCurrentThread(firstPll);
                    alivePipelines.add(firstPll);
                    toReturn = firstPll.pipeline;
                }
            }
        }

        return toReturn;
    }

    /**
     * Returns a pipeline belonging to this pipeline provider from which it is possible to extract accumulated data to be flushed.
     * This method must only be called from an outside thread which will be in charge of flushing any possible pending content of
     * the pipeline whose reference is acquired. Successive calls go through the alive pipelines in turn.
     * If the current thread does not return the pipeline to the providing instance, no other thread will be able to acquire it.
     *
     * @return A pipeline which may have buffered data to be flushed, or null if the pipeline selected in this turn is
     * currently locked or closed.
     * @throws InterruptedException If the current thread is interrupted while waiting to acquire the pipeline.
     */
    @Nullable
    @Override
    public Pipeline acquirePipelineToBeFlushed()
            throws InterruptedException {
        if (closed) {
            throw new IllegalStateException(PROVIDER_IS_CLOSED);
        }

        synchronized (alivePipelines) {
            int numAlivePipelines = alivePipelines.size();
            if (numAlivePipelines <= 0) {
                throw new IllegalStateException(NO_MORE_VALID_CONNECTIONS);
            }

            // Wraps round-robin, also when the list has shrunk below the index. With 3 pipelines
            // the turns go 0, 1, 2, 0 and so on.
            if (flushingIndex >= numAlivePipelines) {
                flushingIndex = 0;
            }
            PipelineAndLock pll = alivePipelines.get(flushingIndex);
            flushingIndex++;
            // Never waits. A pipeline held by its owner thread just skips this turn and yields
            // null.
            if (pll.lock.tryLock(0, TimeUnit.SECONDS)) {
                if (pll.pipeline.isClosed()) {
                    pll.lock.unlock();        // Unlock should never throw an IllegalMonitorStateException, as the lock is always held by this point.
                    return null;
                }
                lastPipelineAcquiredToBeFlushed = pll;
                return pll.pipeline;
            } else {
                return null;
            }
        }
    }

    /**
     * Returns a pipeline to the providing pipeline provider instance. This must be called from the owner thread.
     *
     * @param pipeline The pipeline to be returned.
     */
    @Override
    public void releasePipeline(Pipeline pipeline) {
        PipelineAndLock pll = pllForPipelineBeingReleased(pipeline);
        // Marks the pipeline as recently used before another thread can lock it.
        pll.pipeline.updateLastTimeUsed();
        pll.lock.unlock();      // Unlock should never throw an IllegalMonitorStateException, as the lock is always held by the owner thread (asserted with pllForPipelineBeingReleased()).
    }

    /**
     * Returns a pipeline to the providing pipeline provider instance after no activity has been registered. This must be called from the owner thread.
     *
     * @param pipeline The pipeline to be returned.
     */
    @Override
    public void releasePipelineAfterNoUse(Pipeline pipeline) {
        PipelineAndLock pll = pllForPipelineBeingReleased(pipeline);
        // The last time used is not updated, as the pipeline has not been used.
        pll.lock.unlock();      // Unlock should never throw an IllegalMonitorStateException, as the lock is always held by the owner thread (asserted with pllForPipelineBeingReleased()).
    }

    /**
     * Returns a broken pipeline to the providing pipeline provider instance. This must be called from the owner thread.
     *
     * @param pipeline The pipeline to be returned.
     * @throws CouldNotCloseException If it is not possible to close the returned pipeline immediately.
     */
    @Override
    public void releaseBrokenPipeline(Pipeline pipeline)
            throws CouldNotCloseException {
        PipelineAndLock pll = pllForPipelineBeingReleased(pipeline);
        assert (pll != null) : "pllForPipeline() called for an unknown thread.";
        try {
            synchronized (alivePipelines) {
                // Found by identity; the pair must still be in the rotation.
                int pipelineIndex = alivePipelines.indexOf(pll);
                assert (pipelineIndex != -1);
                alivePipelines.remove(pipelineIndex);
                // Drops the thread links, so the owner gets a fresh pipeline on its next acquire.
                unlinkBrokenPipeline(pipeline);
                // Only elements after the removed one shift. [A,B,C] with index 2 minus A becomes
                // [B,C] with index 1, still C.
                if (pipelineIndex < flushingIndex) {
                    flushingIndex--;
                }
                // The replacement keeps the broken pipeline's ordinal and joins the tail with a
                // new, unlocked lock, linked to no thread.
                if (config.pipelineConsumptionPolicy() == PipelineConsumptionPolicy.CONSUME_JUST_ONE_AND_RECREATE) {
                    Pipeline recreatedPipeline = createPipeline(pll.pipeline.ordinal(), uri, pipelineReinitializer, config);
                    alivePipelines.add(new PipelineAndLock(recreatedPipeline, new ReentrantLock(config.lockFairness())));
                    notifier.notifyObservers(SyslogSeverity.INFO, () -> new PipelineLifecycleEvent("A broken pipeline was recreated", recreatedPipeline));
                }
                // Closed while its lock is still held, so no thread can take it meanwhile. The
                // finally block releases the lock even if closing throws.
                pll.pipeline.closeWhenBroken();
            }
        } finally {                 // Unlock should never throw an IllegalMonitorStateException, as the lock is always held by the owner thread (asserted with pllForPipelineBeingReleased()).
            pll.lock.unlock();
        }
    }

    protected abstract void unlinkBrokenPipeline(Pipeline pipeline);

    /**
     * Removes all the links between pipelines and consumer threads.
     */
    protected abstract void unlinkAllPipelines();

    /**
     * Checks whether any pipeline can still be employed for sending syslog messages.
     *
     * @return <code>true</code> if there are no alive pipelines left, or if the provider has been closed.
     * <code>false</code> otherwise.
     */
    @Override
    public boolean isExhaustedOrClosed() {
        // The volatile flag is read without the list monitor.
        if (closed) {
            return true;
        }

        boolean empty;
        synchronized (alivePipelines) {
            empty = alivePipelines.isEmpty();
        }

        return empty;
    }

    /**
     * Closes all the pipelines contained by this pipeline provider.
     *
     * @throws CouldNotCloseException If one or more pipelines threw while being closed.
     */
    @Override
    public synchronized void close()
            throws CouldNotCloseException {
        // Runs once. Setting closed first makes new acquire calls fail while the pipelines are
        // being closed.
        if (!closed) {
            closed = true;

            CouldNotCloseException closeErrorsComposition = new CouldNotCloseException(COULD_NOT_CLOSE_ALL_PIPELINES);

            // A pipeline held by another thread is retried until that thread releases it.
            while (!alivePipelines.isEmpty()) {
                tryToCloseAndRemoveFirstAlivePipeline(closeErrorsComposition);
            }
            unlinkAllPipelines();
            lastPipelineAcquiredToBeFlushed = null;

            // Every pipeline is attempted before the collected failures are thrown.
            if (closeErrorsComposition.isNotEmpty()) {
                throw closeErrorsComposition;
            }
        }
    }

    @Nullable
    protected abstract PipelineAndLock pllLinkedToCurrentThread();

    protected abstract void linkPipelineToCurrentThread(PipelineAndLock pll);

    /**
     * Closes and removes the head only if its lock is free right now, so the list monitor is never
     * held while waiting. The pipeline is removed even when close() throws or it was closed already.
     */
    private void tryToCloseAndRemoveFirstAlivePipeline(CouldNotCloseException closeErrorsComposition) {
        synchronized (alivePipelines) {
            if (!alivePipelines.isEmpty()) {
                PipelineAndLock firstPll = alivePipelines.get(0);
                if (firstPll.lock.tryLock()) {
                    try {
                        if (!firstPll.pipeline.isClosed()) {
                            try {
                                firstPll.pipeline.close();
                            } catch (CouldNotCloseException cnce) {
                                closeErrorsComposition.add(cnce);
                            }
                        }
                        alivePipelines.remove(0);
                    } finally {       // Unlock should never throw an IllegalMonitorStateException, as the lock was acquired by the tryLock() call above.
                        firstPll.lock.unlock();
                    }
                }
            }
        }
    }

    /**
     * Looks up the owner thread's link first, and falls back to the pipeline last acquired for
     * flushing. The checks only run with assertions enabled.
     */
    private PipelineAndLock pllForPipelineBeingReleased(Pipeline pipeline) {
        PipelineAndLock pll = pllLinkedToCurrentThread();
        if (pll != null) {
            assert (pll.pipeline == pipeline) : "Tried to release a pipeline not corresponding to the current thread.";
            assert (pll.lock.isHeldByCurrentThread()) : "Tried to release a pipeline not locked by the current thread.";
            return pll;
        }

        assert (lastPipelineAcquiredToBeFlushed != null) : "Tried to release a pipeline from the flushing thread, while no pipeline has been acquired to be flushed.";
        assert (pipeline == lastPipelineAcquiredToBeFlushed.pipeline) : "Tried to release a pipeline from the flushing thread, which is different of the last pipeline acquired to be flushed.";
        assert lastPipelineAcquiredToBeFlushed.lock.isHeldByCurrentThread() : "Tried to release a pipeline from the flushing thread, which is not locked by the flushing thread.";
        return lastPipelineAcquiredToBeFlushed;
    }
}
