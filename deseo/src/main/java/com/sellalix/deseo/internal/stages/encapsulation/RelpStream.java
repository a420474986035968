package com.sellalix.deseo.internal.stages.encapsulation;

import com.sellalix.deseo.stage.iobase.MessageOutputStream;

import java.io.IOException;

/**
 * Own {@link com.sellalix.deseo.stage.iobase.MessageOutputStream} for RELP encapsulation,
 * which waits for RELP response in the <i>doMessageEnd()</i> method.
 */
public class RelpStream extends MessageOutputStream {

    /**
     * Text for Relp Timeout errors.
     */
    public static final String RELP_TIMEOUT_ERROR = "Timeout waiting for RELP response.";

    /**
     * RELP delegate implementation.
     */
    private final RelpDelegate delegate;

    /**
     * RELP timeout for responses.
     */
    private final long respTimeout;

    /**
     * Constructs a new instance of {@link RelpStream} with the specified
     * delegate implementation.
     * @param delegate RELP delegate implementation.
     * @param respTimeout Timeout for waiting for responses, in milliseconds.
     */
    public RelpStream(RelpDelegate delegate, long respTimeout) {
        super(delegate);
        this.delegate = delegate;
        this.respTimeout = respTimeout;
    }

    @Override
    public void doMessageBegin() throws IOException {
        // The base begin runs before the syslog header, so the header bytes count as the start of
        // this message.
        super.doMessageBegin();
        this.delegate.doWriteSyslogCommandBegin();
    }

    @Override
    public void doMessageEnd() throws IOException {
        // Blocks up to respTimeout ms for the matching "200" response. A failed or missing reply
        // becomes an IOException, so each message is acknowledged before the next.
        super.doMessageEnd();
        if (!this.delegate.waitLastResponse(this.respTimeout)) {
            throw new IOException(RELP_TIMEOUT_ERROR);
        }
    }

    /**
     * Write the RELP "open" command, and waits for its response.
     * @throws IOException If anything fails.
     */
    protected void writeOpenCommand() throws IOException {
        // Calls super.doMessageBegin rather than this.doMessageBegin, so no syslog header is
        // written before "open". this.doMessageEnd still waits for its response.
        super.doMessageBegin();
        this.delegate.doWriteOpenCommand();
        this.doMessageEnd();
    }

    /**
     * Write the RELP "close" command, and waits for its response.
     * @throws IOException If anything fails.
     */
    protected void writeCloseCommand() throws IOException {
        // Same pattern as writeOpenCommand: the "close" command is written in place of a syslog
        // header, and its response is awaited.
        super.doMessageBegin();
        this.delegate.doWriteCloseCommand();
        this.doMessageEnd();
    }
}
