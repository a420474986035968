package com.sellalix.deseo.stage;

import com.sellalix.deseo.internal.pipeline.observer.PipelineObserver;
import com.sellalix.deseo.syslog.SyslogMessage;

/**
 * A {@code Stage} that also observes its {@code Pipeline}.
 */
public interface SolidStage extends Stage, PipelineObserver {
    /**
     * Does the actual deprocess of a received syslog.
     *
     * @param syslog Received syslog
     *
     * @return Deprocessed syslog
     */
    SyslogMessage deprocess(SyslogMessage syslog);
}
