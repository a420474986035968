/*
 * Connects to the pipeline's host and port over an asynchronous socket channel and writes through
 * a direct byte buffer. It runs on an AsynchronousChannelGroup shared by all TcpNcab instances
 * through a reference-counted provider: a stage acquires the group on first construction and
 * releases it in close. The buffer and the group are created once and kept across
 * reinitialisations. Each (re)connection builds a new AsynchronousSocketOutputStream and derives
 * the input stream from it, so the output stream has to exist first.
 */
package com.sellalix.deseo.internal.stages.remote_target_stream;

import com.sellalix.deseo.internal.stages.common.AsynchronousSocketInputStream;
import com.sellalix.deseo.internal.stages.common.AsynchronousSocketOutputStream;
import com.sellalix.deseo.internal.stages.common.NcbDirectByteBuffer;
import com.sellalix.deseo.internal.utils.RefCountedProvider;
import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.pipeline.Target;
import com.sellalix.deseo.stage.AbstractLiquidStage;
import com.sellalix.deseo.stage.StageType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.AsynchronousChannelGroup;
import java.util.concurrent.Executors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This stage creates an asynchronous TCP connection to the target server, using a shared asynchronous channel group,
 * and writes the data passed to it through a direct byte buffer.
 */
public class TcpNcab extends AbstractLiquidStage<TcpNcabParameter> {

    static final String TCPNCAB_STAGE_NAME = "TcpNcab";

    /**
     * Shared by all instances. The factory builds a group backed by a cached thread pool with
     * initial size 0, and AsynchronousChannelGroup::shutdown is passed to the provider as its
     * release action.
     */
    private final static RefCountedProvider<AsynchronousChannelGroup, IOException, IOException> CHANNEL_GROUP_PROVIDER =
            new RefCountedProvider<>(() -> AsynchronousChannelGroup.withCachedThreadPool(Executors.newCachedThreadPool(), 0),
                    AsynchronousChannelGroup::shutdown);

    protected int pipelineBufferSize;
    protected int tcpSendBufferSize;
    protected boolean tcpNoDelay;
    protected int tcpSoTimeout;

    /**
     * Created lazily in constructOutputStream and reused for every later connection of this stage.
     */
    private NcbDirectByteBuffer buffer = null;
    private AsynchronousChannelGroup channelGroup = null;
    private String connectionChain = "";

    public TcpNcab(Pipeline pipeline) {
        super(pipeline, name(), StageType.REMOTE_TARGET_STREAM, TcpNcabParameter.class);
    }

    public static String name() {
        return TCPNCAB_STAGE_NAME;
    }

    @Override
    @Nonnull
    protected OutputStream constructOutputStream(@Nullable OutputStream nextOS, @Nullable InputStream nextIS) throws IOException {
        assert nextOS == null;
        assert pipeline().target() == Target.REMOTE;

        // The null checks keep a repeated construction from allocating a second buffer or
        // acquiring the group twice, which would leave more acquisitions than the single release
        // in close().
        if (buffer == null)
            buffer = new NcbDirectByteBuffer(pipelineBufferSize);

        if (channelGroup == null)
            channelGroup = CHANNEL_GROUP_PROVIDER.acquire();

        return createAsynchronousOutputStream();
    }

    @Override
    @Nonnull
    protected InputStream constructInputStream(@Nullable InputStream next) throws IOException {
        assert next == null;
        assert pipeline().target() == Target.REMOTE;

        return createAsynchronousInputStream();
    }

    @Override
    public void reinitialize(@Nullable OutputStream nextOS, @Nullable InputStream nextIS) throws IOException {

        try {
            closeStreams();
        } catch (IOException ioe) {
            notifyStreamsClosingError(ioe);
        }
        // Suppliers instead of ready streams. createAsynchronousInputStream reads the stage's
        // current outputStream(), so it depends on the new output stream being in place first.
        setStreams(this::createAsynchronousOutputStream, this::createAsynchronousInputStream);
    }

    @Override
    public void close() throws IOException {
        try {
            closeStreams();
        } finally {
            if (channelGroup != null) {
                // The field is cleared before release, so a second close() does not release the
                // shared group again.
                channelGroup = null;
                CHANNEL_GROUP_PROVIDER.release();
            }
        }
    }

    @Override
    @Nonnull
    public String initializationInfo() {
        return connectionChain;
    }

    private AsynchronousSocketInputStream createAsynchronousInputStream() {
        // Derives the input side from the current output stream, which must be the
        // AsynchronousSocketOutputStream built below; tcpSoTimeout is passed on to it.
        return ((AsynchronousSocketOutputStream) outputStream()).createAsynchronousSocketInputStream(tcpSoTimeout);
    }

    private AsynchronousSocketOutputStream createAsynchronousOutputStream() throws IOException {

        // Each call opens a new connection on the shared buffer and group, using the pipeline's
        // host and port as given.
        AsynchronousSocketOutputStream toReturn = new AsynchronousSocketOutputStream(buffer, pipeline().host(), pipeline().port(), tcpNoDelay, tcpSendBufferSize, channelGroup);

        SocketAddress localAddress = toReturn.localAddress();
        SocketAddress remoteAddress = toReturn.remoteAddress();
        // The chain is built only when both ends are IP socket addresses; otherwise it is left
        // empty.
        if (localAddress instanceof InetSocketAddress && remoteAddress instanceof InetSocketAddress)
            connectionChain = TcpUtils.connectionChain((InetSocketAddress) localAddress, (InetSocketAddress) remoteAddress, pipeline);
        else
            connectionChain = "";

        return toReturn;
    }
}
