package com.sellalix.deseo.internal.pipeline.reinitializer;

import com.sellalix.deseo.internal.observer.InternalDataNotifier;
import com.sellalix.deseo.observer.PipelineLifecycleEvent;
import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.syslog.SyslogSeverity;

import javax.annotation.Nonnull;
import java.io.IOException;

/**
 * Base class for the {@link PipelineReinitializer} implementations that reinitialize pipelines
 * whose target is remote.
 *
 */
abstract class AbstractRemotePipelineReinitializer implements PipelineReinitializer {

	/**
	 * The internal data notifier used to support the observer pattern.
	 */
	private final InternalDataNotifier notifier;

	/**
	 * Constructor.
	 * @param notifier the internal data notifier
	 */
	AbstractRemotePipelineReinitializer(final InternalDataNotifier notifier) {
		this.notifier = notifier;
	}

	@Override
	public void reinitialize(@Nonnull final Pipeline pl, @Nonnull final ReinitializationCause cause) throws IOException {
		// Callers must check canBeReinitialized first; this method only asserts it.
		assert pl.canBeReinitialized();

		// Only I/O-caused reinitializations are counted. The counter is bumped before the attempt,
		// so failed attempts are counted too.
		if (cause == ReinitializationCause.BECAUSE_OF_IO_ERROR) {
			pl.statistics().incrementNumberOfReinitializationsCausedByIOError(+1);
		}

		try {
			pl.reinitialize();
		} catch (final IOException ioe) {
			// The failure is reported to observers and then rethrown, so the caller still sees it.
			this.notifier.notifyObservers(SyslogSeverity.WARNING, () -> new PipelineLifecycleEvent("Pipeline could not be reinitialized " +
																									toString(cause), pl, ioe));
			throw ioe;
		}

		// Read after a successful reinitialize. An empty value leaves the message bare, e.g.
		// "Pipeline reinitialized (inactivity)"; otherwise ". " and the info are appended.
		final String initInfo = pl.initializationInfo();
		final String message = "Pipeline reinitialized " + toString(cause);
		this.notifier.notifyObservers(SyslogSeverity.INFO, () -> new PipelineLifecycleEvent(initInfo.isEmpty() ?
																								message : message + ". " + initInfo, pl));
	}

	/**
	 * It converts the cause of re-initialization to a string for logging purposes.
	 * @param cause the cause
	 * @return the text describing the cause
	 */
	private String toString(@Nonnull final ReinitializationCause cause) {
		switch (cause) {
			case BECAUSE_OF_IO_ERROR:
				return "(IO error)";
			case BECAUSE_OF_INACTIVITY:
				return "(inactivity)";
			case BECAUSE_OF_PERIODICITY:
				return "(periodicity)";
		}

		// Reached only if a cause is added without a matching case above.
		throw new AssertionError("Unexpected type of reinitialization cause");
	}

}
