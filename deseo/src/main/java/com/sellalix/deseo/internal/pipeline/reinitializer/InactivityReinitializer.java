package com.sellalix.deseo.internal.pipeline.reinitializer;

import com.sellalix.deseo.internal.observer.InternalDataNotifier;
import com.sellalix.deseo.pipeline.Pipeline;

import javax.annotation.Nonnull;
import java.io.IOException;

/**
 * A {@link PipelineReinitializer} implementation for ranges of time with no activity.
 *
 * It is used for remote pipelines configured only with inactivity-based reinitialization.
 * Inactivity means inactivity for data (writing data).
 *
 */
class InactivityReinitializer extends AbstractRemotePipelineReinitializer {

	/**
	 * The inactivity max time in millis (>0) since the last activity
	 * over a given connection. Once this time has passed we will consider
	 * the connection eligible for reinitialization.
	 */
	private final int inactivityMaxTimeMillis;

	/**
	 * Constructor.
	 * @param inactivityMaxTimeMillis the inactivity max time
	 * @param notifier the internal data notifier
	 */
	InactivityReinitializer(final int inactivityMaxTimeMillis,
							final InternalDataNotifier notifier) {
		super(notifier);
		assert inactivityMaxTimeMillis > 0;
		this.inactivityMaxTimeMillis = inactivityMaxTimeMillis;
	}

	@Override
	public void reinitializeIfNecessary(@Nonnull final Pipeline pipeline) throws IOException {
		assert pipeline.canBeReinitialized();
		// The comparison is strict. With a limit of 30000, a pipeline idle for exactly 30000 ms is
		// left alone, and one idle for 30001 ms is reinitialized.
		if (System.currentTimeMillis() - pipeline.lastTimeActive() > this.inactivityMaxTimeMillis) {
			reinitialize(pipeline, ReinitializationCause.BECAUSE_OF_INACTIVITY);
		}
	}

}
