package com.sellalix.deseo.internal.pipeline.provider;

import com.sellalix.deseo.internal.observer.InternalDataNotifier;
import com.sellalix.deseo.internal.pipeline.PipelineFactory;
import com.sellalix.deseo.internal.pipeline.reinitializer.PipelineReinitializer;
import com.sellalix.deseo.internal.pipeline.threadfactory.ConsumerThreadFactory;
import com.sellalix.deseo.observer.PipelineLifecycleEvent;
import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.pipeline.Target;
import com.sellalix.deseo.syslog.SyslogConfig;
import com.sellalix.deseo.syslog.SyslogSeverity;
import com.sellalix.deseo.syslog.SyslogUri;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * This is an internal abstract class for creating pipeline providers.
 */
abstract public class AbstractPipelineProvider implements PipelineProvider {

    protected static final String COULD_NOT_CLOSE_ALL_PIPELINES           = "Not all the pipelines could be closed.";
    public static final String PROVIDER_IS_CLOSED                        = "The pipeline provider is closed.";
    public static final String NO_MORE_VALID_CONNECTIONS                 = "There are no more valid connections to the configured target.";
    public static final String NO_MORE_VALID_CONNECTIONS_OR_PROVIDER_IS_CLOSED = "There are no more valid connections to the configured target, or the pipeline provider is closed.";

    protected final InternalDataNotifier notifier;
    private final ConsumerThreadFactory consumerThreadFactory;

    /**
     * Once set it stays true, even after the buffering pipeline is closed or replaced.
     */
    private boolean hasCreatedBufferingPipelines = false;

    /**
     * Creates a new pipeline provider.
     *
     * @param notifier          A data notifier which will be used to notify the user of events for this given pipeline provider.
     */
    protected AbstractPipelineProvider(InternalDataNotifier notifier) {
        this.notifier = notifier;
        // One consumer thread factory is shared by every pipeline this provider creates, including
        // recreated ones.
        consumerThreadFactory = new ConsumerThreadFactory();
    }

    /**
     * Returns whether the pipeline provider has created one or more pipelines which may do buffering as part of their
     * transformation stages.
     *
     * @return Whether this pipeline provider has created any pipeline which may do internal buffering for its stages.
     */
    @Override
    public boolean providesBufferingPipelines() {
        return hasCreatedBufferingPipelines;
    }

    /**
     * Creates a pipeline with a sequential ordinal and the specified parameters. It can be safely assumed from
     * calling this method that the pipeline instances created will not immediately be linked to any thread.
     *
     * @param ordinal                  The sequential ordinal number of the newly created pipeline.
     * @param su                       An object containing the parsed URI with details of the stream and its destination.
     * @param pipelineReinitializer    A pipeline reinitializer object to use if the pipeline experiences errors.
     * @param config                   The configuration object with parameters to adjust different aspects of Deseo's behavior.
     * @return The created pipeline.
     */
    protected Pipeline createPipeline(int ordinal,
                                      SyslogUri su,
                                      PipelineReinitializer pipelineReinitializer,
                                      SyslogConfig config) {
        Pipeline pipeline;
        // REMOTE targets use host and port; any other target uses the file.
        if (su.target() == Target.REMOTE) {
            pipeline = PipelineFactory.create(su.stages(), su.parameterValuesByName(), su.host(), su.port(),
                    ordinal, pipelineReinitializer, notifier, consumerThreadFactory, config);
        } else {
            pipeline = PipelineFactory.create(su.stages(), su.parameterValuesByName(), su.file(),
                    ordinal, pipelineReinitializer, notifier, consumerThreadFactory, config);
        }
        assert (pipeline.isNotEmpty());
        // A single buffering pipeline is enough to report the whole provider as buffering.
        if (pipeline.doesBuffering()) {
            hasCreatedBufferingPipelines = true;
        }
        // The version resource is read again for every pipeline created, and the URI appears only
        // in its masked form.
        notifier.notifyObservers(SyslogSeverity.INFO, () -> new PipelineLifecycleEvent(
                String.format("Pipeline created. Deseo version: %s Configuration: %s URI: %s",
                        versionFromResourceFile(), config, su.maskedUri()), pipeline));
        return pipeline;
    }

    /**
     * Returns the first line of the classpath resource. It returns "Unknown" when the resource is
     * absent, unreadable or its first line is empty. An empty resource makes readLine() return
     * null, and the resulting exception is caught, so the version stays "Unknown".
     */
    private static String versionFromResourceFile() {
        String toReturn = "Unknown";
        try (InputStream is = PipelineFactory.class.getClassLoader().getResourceAsStream("deseo-lib.version")) {
            if (is != null) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                    String firstLine = br.readLine();
                    if (!firstLine.isEmpty()) {
                        toReturn = firstLine;
                    }
                }
            }
        } catch (Exception e) {
            // The version stays unknown if the resource can't be read.
        }
        return toReturn;
    }
}
