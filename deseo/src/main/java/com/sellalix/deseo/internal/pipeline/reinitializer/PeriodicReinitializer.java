package com.sellalix.deseo.internal.pipeline.reinitializer;

import com.sellalix.deseo.internal.observer.InternalDataNotifier;
import com.sellalix.deseo.pipeline.Pipeline;

import javax.annotation.Nonnull;
import java.io.IOException;

/**
 * A {@link PipelineReinitializer} implementation for periodic reinitialization of connections.
 *
 * It is used for remote pipelines that do not use an elastic buffer and are configured
 * only with periodic reinitialization.
 *
 */
public class PeriodicReinitializer extends AbstractRemotePipelineReinitializer {

	/**
	 * The max time in millis (>0) since the last reinitialization of a
	 * connection. Once this time has passed we will consider the
	 * connection eligible for reinitialization.
	 */
	private final int periodicMaxTimeMillis;

	/**
	 * Constructor.
	 * @param periodicMaxTimeMillis the periodic max time
	 * @param notifier the internal data notifier
	 */
	public PeriodicReinitializer(final int periodicMaxTimeMillis,
								 final InternalDataNotifier notifier) {
		super(notifier);
		assert periodicMaxTimeMillis > 0;
		this.periodicMaxTimeMillis = periodicMaxTimeMillis;
	}

	@Override
	public void reinitializeIfNecessary(@Nonnull final Pipeline pipeline) throws IOException {
		assert pipeline.canBeReinitialized();

		// This is measured from the last reinitialization, not the last activity, so a busy
		// connection is still recycled. With a limit of 60000, a pipeline reinitialized 60001 ms
		// ago is reinitialized again.
		if (System.currentTimeMillis() - pipeline.lastTimeReinitialized() > this.periodicMaxTimeMillis) {
			reinitialize(pipeline, ReinitializationCause.BECAUSE_OF_PERIODICITY);
		}
	}

}
