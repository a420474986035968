/*
 * Event about a pipeline's lifecycle that keeps the pipeline's name and an optional exception. Its
 * text joins version, severity, client id, syslog id, pipeline name, message and exception
 * description with "|", ending in "null" when no exception was given; without a severity it uses
 * INFO.
 */
package com.sellalix.deseo.observer;

import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.syslog.SyslogSeverity;

import javax.annotation.Nullable;

public class PipelineLifecycleEvent extends AbstractInternalEvent {
  private static final String PIPELINE_LIFECYCLE_EVENT_VERSION = "v1";
  public static final String PIPELINE_LIFECYCLE_EVENT_TAG = "syslog.deseo.events.pipelinelifecycle";

  private final String pipelineName;
  @Nullable private final Exception exception;

  public PipelineLifecycleEvent(String message, Pipeline pipeline, @Nullable Exception exception) {
    super(message);
    pipelineName = pipeline.name();
    this.exception = exception;
  }

  public PipelineLifecycleEvent(String message, Pipeline pipeline) {
    this(message, pipeline, null);
  }

  @Override
  public String formattedMessage() {
    return formattedMessage(SyslogSeverity.INFO);
  }

  @Override
  public String formattedMessage(SyslogSeverity severity) {
    // Before setContext both id fields read "null", as the default context returns that.
    return String.join(
        "|",
        PIPELINE_LIFECYCLE_EVENT_VERSION,
        severity.toString(),
        context.clientId(),
        context.syslogId(),
        pipelineName,
        message,
        fullDescription(exception));
  }

  @Override
  public String tag() {
    return PIPELINE_LIFECYCLE_EVENT_TAG;
  }

  @Nullable
  public Exception exception() {
    return exception;
  }
}
