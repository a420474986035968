/*
 * Elastic form of the invalid pipeline: it reports a fallback policy and keeps its own statistics,
 * while its elastic buffer lookup fails like the other invalid operations.
 */
package com.sellalix.deseo.internal.pipeline;

import com.sellalix.deseo.fallback.FallbackPolicy;
import com.sellalix.deseo.observer.PipelineStatistics;
import com.sellalix.deseo.pipeline.ElasticPipeline;
import com.sellalix.deseo.stage.ElasticBufferStage;

import javax.annotation.Nonnull;

public class InvalidElasticPipeline extends InvalidPipeline implements ElasticPipeline {

    private final FallbackPolicy fallbackPolicy;
    private final PipelineStatistics statistics;

    public InvalidElasticPipeline(FallbackPolicy fallbackPolicy) {
        this.fallbackPolicy = fallbackPolicy;
        // The inherited statistics are a no-op because the superclass uses the no-op notifier;
        // this counting instance is what statistics() returns instead.
        this.statistics = new PipelineStatistics(this);
    }

    @Override
    public @Nonnull ElasticBufferStage bufferStage() {
        throw new AssertionError(ERROR_MSG);
    }

    @Nonnull
    @Override
    public FallbackPolicy fallbackPolicy() {
        return fallbackPolicy;
    }

    @Override
    @Nonnull
    public PipelineStatistics statistics() {
        return statistics;
    }

}
