package com.sellalix.deseo.pipeline;

/**
 * Indicates the consumption policy for a pipeline: they can be consumed exhaustively, just one or just one and then
 * recreated.
 *
 */
public enum PipelineConsumptionPolicy {
	/**
	 * Consume exhaustively, consume just one, or consume one and then recreate the pipeline.
	 */
	CONSUME_ALL, CONSUME_JUST_ONE, CONSUME_JUST_ONE_AND_RECREATE;
}
