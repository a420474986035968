/*
 * Format stage that rewrites header fields inside the incoming message bytes instead of prepending
 * a new header. Its fields hold replacement values plus two switches, bsdFirst and
 * replaceCustomFieldsOnly. constructOutputStream passes the stage to a NoFormatReplaceDelegate
 * wrapped in a WriterMessageOutputStream. Unlike Bsd and Std, it does not override deprocess.
 */
package com.sellalix.deseo.internal.stages.format;

import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.stage.AbstractSolidStage;
import com.sellalix.deseo.stage.StageType;
import com.sellalix.deseo.stage.iobase.WriterMessageOutputStream;
import com.sellalix.deseo.stage.iobase.WriterMessageOutputStreamDelegate;
import com.sellalix.deseo.syslog.SyslogFacility;
import com.sellalix.deseo.syslog.SyslogSeverity;

import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class NoFormatReplace extends AbstractSolidStage<NoFormatReplaceParameter> {

    static final String NO_FORMAT_REPLACE_STAGE_NAME = "NoFormatReplace";

    /**
     * bsdFirst sets which formatter the delegate tries first. When replaceCustomFieldsOnly is set,
     * the delegate passes null instead of the fields below to the pipeline's lookups.
     */
    boolean bsdFirst;
    boolean replaceCustomFieldsOnly;
    SyslogFacility facility;
    SyslogSeverity severity;
    String tag;
    String hostname;
    long eventdate;
    boolean extendedDate;
    String processId;
    String messageId;
    String structuredData;

    private WriterMessageOutputStreamDelegate delegate;


    public NoFormatReplace(Pipeline pipeline) {
        super(pipeline, name(), StageType.FORMAT, NoFormatReplaceParameter.class);
    }

    public static String name() {
        return NO_FORMAT_REPLACE_STAGE_NAME;
    }

    @Override
    @Nonnull
    protected OutputStream constructOutputStream(@Nullable OutputStream nextOS, @Nullable InputStream nextIS) {
        assert nextOS != null;
        assert nextIS != null;
        this.delegate = new NoFormatReplaceDelegate(this, nextOS, nextIS);
        return new WriterMessageOutputStream(this.delegate);
    }
}
