package com.sellalix.deseo.internal.pipeline.decorator;

import com.sellalix.deseo.internal.observer.InternalDataNotifier;
import com.sellalix.deseo.internal.pipeline.reinitializer.PipelineReinitializer;
import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.syslog.SyslogConfig;

/**
 * Helper to create and wrap pipeline instances with different
 * decorators.
 *
 */
public class PipelineDecoratorFactory {

    private PipelineDecoratorFactory() { /* just static methods */ }

    /**
     * Creates and returns a {@link PipelineDecorator} instance built upon the provided
     * pipeline.
     *
     * @param pipeline The pipeline to be decorated.
     * @param pipelineReinitializer Reinitializer TO be used to reinitialize the pipeline as
     *                              necessary before processing a message.
     * @param notifier Data notifier used to notify eventual exceptions to data observers in a safe
     *                 a traceable manner.
     * @param config Configuration.
     * @return A new decorator instance.
     */
    public static PipelineDecorator create(
            final Pipeline pipeline,
            final PipelineReinitializer pipelineReinitializer,
            final InternalDataNotifier notifier,
            final SyslogConfig config) {

        // Always wrap in solid phase decorator, for elastic and
        // non-elastic pipelines alike
        final PipelineDecorator solidDecorator = new SolidPhasePipelineDecorator(pipeline);

        // If elastic, no other decorators needed
        if (pipeline.isElastic()) {

            // Elastic result: Solid over the base, with no reinitialization or retry layer.
            return solidDecorator;
        }

        // For non-elastic pipelines we must check for reinitialization
        final PipelineDecorator reinitializingDecorator = new ReinitializingPipelineDecorator(solidDecorator, pipelineReinitializer);

        // Retry the processing of a message in case any I/O operation
        // involved fails, if the retry configuration allows it
        if (config.maxPipelineReinitializationRetries() > 0) {

            // Resulting chain, outermost first: Retrying, Reinitializing, Solid, base. A retry
            // limit of 0 or less leaves the retry layer out.
            return new RetryingPipelineDecorator(
                    reinitializingDecorator,
                    notifier,
                    config.maxPipelineReinitializationRetries(),
                    config.minInitialPipelineReinitializationWaitMillis(),
                    config.maxInitialPipelineReinitializationWaitMillis(),
                    config.maxPipelineReinitializationWaitMillis(),
                    config.pipelineReinitializationWaitFactor());
        }

        // No retries configured: a failed attempt's IOException reaches the caller directly.
        return reinitializingDecorator;
    }

    /**
     * Creates and returns a pipeline decorator to be used with a liquid view of
     * an elastic pipeline.
     * <p>
     * Returned decorator instance does not include a solid phase decorator: it is
     * built upon the base pipeline of the given one.
     *
     * @param pipeline The pipeline to be decorated. If it is a decorator, its base
     *                 pipeline is used.
     * @param pipelineReinitializer Reinitializer TO be used to reinitialize the pipeline as
     *                              necessary before processing a message.
     * @param notifier Data notifier used to notify eventual exceptions to data observers in a safe
     *                 a traceable manner.
     * @param config Configuration.
     * @return A new decorator instance.
     */
    public static PipelineDecorator createLiquidView(
            final Pipeline pipeline,
            final PipelineReinitializer pipelineReinitializer,
            final InternalDataNotifier notifier,
            final SyslogConfig config) {

        // Only checked with assertions enabled.
        assert pipeline.isElastic(): "Pipeline liquid views are not meant to be created for non-elastic pipelines";

        // The view starts as a liquid pipeline, thus, we need to use the base pipeline
        // to skip the solid phase
        final Pipeline basePipeline;
        if (pipeline instanceof PipelineDecorator) {
            // Any decorators on the given pipeline, such as the solid layer from create, are
            // dropped. The view writes past the buffer stage of the same base.
            basePipeline = ((PipelineDecorator) pipeline).basePipeline();
        } else {
            // Just in case this is not a pipeline decorator
            basePipeline = pipeline;
        }

        // Finalize the decorated pipeline to be a liquid phase only
        final PipelineDecorator liquidDecorator = new LiquidPhasePipelineDecorator(basePipeline);

        // We must check for reinitialization
        final PipelineDecorator reinitializingDecorator = new ReinitializingPipelineDecorator(liquidDecorator, pipelineReinitializer);

        // Retry the processing of a message in case any I/O operation
        // involved fails, if the retry configuration allows it
        if (config.maxPipelineReinitializationRetries() > 0) {

            // Chain, outermost first: Retrying, Reinitializing, Liquid, base. Each liquid view
            // also registers itself as an observer of the base pipeline.
            return new RetryingPipelineDecorator(
                    reinitializingDecorator,
                    notifier,
                    config.maxPipelineReinitializationRetries(),
                    config.minInitialPipelineReinitializationWaitMillis(),
                    config.maxInitialPipelineReinitializationWaitMillis(),
                    config.maxPipelineReinitializationWaitMillis(),
                    config.pipelineReinitializationWaitFactor());
        }

        return reinitializingDecorator;
    }
}
