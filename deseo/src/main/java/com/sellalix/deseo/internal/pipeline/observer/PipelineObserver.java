package com.sellalix.deseo.internal.pipeline.observer;

import java.io.IOException;

/**
 * This is an internal interface used for observers exchanging information with a given pipeline.
 */
public interface PipelineObserver {

    /**
     * This method is called to observers right before the reinitialization of a pipeline.
     *
     * @throws IOException If the writing operations in any of a given observer's sinks cause an {@link IOException}.
     */
    void onPipelineReinitialization() throws IOException;
}
