package com.sellalix.deseo.pipeline;

/**
 * Indicates under which policy a pipeline seeks output for its data.
 * 
 *
 * @see com.sellalix.deseo.pipeline.Pipeline
 */
public enum MultiplePipelinePolicy {
	/**
	 * Declaration order fixes each constant's ordinal(); reordering changes it.
	 */
	FIFO, PER_THREAD;
}
