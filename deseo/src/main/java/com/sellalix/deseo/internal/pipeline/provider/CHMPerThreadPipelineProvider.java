package com.sellalix.deseo.internal.pipeline.provider;

import com.sellalix.deseo.internal.observer.InternalDataNotifier;
import com.sellalix.deseo.internal.pipeline.reinitializer.PipelineReinitializer;
import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.syslog.SyslogConfig;
import com.sellalix.deseo.syslog.SyslogUri;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * This is an internal implementation of a pipeline provider for when there is more than one pipeline in flight in the
 * client and more than one thread interacting with it, and therefore a type of pipeline provider which implements a policy
 * by which pipelines are attached to different threads issuing Deseo sending calls. The links are kept in a
 * concurrent hash map.
 */
public class CHMPerThreadPipelineProvider extends AbstractPerThreadPipelineProvider {

    /**
     * Keyed by Thread object. A link lasts until its pipeline is released as broken or the
     * provider closes, so entries of finished threads stay in the map. A concurrent map is used
     * because links are added by acquiring threads and removed from other threads.
     */
    private final Map<Thread, PipelineAndLock> pipelinesByThread = new ConcurrentHashMap<>();

    /**
     * Creates a pipeline provider which provides a fixed number of pipelines exclusively linked to different threads.
     *
     * @param notifier                 A data notifier which will be used to notify the user of events for this given pipeline provider.
     * @param syslogUri                An object containing the parsed URI with details of a given stream and its destination.
     * @param pipelineReinitializer    A pipeline reinitializer object to use if the pipeline experiences errors.
     * @param config                   The configuration object with parameters to adjust different aspects of Deseo's behavior.
     */
    CHMPerThreadPipelineProvider(InternalDataNotifier notifier,
                                 SyslogUri syslogUri,
                                 PipelineReinitializer pipelineReinitializer,
                                 SyslogConfig config) {
        super(notifier, syslogUri, pipelineReinitializer, config);
    }

    @Override
    protected void unlinkBrokenPipeline(Pipeline pipeline) {
        // Removes every thread linked to that pipeline, matched with Pipeline.equals().
        pipelinesByThread.values().removeIf(p -> p.pipeline.equals(pipeline));
    }

    /**
     * Removes all the links between pipelines and consumer threads.
     */
    @Override
    protected void unlinkAllPipelines() {
        pipelinesByThread.clear();
    }

    @Nullable
    @Override
    protected PipelineAndLock pllLinkedToCurrentThread() {
        return pipelinesByThread.get(Thread.currentThread());
    }

    @Override
    protected void linkPipelineToCurrentThread(PipelineAndLock pll) {
        // Replaces any earlier link of this thread, such as one to a closed pipeline.
        pipelinesByThread.put(Thread.currentThread(), pll);
    }
}
