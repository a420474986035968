package com.sellalix.deseo.internal.stages.encryption;

import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.stage.AbstractLiquidStage;
import com.sellalix.deseo.stage.StageType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;

/**
 * Stage for configuring an outbound TLS connection.
 */
public class Tls extends AbstractLiquidStage<TlsParameter> {

    public static final String TLS_STAGE_NAME = "Tls";
    public static final String TLS_DEFAULT_PROTOCOL = "TLSv1.3";
    

    /**
     * TLS protocol name.
     * <p>
     * Compulsory, defaults to "TLSv1.3".
     */
    protected String protocol;

    /**
     * Comma-separated list with all protocols allowed for the stage.
     * <p>
     * When non empty, {@link #protocol} must be included in this list (and this is validated as a general-purpose
     * validation). Notice this can be empty, in which case any protocol is allowed (i.e. those enabled by default in
     * the JVM). An example value could be: "TLSv1.2, TLSv1.3".
     * <p>
     * Optional, the empty string by default.
     */
    protected String allowedProtocols;

    /**
     * KeyStore file with the private key to exhibit, and (if {@link #trustKeyStoreCAs} is set) the CAs to trust.
     */
    protected String keyStore;

    /**
     * Passphrase for {@link #keyStore}.
     */
    protected String passphrase;

    /**
     * Flag for trusting the CAs in {@link #keyStore}.
     * <p>
     * If it is Set to false (the default), then server certificates trust yielded by the used JRE is used (i.e.
     * {@code cacerts} file).
     * <p>
     * Optional, false by default.
     */
    protected boolean trustKeyStoreCAs;

    // transient fields

    protected SSLEngine engine;

    /**
     * Byte array with zero length to force wrapping or unwrapping during the handshaking process.
     */
    protected byte[] zeroBytes = new byte[0];


    public Tls(Pipeline pipeline) {
        super(pipeline, name(), StageType.ENCRYPTION, TlsParameter.class);
    }


    public static String name() {
        return TLS_STAGE_NAME;
    }


    /**
     * {@inheritDoc}
     * <p>
     * An additional step is performed after the call to super method. In this step, the handshaking is performed by
     * calling {@link SSLEngine#beginHandshake()}.
     */
    @Override
    public void initialize(@Nullable OutputStream nextOS, @Nullable InputStream nextIS) throws IOException {
        super.initialize(nextOS, nextIS);
        engine.beginHandshake();
        doHandshake();
    }


    /**
     * {@inheritDoc}
     * <p>
     * An additional step is performed after the call to super method. In this step, the handshaking is performed by
     * calling {@link SSLEngine#beginHandshake()}.
     * <p>
     * Notice previous {@link #engine} field is overriden to perform another handshake.
     */
    @Override
    public void reinitialize(@Nullable OutputStream nextOS, @Nullable InputStream nextIS) throws IOException {
        super.reinitialize(nextOS, nextIS);
        engine.beginHandshake();
        doHandshake();
    }


    @Override
    @Nonnull
    protected OutputStream constructOutputStream(OutputStream nextOS, InputStream nextIS) throws IOException {
        assert nextOS != null;
        assert nextIS != null;
        engine = createEngine();
        return new TlsOutputStream(engine, nextOS);
    }


    @Override
    @Nonnull
    protected InputStream constructInputStream(InputStream nextIS) {
        assert nextIS != null;
        assert engine != null;
        return new TlsInputStream(engine, nextIS);
    }


    /**
     * {@inheritDoc}
     * <p>
     * Before calling super method implementation, the #engine is closed unless set to null already.
     */
    @Override
    public void close() throws IOException {
        try {
            if (engine != null) {
                doCloseEngine();
            }
        }
        finally {
            try {
                super.close();
            }
            finally {
                engine = null;
            }
        }
    }


    /**
     * Creates an engine using the internal field for {@link TlsUtils#createSSLContext(String, String, String, boolean)}. Notice the engine is configured in client mode.
     *
     * @return created engine.
     *
     * @throws IOException in case of any reported error. To get details, you can review the cause.
     */
    protected SSLEngine createEngine() throws IOException {
        try {
            SSLContext sslCtx = TlsUtils.createSSLContext(protocol, keyStore, passphrase, trustKeyStoreCAs);
            SSLEngine sslEngine = sslCtx.createSSLEngine();
            sslEngine.setUseClientMode(true);
            String[] protocolsToEnable = TlsUtils.protocols(allowedProtocols);
            if (protocolsToEnable.length > 0) {
                sslEngine.setEnabledProtocols(protocolsToEnable);
            }
            return sslEngine;
        }
        catch (Exception e) {
            throw new IOException("Failed to create TLS engine", e);
        }
    }


    /**
     * Closes the engine performing an unwrap in order to validate the close_notify from peer.
     *
     * @throws IOException if the engine (unwrapping) is in a bad state.
     */
    protected void doCloseEngine() throws IOException {
        // closing outbound must be always done
        // zeroBytes trick is used to force an unwrap call
        engine.closeOutbound();
        if (!engine.isOutboundDone()) {
            doHandshake();
        }

        // closing inbound must only be done when init was done
        InputStream is = inputStream();
        while (!engine.isInboundDone() && is.read(zeroBytes) != -1)
            ;
        engine.closeInbound();

        // asserts just to be sure in case of early-ending loop
        assert engine.isOutboundDone();
        assert engine.isInboundDone();
    }


    /**
     * Performs the handshaking in client mode.
     * <p>
     * Notice it must we called after the TLSengine has started the handshaking.
     *
     * @throws IOException if engine reports as needing unwrapping, but the next stream has ended instead.
     */
    protected void doHandshake() throws IOException {
        OutputStream os = outputStream();
        InputStream is = inputStream();
        os.write(zeroBytes);

        // initiate handshake
        SSLEngineResult.HandshakeStatus status;
        while ((status = engine.getHandshakeStatus()) != SSLEngineResult.HandshakeStatus.FINISHED && status != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
            switch (status) {
                case NEED_TASK: // run task and continue (if any available)
                    Runnable task;
                    while ((task = engine.getDelegatedTask()) != null) {
                        task.run();
                    }
                    break;
                case NEED_WRAP: // get some initial application data, which is always zero-length
                    os.write(zeroBytes);
                    break;
                case NEED_UNWRAP:
                    int readBytes = is.read(zeroBytes);
                    if (readBytes == -1) {
                        throw new IOException("Next stream ended during the TLS handshake");
                    }
                    assert readBytes == 0 : "No application data should have been unwrapped during the TLS handshake";
                    break;
                default: // must never happen
                    throw new IllegalStateException("Invalid SSLEngine status during handshake: " + status);
            }
        }
        assert engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING;
    }

}
