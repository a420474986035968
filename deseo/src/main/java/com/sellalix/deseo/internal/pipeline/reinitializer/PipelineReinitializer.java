package com.sellalix.deseo.internal.pipeline.reinitializer;

import com.sellalix.deseo.pipeline.Pipeline;

import java.io.IOException;

/**
 * Interface that defines the reinitialization of pipelines.
 *
 * Every pipeline type may use a different reinitializer approach
 * or even a non-operative one.
 *
 */
public interface PipelineReinitializer {

	/**
	 * It reinitializes the pipeline when it is necessary according to the reinitializer's logic and configuration.
	 * @param pipeline the pipeline
	 */
	void reinitializeIfNecessary(Pipeline pipeline) throws IOException;

	/**
	 * It explicitly reinitializes the pipeline.
	 * @param pipeline the pipeline
	 * @param cause the cause of re-initialization
	 */
	void reinitialize(Pipeline pipeline, ReinitializationCause cause) throws IOException;

}
