package com.sellalix.deseo.internal.pipeline.decorator;

import com.sellalix.deseo.pipeline.Pipeline;

/**
 * Interface to identify pipeline decorators.
 *
 * See the decorators package javadoc for a detailed
 * description on decorators, how they are built,
 * how do they work and differences with stages,
 * pipeline themselves and other possible abstractions
 * used in the Deseo syslog extension architecture.
 *
 */
public interface PipelineDecorator extends Pipeline {

    /**
     * Resets decorator state to allow reusing
     * it and its underlying decorators and bases pipeline.
     */
    void reset();

    /**
     * Returns the pipeline the decorator is built upon.
     * That is, the pipeline instance which has no decorators.
     *
     * @return The pipeline the decorator is built upon.
     */
    Pipeline basePipeline();
}
