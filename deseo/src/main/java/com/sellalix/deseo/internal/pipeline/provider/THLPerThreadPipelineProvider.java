package com.sellalix.deseo.internal.pipeline.provider;

import com.sellalix.deseo.internal.observer.InternalDataNotifier;
import com.sellalix.deseo.internal.pipeline.reinitializer.PipelineReinitializer;
import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.syslog.SyslogConfig;
import com.sellalix.deseo.syslog.SyslogUri;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A per-thread pipeline provider implementation that uses a {@link ThreadLocal}.
 *
 */
public class THLPerThreadPipelineProvider extends AbstractPerThreadPipelineProvider {

	/**
	 * The association between threads and pipelines.
	 */
	private ThreadLocal<PipelineAndLock> pipelinesByThread;

	/**
	 * Constructor.
	 * @param notifier the internal data notifier to be used
	 * @param baseURI the syslog URI
	 * @param reinitializer the reinitializer
	 * @param config the configuration entity
	 */
	THLPerThreadPipelineProvider(final InternalDataNotifier notifier,
								 final SyslogUri baseURI,
								 final PipelineReinitializer reinitializer,
								 final SyslogConfig config) {
		super(notifier, baseURI, reinitializer, config);
		this.pipelinesByThread = new ThreadLocal<>();
	}

	@Override
	protected void unlinkBrokenPipeline(@Nonnull final Pipeline pipeline) {
		// ThreadLocal.remove affects only the calling thread, so this must run on the thread that
		// was using the broken pipeline. Its next lookup then returns null.
		this.pipelinesByThread.remove();
	}

	@Override
	protected void unlinkAllPipelines() {
		// Dropping the whole ThreadLocal discards every thread's entry at once, which remove()
		// could do only for the calling thread. After this, no pipeline may be looked up or
		// linked.
		this.pipelinesByThread = null;	/* visibility guarantees not needed */
	}

	@Nullable
	@Override
	protected PipelineAndLock pllLinkedToCurrentThread() {
		// Null when the current thread has no pipeline linked yet, or when its entry was removed.
		return this.pipelinesByThread.get();
	}

	@Override
	protected void linkPipelineToCurrentThread(@Nonnull final PipelineAndLock pll) {
		this.pipelinesByThread.set(pll);
	}

}
