package com.sellalix.deseo.internal.pipeline.reinitializer;

import com.sellalix.deseo.internal.observer.InternalDataNotifier;
import com.sellalix.deseo.pipeline.Pipeline;

import javax.annotation.Nonnull;
import java.io.IOException;

/**
 * A {@link PipelineReinitializer} implementation that combines the capabilities of the
 * {@link PeriodicReinitializer} and {@link InactivityReinitializer} implementations.
 *
 * It is used for remote pipelines which are configured both with periodic- and
 * inactivity-based reinitialization. Whichever condition is met first triggers the
 * reinitialization.
 *
 * When both conditions are met at the same time, the cause is reported as periodicity.
 *
 */
class DualReinitializer extends AbstractRemotePipelineReinitializer {

	/**
	 * The max time in millis (>0) since the last reinitialization of a
	 * connection. Once this time has passed we will consider the
	 * connection eligible for reinitialization.
	 */
	private final int periodicMaxTimeMillis;

	/**
	 * The inactivity max time in millis (>0) since the last activity
	 * over a given connection. Once this time has passed we will consider
	 * the connection eligible for reinitialization.
	 */
	private final int inactivityMaxTimeMillis;

	/**
	 * Constructor.
	 * @param periodicMaxTimeMillis the periodic max time
	 * @param inactivityMaxTimeMillis the inactivity max time
	 * @param notifier the internal data notifier
	 */
	DualReinitializer(final int periodicMaxTimeMillis,
					  final int inactivityMaxTimeMillis,
					  final InternalDataNotifier notifier) {
		super(notifier);
		// Both limits must be positive; the factory builds this class only when both configured
		// values are above zero.
		assert periodicMaxTimeMillis > 0;
		assert inactivityMaxTimeMillis > 0;
		this.periodicMaxTimeMillis = periodicMaxTimeMillis;
		this.inactivityMaxTimeMillis = inactivityMaxTimeMillis;
	}

	@Override
	public void reinitializeIfNecessary(@Nonnull final Pipeline pl) throws IOException {
		assert pl.canBeReinitialized();
		final long now = System.currentTimeMillis();
		// The periodic check wins when both limits are exceeded. Example: with limits 60000 and
		// 10000, a pipeline last reinitialized 70000 ms ago and last active 20000 ms ago is
		// reported as periodicity.
		final boolean becauseOfPeriodicity = now - pl.lastTimeReinitialized() > this.periodicMaxTimeMillis;
		if (becauseOfPeriodicity || /*because of inactivity*/ now - pl.lastTimeActive() > this.inactivityMaxTimeMillis) {
			reinitialize(pl, (becauseOfPeriodicity ? /*because of periodicity*/ ReinitializationCause.BECAUSE_OF_PERIODICITY : /*inactivity*/
					ReinitializationCause.BECAUSE_OF_INACTIVITY));
		}
	}

}
