/*
 * Emits the BSD header at the start of each message and nothing at its end, so the payload follows
 * the header untouched. The formatter is built once from the stage's fields, but the header bytes
 * are rebuilt on every call. When the pipeline has custom header fields, the pipeline's lookups
 * supply the values instead of the stage fields directly. deprocess hands messages back to the
 * same formatter.
 */
package com.sellalix.deseo.internal.stages.format;

import com.sellalix.deseo.internal.stages.format.formatter.BsdFormatter;
import com.sellalix.deseo.internal.stages.format.formatter.SyslogFormatter;
import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.stage.iobase.MessageOutputStreamDelegate;
import com.sellalix.deseo.syslog.SyslogMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nonnull;

public class BsdDelegate extends MessageOutputStreamDelegate {

    private final Bsd stage;
    private final Pipeline pipeline;
    private final SyslogFormatter formatter;

    private static final String EMPTY_STRING = "";


    BsdDelegate(Bsd stage, OutputStream nextOS, InputStream nextIS) {
        super(nextOS, nextIS);
        this.stage = stage;
        this.pipeline = stage.pipeline();
        this.formatter = new BsdFormatter(stage.severity, stage.facility, stage.tag, stage.hostname,
                stage.eventdate, stage.extendedDate);
    }


    @Override
    public void doMessageBegin() throws IOException {
        // In this branch each header field goes through the pipeline's matching customXOrValue
        // call, with the stage's own value passed in. In both branches the last three header
        // arguments are empty strings.
        if(this.pipeline.hasCustomSyslogHeaderFields()) {
            this.nextOS.write(this.formatter.headerWith(this.pipeline.customSeverityOrValue(this.stage.severity),
                    this.pipeline.customFacilityOrValue(this.stage.facility),
                    this.pipeline.customTagOrValue(this.stage.tag),
                    this.pipeline.customHostNameOrValue(this.stage.hostname),
                    this.pipeline.customEventDateOrValue(this.stage.eventdate), "", "", ""));
        } else {
            this.nextOS.write(this.formatter.headerWith(stage.severity, stage.facility, this.stage.tag,
                    this.stage.hostname, this.stage.eventdate, "", "", ""));
        }
    }

    @Override
    public void doMessageEnd() throws IOException {}

    @Override
    @Nonnull
    public SyslogMessage deprocess(SyslogMessage message) {
        return this.formatter.deprocess(message);
    }
}
