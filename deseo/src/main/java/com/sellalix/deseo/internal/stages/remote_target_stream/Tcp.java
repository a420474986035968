/*
 * Opens a blocking java.net.Socket to the pipeline's host and port and uses the socket's own
 * output and input streams as the stage's streams. constructOutputStream creates and configures
 * the socket, so it must run before constructInputStream, which reads from it. reinitialize closes
 * the old socket and repeats both calls in that order. The connection description is kept for
 * initializationInfo and cleared when a connection attempt fails.
 */
package com.sellalix.deseo.internal.stages.remote_target_stream;

import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.pipeline.Target;
import com.sellalix.deseo.stage.AbstractLiquidStage;
import com.sellalix.deseo.stage.StageType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This stage creates a TCP connection to the target server and writes the data passed to it directly to the socket.
 */
public class Tcp extends AbstractLiquidStage<TcpParameter> {

    public static final String TCP_STAGE_NAME = "Tcp";

    /**
     * Named after TcpParameter's stage fields. A tcpSendBufferSize of 0 keeps the system default,
     * and a tcpSoTimeout of 0 means reads never time out.
     */
    protected int tcpSendBufferSize;
    protected boolean tcpNoDelay;
    protected int tcpSoTimeout;

    /**
     * The live connection; null before construction and after closeSocket.
     */
    @Nullable
    private Socket socket;
    private String connectionChain = "";

    public Tcp(Pipeline pipeline) {
        super(pipeline, name(), StageType.REMOTE_TARGET_STREAM, TcpParameter.class);
    }

    public static String name() {
        return TCP_STAGE_NAME;
    }

    @Override
    public void reinitialize(@Nullable OutputStream nextOS, @Nullable InputStream nextIS) throws IOException {

        try {
            closeSocket();
        }
        catch (IOException ioe) {
            // A failure while closing the old socket is reported instead of thrown, so a new
            // connection is still attempted.
            notifyStreamsClosingError(ioe);
        }
        // Argument order matters: constructOutputStream opens the socket that constructInputStream
        // asserts is present.
        setStreams(constructOutputStream(nextOS, nextIS), constructInputStream(nextIS));
    }

    @Override
    @Nonnull
    protected OutputStream constructOutputStream(@Nullable OutputStream nextOS, @Nullable InputStream nextIS) throws IOException {
        assert nextOS == null;
        assert pipeline().target() == Target.REMOTE;

        int port = pipeline().port();
        // A port of -1 is replaced by the default syslog TCP port.
        if (port == -1)
            port = TcpUtils.DEFAULT_SYSLOG_TCP_PORT;

        try {
            socket = new Socket(pipeline().host(), port);

            if (tcpSendBufferSize > 0)
                socket.setSendBufferSize(tcpSendBufferSize);
            socket.setTcpNoDelay(tcpNoDelay);
            socket.setSoTimeout(tcpSoTimeout);

            connectionChain = TcpUtils.connectionChain(socket, pipeline);

            return socket.getOutputStream();
        } catch (IOException ioe) {
            connectionChain = "";
            // Failures are rethrown with a message naming the stage, host and port.
            // connectionChain is reset so initializationInfo does not describe an earlier
            // connection. Runtime errors, such as a port the Socket constructor rejects, become
            // IllegalArgumentException.
            throw new IOException(TcpUtils.stageCreationErrorMsg(name(), pipeline().host(), port), ioe);
        } catch (RuntimeException re) {
            connectionChain = "";
            throw new IllegalArgumentException(TcpUtils.stageCreationErrorMsg(name(), pipeline().host(), port), re);
        }
    }

    @Override
    @Nonnull
    protected InputStream constructInputStream(@Nullable InputStream next) throws IOException {
        assert next == null;
        assert socket != null;
        assert pipeline().target() == Target.REMOTE;

        return socket.getInputStream();
    }

    @Override
    public void close() throws IOException {

        closeSocket();
    }

    @Override
    @Nonnull
    public String initializationInfo() {
        return connectionChain;
    }

    private void closeSocket() throws IOException {

        if (socket != null) {
            try {
                socket.close();
            } finally {
                // Cleared in finally, so a failed close still drops the socket and a later close
                // does nothing.
                socket = null;
            }
        }
    }
}
