package com.sellalix.deseo.internal.pipeline.reinitializer;

import com.sellalix.deseo.internal.observer.InternalDataNotifier;
import com.sellalix.deseo.pipeline.Target;
import com.sellalix.deseo.syslog.SyslogConfig;
import com.sellalix.deseo.syslog.SyslogUri;

import javax.annotation.Nonnull;

/**
 * Factory of {@link PipelineReinitializer} objects.
 *
 */
public class PipelineReinitializerFactory {

	/**
	 * It is used in some exception messages.
	 */
	private static final String UNEXPECTED_TARGET = "Unexpected target type.";

	/**
	 * Not accessible.
	 */
	private PipelineReinitializerFactory() {
	}

	/**
	 * Factory method.
	 * @param su the syslog URI that identifies the pipeline this reinitializer is targeted to
	 * @param notifier the internal data notifier
	 * @param config the configuration entity
	 * @return the reinitializer object
	 */
	@Nonnull
	public static PipelineReinitializer create(@Nonnull final SyslogUri su,
											   @Nonnull final InternalDataNotifier notifier,
											   @Nonnull final SyslogConfig config) {
		// There is no default case, so any target not handled here falls through to the
		// AssertionError below.
		switch (su.target()) {
			case LOCAL:
				return new NoOpLocalReinitializer();
			case REMOTE:
				// Remote pipelines with an elastic buffer stage never get time-based
				// reinitialization, whatever the periodic and inactivity settings are.
				if (su.containsElasticBufferStage())
				{
					return new NoOpRemoteReinitializer(notifier);
				} else {
					return createRemoteReinitializer(notifier, config);
				}
		}

		throw new AssertionError(UNEXPECTED_TARGET);
	}

	/**
	 * Factory method.
	 * @param uri the URI that identifies the pipeline this reinitializer is targeted to (it is parsed to a syslog URI)
	 * @param notifier the internal data notifier
	 * @param config the configuration entity
	 * @return the reinitializer object
	 */
	@Nonnull
	public static PipelineReinitializer create(@Nonnull final String uri,
											   @Nonnull final InternalDataNotifier notifier,
											   @Nonnull final SyslogConfig config) {
		// This parses the string and then delegates, so both overloads pick the same reinitializer
		// for the same URI.
		return create(new SyslogUri(uri), notifier, config);
	}

	/**
	 * Factory method that returns a {@link PipelineReinitializer} instance aimed to a liquid view.
	 *
	 * Unlike {@link #create(SyslogUri, InternalDataNotifier, SyslogConfig)}, a remote target always
	 * gets the reinitializer derived from the periodic and inactivity settings of the configuration.
	 *
	 * @param target the pipeline target
	 * @param notifier the internal data notifier
	 * @param config the configuration entity
	 * @return the reinitializer object
	 */
	@Nonnull
	public static PipelineReinitializer createForLiquidView(@Nonnull final Target target,
															@Nonnull final InternalDataNotifier notifier,
															@Nonnull final SyslogConfig config) {
		switch (target) {
			case LOCAL:
				return new NoOpLocalReinitializer();
			case REMOTE:
				// Unlike create, there is no elastic buffer check here.
				return createRemoteReinitializer(notifier, config);
		}

		throw new AssertionError(UNEXPECTED_TARGET);
	}

	/**
	 * Factory method.
	 * @param notifier the internal data notifier
	 * @param config the configuration entity
	 * @return the remote reinitializer
	 */
	private static PipelineReinitializer createRemoteReinitializer(@Nonnull InternalDataNotifier notifier,
																   @Nonnull final SyslogConfig config) {
		// A value of zero or below disables that condition. Example: periodic 60000 with
		// inactivity 0 gives a PeriodicReinitializer, and both at 0 give a
		// NoOpRemoteReinitializer.
		final int periodicMaxTimeMillis = config.periodicMaxTimeMillis();
		final int inactivityMaxTimeMillis = config.inactivityMaxTimeMillis();
		// This is checked first so that two positive limits are combined rather than one of them
		// being dropped.
		if (periodicMaxTimeMillis > 0 && inactivityMaxTimeMillis > 0) {
			return new DualReinitializer(periodicMaxTimeMillis, inactivityMaxTimeMillis, notifier);
		}
		if (periodicMaxTimeMillis > 0)	/* periodic only */ {
			return new PeriodicReinitializer(periodicMaxTimeMillis, notifier);
		}
		if (inactivityMaxTimeMillis > 0)	/* inactivity only */ {
			return new InactivityReinitializer(inactivityMaxTimeMillis, notifier);
		}

		return new NoOpRemoteReinitializer(notifier);
	}
}
