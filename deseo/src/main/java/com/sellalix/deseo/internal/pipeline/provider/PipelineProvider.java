package com.sellalix.deseo.internal.pipeline.provider;

import com.sellalix.deseo.exception.CouldNotCloseException;
import com.sellalix.deseo.pipeline.Pipeline;

import java.io.Closeable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This is an internal interface for providing pipelines to the threads interacting with the client.
 */
public interface PipelineProvider extends Closeable {

    /**
     * Returns a pipeline belonging to this pipeline provider which it is safe to use from the current thread.
     * The acquired pipeline will only be released if the thread correctly calls releasePipeline(), releasePipelineAfterNoUse(),
     * or releaseBrokenPipeline() for this provider. Otherwise, no other thread may be able to acquire the pipeline. The client
     * must also call close() to close all pipelines.
     *
     * @return A pipeline which it is safe to use from the current thread.
     * @throws InterruptedException If the current thread is interrupted while waiting to acquire the pipeline.
     */
    @Nonnull
    Pipeline acquirePipeline()
            throws InterruptedException;

    /**
     * Returns a pipeline belonging to this pipeline provider from which it is possible to extract accumulated data to be flushed.
     *
     * @return A pipeline provided by this pipeline provider, or null if no pipeline is available yet.
     * @throws InterruptedException If the current thread is interrupted while waiting to acquire the pipeline.
     */
    @Nullable
    Pipeline acquirePipelineToBeFlushed()
            throws InterruptedException;

    /**
     * Returns a pipeline to the providing pipeline provider instance.
     *
     * @param pipeline The pipeline to be returned.
     * @throws InterruptedException If the current thread is interrupted while trying to return the pipeline.
     */
    void releasePipeline(Pipeline pipeline)
            throws InterruptedException;

    /**
     * Returns a pipeline to the providing pipeline provider instance after no activity has been registered.
     *
     * @param pipeline The pipeline to be returned.
     * @throws InterruptedException If the current thread is interrupted while trying to return the pipeline.
     */
    void releasePipelineAfterNoUse(Pipeline pipeline)
            throws InterruptedException;

    /**
     * Returns a broken pipeline to the providing pipeline provider instance.
     *
     * @param pipeline The pipeline to be returned.
     * @throws CouldNotCloseException If it is not possible to close the returned pipeline immediately.
     */
    void releaseBrokenPipeline(Pipeline pipeline)
            throws CouldNotCloseException;

    /**
     * Checks whether any pipeline can still be employed for sending syslog messages.
     *
     * @return <code>true</code> if the pipelines have been exhausted, or if the provider has been closed.
     * <code>false</code> otherwise.
     */
    boolean isExhaustedOrClosed();

    /**
     * Returns whether this pipeline provider has created any pipeline which may do buffering.
     *
     * @return Whether the acquisition of pipelines may return a buffering pipeline.
     */
    boolean providesBufferingPipelines();

    /**
     * Closes all the pipelines contained by this pipeline provider.
     *
     * @throws CouldNotCloseException If not all the pipelines could be closed.
     */
    @Override
    void close()
            throws CouldNotCloseException;
}
