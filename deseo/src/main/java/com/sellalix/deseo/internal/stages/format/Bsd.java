/*
 * Format stage that writes a BSD-style syslog header before each message. Its fields hold the
 * configured facility, severity, tag, hostname, event date and extended-date flag.
 * constructOutputStream hands them to a BsdDelegate inside a MessageOutputStream, and deprocess
 * forwards to that delegate, so the stream has to be built first.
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

public class Bsd extends AbstractSolidStage<BsdParameter> {

    static final String BSD_STAGE_NAME = "Bsd";

    SyslogFacility facility;
    SyslogSeverity severity;
    String tag;
    String hostname;
    /**
     * Defaults to -1 from FormatDefaults. It is passed unchanged to BsdFormatter and to the
     * pipeline's event date lookup.
     */
    long eventdate;
    boolean extendedDate;

    private MessageOutputStreamDelegate delegate;

    public Bsd(Pipeline pipeline) {
        super(pipeline, name(), StageType.FORMAT, BsdParameter.class);
    }

    public static String name() { return BSD_STAGE_NAME; }


    @Override
    @Nonnull
    protected OutputStream constructOutputStream(@Nullable OutputStream nextOS, @Nullable InputStream nextIS) {
        assert nextOS != null;
        assert nextIS != null;
        this.delegate = new BsdDelegate(this, nextOS, nextIS);
        return new MessageOutputStream(this.delegate);
    }

    @Override
    @Nonnull
    public SyslogMessage deprocess(SyslogMessage message) {
        return this.delegate.deprocess(message);
    }
}
