package com.sellalix.deseo.internal.stages.encapsulation;

import com.sellalix.deseo.internal.utils.ManifestReader;
import com.sellalix.deseo.stage.iobase.MarkableOutputStream;
import com.sellalix.deseo.stage.iobase.MessageOutputStreamDelegate;
import com.sellalix.deseo.syslog.SyslogMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Implementation of the {@link MessageOutputStreamDelegate} abstract class,
 * for RELP encapsulation stages.
 * <p>
 *  The {@link #deprocess(com.sellalix.deseo.syslog.SyslogMessage)} method reads a RELP
 *  frame and returns the relative unwrapped Syslog message.
 */
public class RelpDelegate extends MessageOutputStreamDelegate {

    /**
     * Maximum possible value for RELP txNum.
     */
    protected static final int MAX_TXNUM = 999999999;

    /**
     * The maximum possible digits needed for the RELP version to represent an integer.
     */
    protected static final int MAX_INT_SIZE = 9;

    /**
     * LF trailer as a character, for trailing and command separation.
     */
    protected static final char TRAILER = '\n';

    /**
     * SPACE character for field separation in command and data blocks.
     */
    protected static final char SPACE = ' ';

    /**
     * Charset used to encode/decode data in RELP frames.
     */
    protected static final Charset CHARSET = StandardCharsets.UTF_8;

    /**
     * Data for RELP "open" command block.
     */
    protected static final String OPEN_MSG = "relp_version=0" + TRAILER
            + "relp_software=deseo," + ManifestReader.IMPLEMENTATION_VERSION + ",https://vendor.example" + TRAILER + "commands=syslog";

    /**
     * Data for the full RELP "open" command, as a byte array for faster writing.
     */
    protected static final byte[] OPEN_CMD = (" open " + OPEN_MSG.length() + " " + OPEN_MSG + TRAILER).getBytes(CHARSET);

    /**
     * Data for the RELP "close" command, as a byte array for faster writing.
     */
    protected static final byte[] CLOSE_CMD = " close 3 bye\n".getBytes(CHARSET);

    /**
     * Data type for RELP "syslog" command, to be wrapped after the txNum
     * when writing it, as a byte array for faster writing.
     */
    protected static final byte[] SYSLOG_CMD_TYPE = " syslog ".getBytes(CHARSET);

    /**
     * Buffer size to read data.
     */
    protected static final int BUFFER_SIZE = 8192;

    /**
     * Next stage OutputStream implementation.
     */
    protected final MarkableOutputStream nextOS;

    /**
     * Parser of RELP frames for responses.
     */
    protected final RelpFrameParser parser = new RelpFrameParser();

    /**
     * Parser of RELP frames for deprocessing.
     */
    protected final RelpFrameParser deprocessParser = new RelpFrameParser();

    /**
     * Buffer to read raw data from the Stream.
     */
    protected final byte[] inputBuffer = new byte[BUFFER_SIZE];

    /**
     * Indicates if the written command is a syslog command.
     */
    protected boolean isSyslogCommand = false;

    /**
     * The last txNum that was used to write a RELP command.
     */
    protected int lastTxNum = 0;

    /**
     * Constructs a new instance of {@link RelpDelegate}, using the specified
     * OutputStream implementation.
     * @param nextOS Next stage OutputStream implementation.
     * @param nextIS Next stage InputStream implementation.
     */
    protected RelpDelegate(MarkableOutputStream nextOS, InputStream nextIS) {
        // Kept as a MarkableOutputStream as well, so the mark, skip and reset calls need no cast.
        super(nextOS, nextIS);
        this.nextOS = nextOS;
    }

    public void doWriteOpenCommand() throws IOException {
        // Resetting to 0 makes every "open" go out with txNum 1.
        this.lastTxNum = 0;
        this.isSyslogCommand = false;

        // Frames start with the txNum as ASCII digits; OPEN_CMD supplies the leading space and the
        // rest.
        this.nextOS.write(String.valueOf(this.nextTxNum()).getBytes(CHARSET));
        this.nextOS.write(OPEN_CMD);
    }

    public void doWriteCloseCommand() throws IOException {
        this.isSyslogCommand = false;

        this.nextOS.write(String.valueOf(this.nextTxNum()).getBytes(CHARSET));
        this.nextOS.write(CLOSE_CMD);
    }

    /**
     * Writes "<txNum> syslog " and then leaves 10 bytes for the length and its space, patched
     * later in doMessageEnd.
     */
    public void doWriteSyslogCommandBegin() throws IOException {
        this.isSyslogCommand = true;

        this.nextOS.write(String.valueOf(this.nextTxNum()).getBytes(CHARSET));
        this.nextOS.write(SYSLOG_CMD_TYPE);

        // data length is not known yet, so we mark this position
        // so when we know the total length we can rewind the stream
        this.nextOS.mark();

        // reserve room for the data length
        this.nextOS.skip(MAX_INT_SIZE + 1); // one more for the space after the data length
    }

    @Override
    public void doMessageBegin() throws IOException {
        // nothing
    }

    @Override
    public void doMessageEnd() throws IOException {
        // Only syslog frames reserve room for the length; "open" and "close" carry fixed lengths
        // inside their constant bytes.
        if (!this.isSyslogCommand) {
            // nothing
            return;
        }

        // rewinding at mark
        int rewoundBytes = this.nextOS.reset();

        // data size without the length bytes and the space after it
        int dataLength = rewoundBytes - MAX_INT_SIZE - 1;

        // write the data length and skip it
        byte[] dataLengthBytes = String.format("%0" + MAX_INT_SIZE + "d ", dataLength).getBytes(CHARSET);
        // The length is zero-padded to 9 digits plus a space, so it fills the reserved 10 bytes
        // exactly. For example, a 25-byte message rewinds 35 bytes and gets "000000025 ".
        this.nextOS.write(dataLengthBytes);
        this.nextOS.skip(dataLength);

        // finally write the trailer '\n' at the end of the message
        this.nextOS.write(TRAILER);
    }

    @Override
    public SyslogMessage deprocess(SyslogMessage message) {
        // the message must be a valid RELP frame.
        List<RelpFrame> frames = this.deprocessParser.parse(message.contents(), message.offset(), message.size());
        // The message is expected to hold exactly one complete RELP frame; deprocessParser keeps
        // its own leftovers, apart from the response parser.
        assert(frames.size() == 1);
        RelpFrame frame = frames.get(0);
        // Only syslog frames yield a message; any other command returns null.
        if (frame.command.equals("syslog")) {
            byte[] frameData = frame.data.getBytes(CHARSET);
            return new SyslogMessage(message).withMessage(frameData, 0, frameData.length);
        }
        return null;
    }

    /**
     * Returns the next txNum.
     * @return The next txNum.
     */
    protected int nextTxNum() {
        // txNum cycles through 1..999999999 and is never 0: from 0 it gives 1, and from 999999999
        // it wraps back to 1.
        this.lastTxNum = 1 + this.lastTxNum % MAX_TXNUM;
        return this.lastTxNum;
    }

    /**
     * Waits for the last sent RELP packet response.
     * @param maxTimeoutMillis Maximum number of milliseconds available in order to process it.
     * @return Wether it finished OK, or not.
     * @throws IOException If anything related fails.
     */
    public boolean waitLastResponse(long maxTimeoutMillis) throws IOException {
        // The deadline is checked only between reads, so a read that blocks without a socket
        // timeout is not cut short here.
        long maxTimeMillis = System.currentTimeMillis() + maxTimeoutMillis;
        while (maxTimeMillis > System.currentTimeMillis()) {
            int readBytes;
            try {
                readBytes = this.nextIS().read(this.inputBuffer, 0, BUFFER_SIZE);
            } catch (SocketTimeoutException ste) {
                // the socket did not answer or send data in the meantime, but we continue
                // with the loop until we finish waiting for time out.
                continue;
            }

            if (readBytes == -1) {
                // stream closed
                break;
            }

            for (RelpFrame f : this.parser.parse(this.inputBuffer, 0, readBytes)) {
                // Responses for other txNums are skipped. Only a "rsp" for the last sent txNum
                // whose data starts with "200 " counts as success.
                if (f.command.equals("rsp") && f.txNum == lastTxNum) {
                    // we cannot be here before writing some command, so at least one
                    // txNum was set (that's why "== 0" is not validated outside this loop)
                    return f.data.startsWith("200 ");
                }
            }
        }
        return false;
    }


}
