/*
 * Chooses and builds the pipeline provider for a syslog URI from the configuration. A positive
 * maxConcurrentClients selects a pooled provider, whose kind comes from the multiple-pipeline
 * policy and, for PER_THREAD, from the link-storage setting. Any other count gives a
 * SinglePipelineProvider. The string overload parses the URI first and then delegates to the
 * SyslogUri overload.
 */
package com.sellalix.deseo.internal.pipeline.provider;

import com.sellalix.deseo.internal.observer.InternalDataNotifier;
import com.sellalix.deseo.internal.pipeline.reinitializer.PipelineReinitializer;
import com.sellalix.deseo.syslog.SyslogConfig;
import com.sellalix.deseo.syslog.SyslogUri;

import javax.annotation.Nonnull;

/**
 * This is an internal class for creating pipeline providers.
 */
public class PipelineProviderFactory {

    public static PipelineProvider create(SyslogUri su,
                                          InternalDataNotifier notifier,
                                          PipelineReinitializer pipelineReinitializer,
                                          SyslogConfig config) {
        // Zero or a negative count both lead to the single-pipeline provider, so the pooled
        // constructors, which assert a count above zero, never receive one. For example, 0 gives
        // SinglePipelineProvider, while 4 gives a pooled provider with pipelines numbered 1 to 4.
        if (config.maxConcurrentClients() > 0) {
            return createMultiplePipelineProvider(notifier, su, pipelineReinitializer, config);
        } else {
            return new SinglePipelineProvider(notifier, su, pipelineReinitializer, config);
        }
    }

    public static PipelineProvider create(String uri,
                                          InternalDataNotifier notifier,
                                          PipelineReinitializer pipelineReinitializer,
                                          SyslogConfig config) {
        // The URI is parsed before anything else, so if parsing throws, no provider or pipeline is
        // created.
        return create(new SyslogUri(uri), notifier, pipelineReinitializer, config);
    }

    @Nonnull
    private static PipelineProvider createMultiplePipelineProvider(InternalDataNotifier notifier,
                                                                   SyslogUri uri,
                                                                   PipelineReinitializer pipelineReinitializer,
                                                                   SyslogConfig config) {
        switch (config.multiplePipelinePolicy()) {
            case FIFO:
                return new FIFOPipelineProvider(notifier, uri, pipelineReinitializer, config);
            case PER_THREAD:
                // With CONCURRENT_HASHMAP, each thread's pipeline link is kept in a map keyed by
                // thread; THREADLOCAL selects the other storage.
                switch (config.perThreadLinkStorage()) {
                    case CONCURRENT_HASHMAP:
                        return new CHMPerThreadPipelineProvider(notifier, uri, pipelineReinitializer, config);
                    case THREADLOCAL:
                        return new THLPerThreadPipelineProvider(notifier, uri, pipelineReinitializer, config);
                    // Any enum constant not handled above fails here rather than returning null.
                    default:
                        throw new AssertionError("Unexpected PER_THREAD storage type");
                }
            default:
                throw new AssertionError("Unexpected multiple pipeline policy");
        }
    }

    /**
     * Private, so the class is used only through its static methods.
     */
    private PipelineProviderFactory() {
    }
}
