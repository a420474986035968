package com.sellalix.deseo.internal.stages.format;

import com.sellalix.deseo.internal.stages.format.formatter.StdFormatter;
import com.sellalix.deseo.internal.stages.format.formatter.SyslogFormatter;
import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.stage.iobase.MessageOutputStreamDelegate;
import com.sellalix.deseo.syslog.SyslogMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nonnull;

/**
 * This is the stage implementation that does the actual work of formatting a stream of messages into
 * "Syslog Std" format.
 * <p>
 * <i>Note that this class should not be used directly, but rather through the configuration
 * APIs, as that is where parameters will be validated.</i>
 */
public class StdDelegate extends MessageOutputStreamDelegate {

    private final Std stage;
    private final Pipeline pipeline;
    private final SyslogFormatter formatter;

    /**
     * Builds one formatter per delegate. The stage values become its defaults, and deprocess
     * compares parsed fields against them.
     */
    StdDelegate(Std stage, OutputStream nextOS, InputStream nextIS) {
        super(nextOS, nextIS);
        this.stage = stage;
        this.pipeline = stage.pipeline();
        this.formatter = new StdFormatter(stage.severity, stage.facility, stage.tag, stage.hostname, stage.eventdate,
                                          stage.processId, stage.messageId, stage.structuredData);
    }

    @Override
    public void doMessageBegin() throws IOException {
        // A header is written before each message body. Custom pipeline fields override the stage
        // values one by one; the event date is boxed because the pipeline lookup works on Long.
        if (pipeline.hasCustomSyslogHeaderFields()) {
            // write with the pipeline's custom values, falling back to the stage values
            nextOS.write(formatter
                    .headerWith(pipeline.customSeverityOrValue(stage.severity),
                                pipeline.customFacilityOrValue(stage.facility),
                                pipeline.customTagOrValue(stage.tag),
                                pipeline.customHostNameOrValue(stage.hostname),
                                pipeline.customEventDateOrValue(Long.valueOf(stage.eventdate)).longValue(),
                                pipeline.customProcessIdOrValue(stage.processId),
                                pipeline.customMessageIdOrValue(stage.messageId),
                                pipeline.customStructuredDataOrValue(stage.structuredData)));
        } else {
            // write with given values only
            nextOS.write(formatter.headerWith(stage.severity, stage.facility, stage.tag, stage.hostname,
                                              stage.eventdate, stage.processId, stage.messageId, stage.structuredData));
        }
    }

    /**
     * The format has no trailer, so nothing follows the body.
     */
    @Override
    public void doMessageEnd() {
    }

    @Nonnull
    @Override
    public SyslogMessage deprocess(SyslogMessage message) {
        // The formatter reuses its matcher, so this delegate must not deprocess from several
        // threads at once.
        return formatter.deprocess(message);
    }

}
