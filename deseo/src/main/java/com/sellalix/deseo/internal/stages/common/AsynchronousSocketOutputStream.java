package com.sellalix.deseo.internal.stages.common;

import com.sellalix.deseo.internal.stages.remote_target_stream.TcpUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.AsynchronousChannelGroup;
import java.nio.channels.AsynchronousSocketChannel;

import javax.annotation.Nonnull;

/**
 * {@link OutputStream} based on {@link AsynchronousSocketChannel}.
 */
public class AsynchronousSocketOutputStream extends AbstractAsynchronousOutputStream {

    /** Channel. */
    private final AsynchronousSocketChannel channel;

    /**
     * Connects synchronously, so the stream is ready to write once the constructor returns. If the
     * connection fails, an IOException is thrown and the channel is closed.
     */
    public AsynchronousSocketOutputStream(final NcbDirectByteBuffer buffer, final String host, int port, final boolean tcpNoDelay, final int tcpSendBufferSize, final AsynchronousChannelGroup channelGroup) throws IOException {
        super(buffer);

        // Create channel
        channel = createAsynchronousChannel(host, port, tcpNoDelay, tcpSendBufferSize, channelGroup);
    }

    public SocketAddress localAddress() throws IOException {
        return channel.getLocalAddress();
    }

    public SocketAddress remoteAddress() throws IOException {
        return channel.getRemoteAddress();
    }

    @Override
    protected void doWrite(final NcbDirectByteBuffer buffer, final Handler completionHandler, final byte[] b, final int off, final int len) {
        buffer.putAndWrite(channel, completionHandler, b, off, len);
    }

    @Override
    protected void doWriteRemaining(final NcbDirectByteBuffer buffer, final Handler completionHandler) {
        buffer.writeRemaining(channel, completionHandler);
    }

    @Override
    protected void doClose() throws IOException {
        // Close channel
        channel.close();
    }

    /**
     * The returned stream reads from the same connected channel that this stream writes to.
     */
    public AsynchronousSocketInputStream createAsynchronousSocketInputStream(final long tcpSoTimeout) {
        return new AsynchronousSocketInputStream(tcpSoTimeout, channel);
    }

    /**
     * Creates the channel for this outputStream.
     *
     * @param host
     *            Host to connect.
     * @param port
     *            Port to connect. -1 indicates usage of the default port 6514.
     * @param tcpSendBufferSize
     *            TCP client buffer size. -1 indicates usage of default configuration.
     * @param tcpNoDelay
     *            Indicates whether to switch on TCP_NODELAY, turning off Nagle's algorithm and allowing the transmission of
     *            small packages.
     * @param channelGroup
     *            Channel group to use
     * @return The created {@link AsynchronousSocketChannel}.
     * @throws IOException
     */
    @Nonnull
    private AsynchronousSocketChannel createAsynchronousChannel(final String host, int port, final boolean tcpNoDelay, final int tcpSendBufferSize, final AsynchronousChannelGroup channelGroup) throws IOException {
        // Determine port
        if (port == -1) {
            // Only -1 is replaced. Every other port value is used as given.
            port = TcpUtils.DEFAULT_SYSLOG_TCP_PORT;
        }

        // Declared outside the try so the catch can close a channel that was opened before a later
        // step failed.
        AsynchronousSocketChannel toReturn = null;
        try {
            // Create channel
            toReturn = java.nio.channels.AsynchronousSocketChannel.open(channelGroup);

            // Connect channel
            toReturn.connect(new InetSocketAddress(host, port)).get();

            // Options are set after the connect has completed. TCP_NODELAY is always set, either
            // on or off, as requested.
            toReturn.setOption(StandardSocketOptions.TCP_NODELAY, tcpNoDelay);

            // TCP buffer size
            if (tcpSendBufferSize > 0) {
                // Only positive sizes are applied. A size of 0 or -1 keeps the system default send
                // buffer.
                toReturn.setOption(StandardSocketOptions.SO_SNDBUF, tcpSendBufferSize);
            }

            return toReturn;
        } catch (final Exception e) {
            if (toReturn != null) {
                toReturn.close();
            }
            // get() can throw InterruptedException. The interrupt flag is restored before the
            // exception is wrapped, so callers can still see it.
            if (e instanceof InterruptedException) {
                // Restore the interrupted status
                Thread.currentThread().interrupt();
            }
            // Every failure, whether from open, connect or setOption, reaches the caller as this
            // IOException, with the cause attached.
            throw new IOException("Unable to create AsynchronousSocketChannel", e);
        }
    }
}
