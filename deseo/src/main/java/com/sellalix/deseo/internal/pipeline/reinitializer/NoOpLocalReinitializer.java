package com.sellalix.deseo.internal.pipeline.reinitializer;

import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.pipeline.Target;

import javax.annotation.Nonnull;
import java.io.IOException;

/**
 * A {@link PipelineReinitializer} implementation that does not reinitialize.
 *
 * It is used for local pipelines. Since they cannot be reinitialized, an explicit
 * reinitialization always fails.
 *
 */
public class NoOpLocalReinitializer implements PipelineReinitializer {

	@Override
	public void reinitialize(@Nonnull final Pipeline pipeline, @Nonnull final ReinitializationCause cause) throws IOException {
		assert pipeline.target() == Target.LOCAL;
		// An explicit reinitialization of a local pipeline always fails with an IOException rather
		// than silently doing nothing.
		throw new IOException("Cannot reinitialize local target");
	}

	@Override
	public void reinitializeIfNecessary(@Nonnull final Pipeline pipeline) throws IOException {
		// Nothing to do here, because local pipelines are never reinitialized on a schedule.
		assert pipeline.target() == Target.LOCAL;
	}

}
