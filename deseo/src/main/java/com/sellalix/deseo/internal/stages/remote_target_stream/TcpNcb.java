/*
 * Connects to the pipeline's host and port with a blocking SocketChannel. Every write goes through
 * a reused direct byte buffer via an inner OutputStream, and reads come from the channel's socket
 * input stream. constructOutputStream opens the channel, so it must run before
 * constructInputStream, which asserts the channel exists. reinitialize clears the buffer, closes
 * the old channel and rebuilds both streams in that order. The buffer is allocated once per stage,
 * while the channel is replaced on each reconnection.
 */
package com.sellalix.deseo.internal.stages.remote_target_stream;

import com.sellalix.deseo.internal.stages.common.NcbDirectByteBuffer;
import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.pipeline.Target;
import com.sellalix.deseo.stage.AbstractLiquidStage;
import com.sellalix.deseo.stage.StageType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.SocketChannel;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This stage opens a TCP socket channel to the target server and writes the data passed to it through a direct
 * byte buffer.
 */
public class TcpNcb extends AbstractLiquidStage<TcpNcbParameter>{

    static final String TCPNCB_STAGE_NAME = "TcpNcb";

    protected int pipelineBufferSize;
    protected int tcpSendBufferSize;
    protected boolean tcpNoDelay;
    protected int tcpSoTimeout;

    private NcbDirectByteBuffer buffer = null;
    /**
     * Protected so subclasses can reach the live channel. TcpNcbOutputStream reads this field on
     * each write, so it always uses the current channel.
     */
    protected SocketChannel channel = null;
    private String connectionChain = "";

    public TcpNcb(Pipeline pipeline) {
        super(pipeline, name(), StageType.REMOTE_TARGET_STREAM, TcpNcbParameter.class);
    }

    public static String name() {
        return TCPNCB_STAGE_NAME;
    }

    @Override
    @Nonnull
    protected OutputStream constructOutputStream(@Nullable OutputStream nextOS, @Nullable InputStream nextIS) throws IOException {
        assert nextOS == null;
        assert pipeline().target() == Target.REMOTE;

        if (buffer == null)
            buffer = new NcbDirectByteBuffer(pipelineBufferSize);
        channel = createSocketChannel();

        connectionChain = TcpUtils.connectionChain(channel.socket(), pipeline);

        return new TcpNcbOutputStream();
    }

    @Override
    @Nonnull
    protected InputStream constructInputStream(@Nullable InputStream next) throws IOException {
        assert next == null;
        assert channel != null;
        assert pipeline().target() == Target.REMOTE;


        return channel.socket().getInputStream();
    }

    @Override
    public void reinitialize(@Nullable OutputStream nextOS, @Nullable InputStream nextIS) throws IOException {

        buffer.clear();

        try {
            closeChannel();
        } catch (IOException ioe) {
            // Close failures are reported, not thrown, so reconnection still proceeds.
            notifyStreamsClosingError(ioe);
        }

        setStreams(constructOutputStream(nextOS, nextIS), constructInputStream(nextIS));
    }

    /**
     * SocketChannel.open(address) opens and connects in one step, so the channel returned here is
     * blocking and connected. A port of -1 falls back to the default syslog TCP port. Runtime
     * errors, such as an out-of-range port or an unresolved host, become IllegalArgumentException.
     * The send buffer size is set only when positive. The SO timeout is set on the socket adaptor,
     * whose input stream is what constructInputStream returns.
     */
    protected SocketChannel createSocketChannel() throws IOException {

       final String host = pipeline().host();
       int port = pipeline().port();
       if (port == -1)
           port = TcpUtils.DEFAULT_SYSLOG_TCP_PORT;

       SocketChannel socketChannel;
       try {
           socketChannel = SocketChannel.open(new InetSocketAddress(host, port));
       }
       catch (IOException ioe) {
           throw new IOException(TcpUtils.stageCreationErrorMsg(name(), host, port), ioe);
       }
       catch (RuntimeException re) {
           throw new IllegalArgumentException(TcpUtils.stageCreationErrorMsg(name(), host, port), re);
       }

       socketChannel.setOption(StandardSocketOptions.TCP_NODELAY, tcpNoDelay);
       if (tcpSendBufferSize > 0)
           socketChannel.setOption(StandardSocketOptions.SO_SNDBUF, tcpSendBufferSize);
       socketChannel.socket().setSoTimeout(tcpSoTimeout);

       return socketChannel;
   }

    @Override
    public void close() throws IOException {
        closeChannel();
    }

    @Override
    @Nonnull
    public String initializationInfo() {
        return connectionChain;
    }

    /**
     * Adapts OutputStream to the buffer's putAndWrite, which receives the current channel on every
     * call.
     */
    private class TcpNcbOutputStream extends OutputStream {

        private final byte[] oneByte = new byte[1];

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            buffer.putAndWrite(channel, b, off, len);
        }

        @Override
        public void write(int b) throws IOException {

            // Keeps only the low 8 bits, as OutputStream.write(int) requires, and reuses one array
            // instead of allocating per byte.
            oneByte[0] = (byte) (b & 0xFF);
            write(oneByte, 0, 1);
        }
    }

    private void closeChannel()  throws IOException {

        if (channel != null) {
            try {
                channel.close();
            }
            finally {
                // Nulled even if close fails, so repeated close() calls do nothing.
                channel = null;
            }
        }
    }
}
