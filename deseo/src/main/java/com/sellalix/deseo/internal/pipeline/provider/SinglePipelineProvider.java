package com.sellalix.deseo.internal.pipeline.provider;

import com.sellalix.deseo.exception.CouldNotCloseException;
import com.sellalix.deseo.internal.observer.InternalDataNotifier;
import com.sellalix.deseo.internal.pipeline.PipelineFactory;
import com.sellalix.deseo.internal.pipeline.reinitializer.PipelineReinitializer;
import com.sellalix.deseo.observer.PipelineLifecycleEvent;
import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.pipeline.PipelineConsumptionPolicy;
import com.sellalix.deseo.syslog.SyslogConfig;
import com.sellalix.deseo.syslog.SyslogSeverity;
import com.sellalix.deseo.syslog.SyslogUri;

import javax.annotation.Nonnull;

/**
 * It manages a single pipeline that is shared by every caller.
 *
 */
public class SinglePipelineProvider extends AbstractPipelineProvider {

	/**
	 * The pipeline that is managed. It is never {@code null}.
	 */
	protected Pipeline pipeline;	/* never null */

	/**
	 * {@code true} if the pipeline provider has been already closed.
	 */
	private boolean closed = false;	/* no visibility guarantees, but it does not matter */

	/**
	 * The reinitializer used to create the managed pipeline.
	 */
	private final PipelineReinitializer pipelineReinitializer;

	/**
	 * The syslog URI used to create the managed pipeline.
	 */
	private final SyslogUri uri;

	/**
	 * The configuration entity.
	 */
	private final SyslogConfig config;

	/**
	 * Constructor.
	 * @param notifier the internal data notifier to be used
	 * @param uri the syslog URI
	 * @param pipelineReinitializer the reinitializer
	 * @param config the configuration entity
	 */
	public SinglePipelineProvider(final InternalDataNotifier notifier,
								  final SyslogUri uri,
								  final PipelineReinitializer pipelineReinitializer,
								  final SyslogConfig config) {
		super(notifier);
		this.pipelineReinitializer = pipelineReinitializer;
		this.uri = uri;
		this.config = config;
		// The pipeline is created eagerly so the field is never null; every method below reads it
		// without a null check.
		this.pipeline = createPipeline(1, uri, pipelineReinitializer, config);
	}

	/**
	 * It always returns the same pipeline.
	 * @return the pipeline that is managed
	 * @throws IllegalStateException if the pipeline provider has been closed or the pipeline is no longer valid
	 */
	@Nonnull
	@Override
	public Pipeline acquirePipeline() throws InterruptedException {
		// Thread.interrupted() clears the interrupt flag, so the interruption is reported only
		// through the thrown exception.
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}

		if (this.closed) {
			throw new IllegalStateException("The pipeline provider is closed.");
		}

		// An invalid pipeline is what releaseBrokenPipeline leaves in place when the policy does
		// not recreate, so callers get an exception instead of a dead pipeline.
		if (!this.pipeline.isValid()) {
			throw new IllegalStateException("There are no more " + "valid connections to the configured target.");
		}

		return this.pipeline;
	}

	@Override
	public Pipeline acquirePipelineToBeFlushed() throws InterruptedException {
		return acquirePipeline();	/* the same shared pipeline is flushed */
	}

	@Override
	public void releasePipeline(@Nonnull final Pipeline pl) throws InterruptedException {
		// The use time is recorded before the interrupt check, so it is updated even when the call
		// then throws.
		pl.updateLastTimeUsed();
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
	}

	@Override
	public void releasePipelineAfterNoUse(@Nonnull final Pipeline pipeline) throws InterruptedException {
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
	}

	@Override
	public void releaseBrokenPipeline(@Nonnull final Pipeline pl) throws CouldNotCloseException {
		// Only the shared pipeline can be broken here, since acquirePipeline never hands out any
		// other one.
		assert this.pipeline == pl;
		pl.closeWhenBroken();

		// Under CONSUME_JUST_ONE_AND_RECREATE a fresh pipeline replaces the broken one. Under any
		// other policy an invalid placeholder keeps the field non-null and makes acquirePipeline
		// and isExhaustedOrClosed report exhaustion.
		if (this.config.pipelineConsumptionPolicy() == PipelineConsumptionPolicy.CONSUME_JUST_ONE_AND_RECREATE) {
			final Pipeline newPipeline = createPipeline(1, this.uri, this.pipelineReinitializer, this.config);
			this.notifier.notifyObservers(SyslogSeverity.INFO, () -> new PipelineLifecycleEvent("A broken " +
																										"pipeline was recreated", newPipeline));
			this.pipeline = newPipeline;	/* visibility guarantees not needed */
		} else {
			this.pipeline = PipelineFactory.createInvalid();
		}
	}

	@Override
	public boolean isExhaustedOrClosed() {
		return this.closed || !this.pipeline.isValid();
	}

	@Override
	public void close() throws CouldNotCloseException {
		// A second call does not close the pipeline again. If the pipeline's close throws, closed
		// stays false.
		if (!this.closed) {
			this.pipeline.close();
		}
		this.closed = true;
	}

}
