/*
 * Format stage for the standard syslog header, holding facility, severity, tag, hostname, event
 * date, process id, message id and structured data. constructOutputStream builds a StdDelegate
 * from this stage inside a MessageOutputStream and keeps that delegate. deprocess forwards to the
 * delegate, so the stream must be built before deprocess is used.
 */
package com.sellalix.deseo.internal.stages.format;

import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.stage.AbstractSolidStage;
import com.sellalix.deseo.stage.StageType;
import com.sellalix.deseo.stage.iobase.MessageOutputStream;
import com.sellalix.deseo.stage.iobase.MessageOutputStreamDelegate;
import com.sellalix.deseo.syslog.SyslogFacility;
import com.sellalix.deseo.syslog.SyslogMessage;
import com.sellalix.deseo.syslog.SyslogSeverity;

import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Std extends AbstractSolidStage<StdParameter> {

    static final String STD_STAGE_NAME = "Std";

    SyslogFacility facility;
    SyslogSeverity severity;
    String tag;
    String hostname;
    long eventdate;
    String processId;
    String messageId;
    String structuredData;

    /**
     * Set by constructOutputStream and null until then.
     */
    private MessageOutputStreamDelegate delegate;


    public Std(Pipeline pipeline) {
        super(pipeline, name(), StageType.FORMAT, StdParameter.class);
    }

    public static String name() { return STD_STAGE_NAME; }


    @Override
    @Nonnull
    public SyslogMessage deprocess(SyslogMessage message) {
        return this.delegate.deprocess(message);
    }

    @Override
    @Nonnull
    protected OutputStream constructOutputStream(@Nullable OutputStream nextOS, @Nullable InputStream nextIS) {
        assert nextOS != null;
        assert nextIS != null;
        this.delegate = new StdDelegate(this, nextOS, nextIS);
        // Each call returns a new stream and replaces the delegate that deprocess uses.
        return new MessageOutputStream(delegate);
    }
}
