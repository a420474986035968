package com.sellalix.deseo.pipeline;

import com.sellalix.deseo.fallback.FallbackPolicy;
import com.sellalix.deseo.stage.ElasticBufferStage;

import javax.annotation.Nonnull;

/**
 * <p>
 * Instances of this interface are pipelines with a fallback policy and an {@link ElasticBufferStage}.
 * 
 *
 *
 */
public interface ElasticPipeline extends Pipeline {
	/** {@inheritDoc} */
	@Override
	ElasticBufferStage bufferStage();

	/**
	 * Returns the fallback policy of this pipeline.
	 * 
	 * @return The fallback policy of this pipeline.
	 */
	@Nonnull
	FallbackPolicy fallbackPolicy();
}
