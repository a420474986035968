/*
 * Extends a plain pipeline with a background consumer. initialize starts one thread from the
 * consumer thread factory; that thread keeps taking quanta from the elastic buffer stage and
 * pushes them through a liquid view of the same pipeline. Producer threads and the consumer share
 * this object but keep separate statistics, chosen by the calling thread's group. close closes the
 * buffer stage, waits for the consumer's result and then closes the stages. closeWhenBroken
 * instead stops the consumer at once and closes the stages.
 */
package com.sellalix.deseo.internal.pipeline;

import com.sellalix.deseo.exception.CouldNotCloseException;
import com.sellalix.deseo.fallback.FallbackPolicy;
import com.sellalix.deseo.internal.observer.InternalDataNotifier;
import com.sellalix.deseo.internal.pipeline.decorator.PipelineDecoratorFactory;
import com.sellalix.deseo.internal.pipeline.reinitializer.PipelineReinitializer;
import com.sellalix.deseo.internal.pipeline.threadfactory.ConsumerThreadFactory;
import com.sellalix.deseo.internal.quantum.Quantum;
import com.sellalix.deseo.internal.utils.ExecutorServiceShutter;
import com.sellalix.deseo.observer.PipelineLifecycleEvent;
import com.sellalix.deseo.observer.PipelineStatistics;
import com.sellalix.deseo.pipeline.ElasticPipeline;
import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.stage.BufferStage;
import com.sellalix.deseo.stage.ElasticBufferStage;
import com.sellalix.deseo.syslog.SyslogConfig;
import com.sellalix.deseo.syslog.SyslogSeverity;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ValidElasticPipeline extends ValidPipeline implements ElasticPipeline {

    /**
     * Both stay null until initialize runs; close and closeWhenBroken check the executor for null
     * before using it.
     */
    @Nullable
    private ExecutorService consumerExecutor = null;
    @Nullable
    private Future<IOException> consumerFuture = null;

    private final PipelineReinitializer pipelineReinitializer;
    /**
     * Calls the superclass statistics directly, because the overriding statistics() reads
     * consumerThreadFactory, which is still null while field initializers run.
     */
    private final PipelineStatistics externalThreadStatistics = super.statistics();
    private final PipelineStatistics internalThreadStatistics;
    private final ConsumerThreadFactory consumerThreadFactory;

    ValidElasticPipeline(File targetFile, int ordinal, PipelineReinitializer pipelineReinitializer, InternalDataNotifier notifier, ConsumerThreadFactory consumerThreadFactory, SyslogConfig config) {
        super(targetFile, ordinal, notifier, config);
        this.internalThreadStatistics = createStatistics(notifier);
        this.pipelineReinitializer = pipelineReinitializer;
        this.consumerThreadFactory = consumerThreadFactory;
    }

    ValidElasticPipeline(String targetHost, int targetPort, int ordinal, PipelineReinitializer pipelineReinitializer, InternalDataNotifier notifier, ConsumerThreadFactory consumerThreadFactory, SyslogConfig config) {
        super(targetHost, targetPort, ordinal, notifier, config);
        this.internalThreadStatistics = createStatistics(notifier);
        this.pipelineReinitializer = pipelineReinitializer;
        this.consumerThreadFactory = consumerThreadFactory;
    }

    @Override
    public void initialize() throws IOException {
        super.initialize();
        // The single-thread executor means quanta are consumed one at a time by one thread, whose
        // group statistics() later recognizes.
        consumerExecutor = Executors.newSingleThreadExecutor(consumerThreadFactory);
        consumerFuture = consumerExecutor.submit(new ElasticBufferConsumer());
    }

    @Override
    @Nonnull
    public ElasticBufferStage bufferStage() {
        BufferStage bufferStage = super.bufferStage();
        if (bufferStage instanceof ElasticBufferStage)
            return (ElasticBufferStage) bufferStage;
        throw new AssertionError("Elastic pipeline with invalid buffer");
    }

    @Override
    public boolean isElastic() {
        return true;
    }


    // PipelineStatistics

    @Override
    @Nonnull
    public PipelineStatistics statistics() {
        // The consumer thread gets its own statistics; every other thread shares the external ones.
        return Thread.currentThread().getThreadGroup() == consumerThreadFactory.threadGroup() ?
                    internalThreadStatistics :
                    externalThreadStatistics;
    }


    // Pipeline shutdown

    @Override
    public void close() throws CouldNotCloseException {
        if (closed)
            return;

        try {
            // Before initialize there is no consumer to wait for. This return still passes through
            // finally, so the statistics are finished and closed is set.
            if (!isInitialized())
                return;

            // The buffer stage is closed first and the consumer is awaited next. The stages are
            // closed only after that wait, so normally the consumer is no longer pushing quanta
            // through them.
            closeBufferStage();
            IOException exceptionWhileRemainingConsumption = waitForRemainingQuantaToBeConsumed();
            notifier.notifyObservers(SyslogSeverity.INFO, () -> new PipelineLifecycleEvent("Pipeline closed", this));
            IOException exceptionWhileClosingStages = closeAllStages(false);

            // A consumption failure takes priority: it becomes a CouldNotCloseException that
            // carries the iterator of unsent messages, and a stage-closing failure is then only
            // reported. Without a consumption failure, a stage-closing failure is reported but not
            // thrown.
            if (exceptionWhileRemainingConsumption != null) {
                String warnMsg = "Not all the remaining messages could be sent";
                CouldNotCloseException e = new CouldNotCloseException(warnMsg, iteratorOfMessages(), exceptionWhileRemainingConsumption);
                notifier.notifyObservers(SyslogSeverity.WARNING, () -> new PipelineLifecycleEvent(warnMsg, this, e));
                if (exceptionWhileClosingStages != null)
                    notifyObserversCouldNotClose(exceptionWhileClosingStages, false);
                throw e;
            } else if (exceptionWhileClosingStages != null) {
                notifyObserversCouldNotClose(exceptionWhileClosingStages, false);
            }

        } finally {
            // statistics() resolves by the calling thread, so a close from an outside thread
            // finishes the external statistics.
            PipelineStatistics statistics = statistics();
            statistics.finish();
            notifier.notifyObservers(statistics);

            closed = true;
        }
    }

    @Override
    public void closeWhenBroken() {
        if (closed)
            return;

        // shutdownNow stops the consumer without waiting for the buffer to drain, unlike close.
        if (consumerExecutor != null)
            consumerExecutor.shutdownNow();

        try {
            notifier.notifyObservers(SyslogSeverity.INFO, () -> new PipelineLifecycleEvent("Broken pipeline closed", this));
            IOException exceptionWhileClosingStages = closeAllStages(true);

            if (exceptionWhileClosingStages != null) // receive the first exception found
                notifyObserversCouldNotClose(exceptionWhileClosingStages, true);

        } finally {
            closed = true;
            // Observers receive the statistics twice, once before finish and once after it.
            PipelineStatistics statistics = statistics();
            notifier.notifyObservers(statistics);
            statistics.finish();
            notifier.notifyObservers(statistics);
        }
    }

    private void closeBufferStage() {
        try {
            // Closing the elastic buffer is not expected to fail, so an IOException is turned into
            // an AssertionError.
            bufferStage().close();
        } catch (IOException ioe) {
            throw new AssertionError("Unexpected IOException when closing an elastic buffer stage", ioe);
        }
    }

    @Override
    @Nonnull
    public FallbackPolicy fallbackPolicy() {
        return config.fallbackPolicy();
    }

    private IOException waitForRemainingQuantaToBeConsumed() {
        // Don't wake up the consumer thread, or it won't be able to do proper
        // elastic synchronized waits, but prevent new ones
        IOException exceptionWhileRemainingConsumption = null;
        if (consumerExecutor != null) {
            // get() blocks until call returns. The result is null after a normal drain, or the
            // IOException that stopped consumption. On an ExecutionException or an interruption,
            // only a warning is emitted and null is returned, so close does not throw in those
            // cases; the interrupt flag is restored.
            ExecutorServiceShutter.shutdownExecutorServiceRegardlessInterruption(consumerExecutor);

            assert consumerFuture != null;
            try {
                exceptionWhileRemainingConsumption = consumerFuture.get();
            } catch (ExecutionException ee) {
                // An unexpected failure of the consumer is just reported.
                notifier.notifyObservers(SyslogSeverity.WARNING, () -> new PipelineLifecycleEvent("Unexpected exception found while closing an elastic pipeline, and waiting for its remaining consumption to end", this, ee));
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                notifier.notifyObservers(SyslogSeverity.WARNING, () -> new PipelineLifecycleEvent("Thread interrupted while closing an elastic pipeline, and waiting its remaining consumption to end. Shutting down the remaining consumption.", this, ie));
            }
        }

        return exceptionWhileRemainingConsumption;
    }


    /**
     * Runs on the consumer thread; its return value becomes the future's result, which
     * waitForRemainingQuantaToBeConsumed reads.
     */
    private class ElasticBufferConsumer implements Callable<IOException> {

        @Override
        public IOException call() {
            Thread.currentThread().setName("Consumer of " + ValidElasticPipeline.this.name());

            ElasticBufferStage elasticBufferStage = bufferStage();
            Pipeline liquidView = PipelineDecoratorFactory.createLiquidView(ValidElasticPipeline.this, pipelineReinitializer, notifier, config);
            Quantum quantum = null;

            // Each call hands back the quantum taken before, which is null on the first pass, and
            // returns the next one. A null return ends the loop and the thread with a null result.
            while ((quantum = elasticBufferStage.toConsume(quantum)) != null) {
                try {
                    byte[] bytes = quantum.bytes();
                    int liquidLength = quantum.bytesLength();
                    // Even if processed stage by stage, no changes into the quantum object are expected
                    liquidView.process(bytes, quantum.bytesOffset(), liquidLength, true);
                    // A zero-length quantum still goes through process and is then acknowledged as
                    // a consumed flushing quantum.
                    if (liquidLength == 0)
                        elasticBufferStage.flushingQuantumWasConsumed();
                } catch (IOException ioe) {
                    // The failing quantum is handed back to the buffer stage before the thread
                    // ends, and the same exception becomes the future's result.
                    elasticBufferStage.consumptionWasBroken(quantum, ioe);
                    return ioe;
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    notifier.notifyObservers(SyslogSeverity.WARNING, () -> new PipelineLifecycleEvent("Consumer thread of elastic pipeline was interrupted. Abandoning consumption.", ValidElasticPipeline.this, ie));
                    // The interruption is wrapped in an IOException, so close sees it like any
                    // other consumption failure.
                    IOException ioe = new IOException("Consumer thread was interrupted", ie);
                    elasticBufferStage.consumptionWasBroken(quantum, ioe); // consumer had a quantum to process
                    return ioe;
                }
            }

            return null;
        }
    }

}
