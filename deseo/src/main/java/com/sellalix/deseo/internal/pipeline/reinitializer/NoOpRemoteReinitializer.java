package com.sellalix.deseo.internal.pipeline.reinitializer;

import com.sellalix.deseo.internal.observer.InternalDataNotifier;
import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.pipeline.Target;

import javax.annotation.Nonnull;

/**
 * A {@link PipelineReinitializer} implementation that never reinitializes on its own.
 *
 * It is used for remote pipelines that contain an elastic buffer stage or when there is
 * not any periodic nor inactivity-based reinitialization.
 *
 */
public class NoOpRemoteReinitializer extends AbstractRemotePipelineReinitializer {

	public NoOpRemoteReinitializer(final InternalDataNotifier notifier) {
		super(notifier);
	}

	@Override
	public void reinitializeIfNecessary(@Nonnull final Pipeline pipeline) {
		assert pipeline.target() == Target.REMOTE;
	}

}
