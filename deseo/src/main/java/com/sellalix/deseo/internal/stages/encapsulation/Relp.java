package com.sellalix.deseo.internal.stages.encapsulation;

import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.stage.AbstractSolidStage;
import com.sellalix.deseo.stage.StageType;
import com.sellalix.deseo.stage.iobase.MarkableOutputStream;
import com.sellalix.deseo.syslog.SyslogMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * RELP Encapsulation (or solid) Stage implementation.
 * <p>
 *  Encapsulation stages are used immediately before Processor stages (as Processor stage
 *  outputs its messages to this stage OutputStream implementation), and also it has
 *  all the Output stages in its input InputStream, which are received by
 *  {@link #constructOutputStream(java.io.OutputStream, java.io.InputStream)}.
 * <p>
 *  This Stage has the {@link RelpParameter} as its parameters.
 */
public class Relp extends AbstractSolidStage<RelpParameter> {

    /**
     * Default RELP Stage name.
     * <p>
     *  This Stage name will be used along with its Stage Type in a Pipeline String
     *  definition, and to retrieve this Stage instances using
     *  {@link com.sellalix.deseo.pipeline.Pipeline#stage(String)}.
     */
    static final String RELP_STAGE_NAME = "Relp";

    /**
     * Delegate instance to implement the <i>deprocess</i> method in this Stage.
     */
    private RelpDelegate delegate;

    /**
     * Stream instance to wrap the delegate.
     */
    private RelpStream stream;

    /**
     * RELP Timeout for messages, in milliseconds.
     */
    protected long relpTimeout;

    /**
     * Constructs a new instance of {@link Relp} stage,
     * for the specified Pipeline that this stage will be part of.
     * @param pipeline Instance of {@link Pipeline} that this instance will be configured for.
     */
    public Relp(Pipeline pipeline) {
        // Parameters come from RelpParameter; relpTimeout is filled from the "relptimeout"
        // parameter (default 10000 ms).
        super(pipeline, Relp.name(), StageType.ENCAPSULATION, RelpParameter.class);
    }

    /**
     * Returns the default name for Relp Stage.
     * @return The name for this stage type.
     */
    public static String name() {
        return RELP_STAGE_NAME;
    }

    @Override
    public void initialize(@Nullable OutputStream nextOS, @Nullable InputStream nextIS) throws IOException {
        // The stream used by writeOpenCommand is only assigned in constructOutputStream, so the
        // open handshake must come after super.initialize.
        super.initialize(nextOS, nextIS);
        // Sends "open" and blocks until its response arrives or the timeout expires; a failed
        // handshake throws an IOException out of initialize.
        this.stream.writeOpenCommand();
    }

    @Override
    @Nonnull
    public SyslogMessage deprocess(SyslogMessage message) {
        return this.delegate.deprocess(message);
    }

    @Override
    public void onPipelineReinitialization() throws IOException {
        // Repeats the open handshake, which also resets the txNum sequence so "open" is sent again
        // with txNum 1.
        this.stream.writeOpenCommand();
    }

    @Override
    public void close() throws IOException {
        // The nested finally blocks make sure super.close runs even if writing "close" fails, and
        // the fields are cleared in every case.
        try {
            if (this.stream != null) {
                this.stream.writeCloseCommand();
            }
        } finally {
            try {
                super.close();
            } finally {
                this.delegate = null;
                this.stream = null;
            }
        }
    }

    /**
     * No "close" command is sent here, unlike close.
     */
    @Override
    public void closeWhenBroken() throws IOException {
        // nothing to do
    }

    @Override
    @Nonnull
    protected OutputStream constructOutputStream(@Nullable OutputStream nextOS, @Nullable InputStream nextIS) {
        assert (nextOS != null);
        assert (nextIS != null);
        // The length patching in RelpDelegate needs mark, skip and reset, so the next stream must
        // be a MarkableOutputStream.
        assert (nextOS instanceof MarkableOutputStream);

        this.delegate = new RelpDelegate((MarkableOutputStream) nextOS, nextIS);
        // The response timeout is taken at construction time; a later change to relpTimeout
        // affects only streams built afterwards.
        this.stream = new RelpStream(this.delegate, relpTimeout);
        return this.stream;
    }
}
