package com.sellalix.deseo.internal.stages.encapsulation;

import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.stage.AbstractSolidStageWithoutParameters;
import com.sellalix.deseo.stage.StageType;
import com.sellalix.deseo.stage.iobase.WriterMessageOutputStream;
import com.sellalix.deseo.stage.iobase.WriterMessageOutputStreamDelegate;
import com.sellalix.deseo.syslog.SyslogMessage;

import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Non-Transparent-Framing Encapsulation (or solid) Stage implementation.
 * <p>
 *  Encapsulation stages are used immediately before Processor stages (as Processor stage
 *  outputs its messages to this stage OutputStream implementation), and also it has
 *  all the Output stages in its input InputStream, which are received by
 *  {@link #constructOutputStream(java.io.OutputStream, java.io.InputStream)}.
 * <p>
 *  This Stage do not have any parameters.
 */
public class Ntf extends AbstractSolidStageWithoutParameters {

    /**
     * Default Non-Transparent-Framing Stage name.
     * <p>
     *  This Stage name will be used along with its Stage Type in a Pipeline String
     *  definition, and to retrieve this Stage instances using
     *  {@link com.sellalix.deseo.pipeline.Pipeline#stage(String)}.
     */
    static final String NTF_STAGE_NAME = "Ntf";

    /**
     * Delegate instance to implement the <i>deprocess</i> method in this Stage.
     */
    private WriterMessageOutputStreamDelegate delegate;

    /**
     * Constructs a new instance of {@link Ntf} stage without any parameters,
     * for the specified Pipeline that this stage will be part of.
     * @param pipeline Instance of {@link Pipeline} that this instance will be configured for.
     */
    public Ntf(Pipeline pipeline) {
        // Always built under the fixed name "Ntf"; the stage takes no parameters.
        super(pipeline, Ntf.name(), StageType.ENCAPSULATION);
    }

    /**
     * Returns the default name for NTF Encapsulation Stage.
     * @return The name for this stage type.
     */
    public static String name() {
        return NTF_STAGE_NAME;
    }

    @Override
    @Nonnull
    public SyslogMessage deprocess(SyslogMessage message) {
        // Relies on constructOutputStream having run first, since the delegate is only assigned
        // there.
        return this.delegate.deprocess(message);
    }

    @Override
    @Nonnull
    protected OutputStream constructOutputStream(@Nullable OutputStream nextOS, @Nullable InputStream nextIS) {
        // Both streams are required: the delegate writes framed bytes to nextOS and is handed
        // nextIS.
        assert (nextOS != null);
        assert (nextIS != null);
        // A new delegate is created on each construction, replacing any previous one, so deprocess
        // always uses the latest streams.
        this.delegate = new NtfDelegate(nextOS, nextIS);
        // Each message written to this stream gets one LF trailer added by the delegate, unless it
        // already ends in LF.
        return new WriterMessageOutputStream(this.delegate);
    }

}
