package com.sellalix.deseo.internal.stages.encapsulation;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parsers RELP frames, optimized for the lowest possible allocation of objects.
 * <p>
 *  This class is high optimized in order to be used mainly in Pipelines and high
 *  reused part of them. As a consequence, many things were done in order to
 *  prevent new allocations during the parsing of each message.
 *  <p>
 *  To support large messages, this class also tries to optimize its internal
 *  buffer growing when needed.
 * <p>
 *  This class is <b>NOT</b> thread-safe.
 */
public class RelpFrameParser {

    /**
     * The maximum possible digits needed for the RELP version to represent an integer.
     */
    protected static final int MAX_INT_SIZE = 9;

    /**
     * Maximum number of characters allowed for the command name.
     */
    protected static final int MAX_COMMAND_SIZE = 32;

    /**
     * Maximum size of the header for a RELP command.
     */
    protected static final int MAX_HEADER_SIZE = 2 * MAX_INT_SIZE + MAX_COMMAND_SIZE + 3;

    /**
     * Maximum size to be parsed as a data frame length while parsing.
     */
    protected static final int MAX_DATA_SIZE = 128 * 1024;

    /**
     * Regex pattern to parse the RELP header.
     */
    protected static final Pattern RELP_HEADER_REGEX =
            Pattern.compile("^(\\d{1," + MAX_INT_SIZE + "}) ([a-zA-Z-_]{1," + MAX_COMMAND_SIZE + "}) (\\d{1," + MAX_INT_SIZE + "})( |(?=\n))");

    /**
     * Capacity multiplier each time the buffer have to be resized.
     */
    protected static final float BUFFER_CAPACITY_MULTIPLIER = 1.5f;

    /**
     * Empty ByteBuffer instance.
     */
    protected static final ByteBuffer EMPTY_BUFFER = ByteBuffer.allocate(0);

    /**
     * Character buffer for data and decoding operations.
     */
    protected CharBuffer pending;

    /**
     * Charset used for parsing.
     */
    protected final Charset charset;

    /**
     * Character-set decoder used for parsing.
     */
    protected final CharsetDecoder decoder;

    /**
     * Bytes of an incomplete trailing character, kept for the next call to parse.
     */
    private byte[] leftoverBytes = new byte[0];

    /**
     * Constructs a new instance of {@link RelpFrameParser}.
     * @param initialBufferLength Initial lenght for the internal buffer for parsing.
     * @param charset Character-set to be used for parsing.
     *                Usually {@link java.nio.charset.StandardCharsets#UTF_8} by default.
     */
    public RelpFrameParser(int initialBufferLength, Charset charset) {
        // CharBuffer.allocate gives a heap buffer with array offset 0, which parseFrames needs
        // when it indexes src.array() by position.
        this.pending = CharBuffer.allocate(initialBufferLength);
        this.charset = charset;
        this.decoder = charset.newDecoder();
    }

    /**
     * Constructs a new instance of {@link RelpFrameParser}.
     * <p>
     *  This constructors allocates 1024 characters as initial capacity for the internal buffer,
     *  but it will increase its capacity whenever it have to.
     */
    public RelpFrameParser() {
        this(1024, StandardCharsets.UTF_8);
    }

    /**
     * Parses the RELP Frames bytes into Frames.
     * @param bytes    byte array to parse data from.
     * @param off      start position.
     * @param len      length of data to parse.
     * @return Generated List of Frames with the parsed data. Could be empty if
     *         no Frames were parsed.
     */
    public List<RelpFrame> parse(byte[] bytes, int off, int len) {
        // Wraps the caller's array without copying, so the parser keeps no reference to bytes past
        // this call; decoded characters and bytes of an incomplete trailing character carry over.
        ByteBuffer buffer = ByteBuffer.wrap(bytes, off, len);
        if (this.leftoverBytes.length > 0) {
            buffer = ByteBuffer.allocate(this.leftoverBytes.length + len).put(this.leftoverBytes).put(buffer);
            buffer.flip();
        }
        List<RelpFrame> frames = new ArrayList<>();
        CoderResult cr;
        do {
            // decode all possible characters (pending buffer has more space to write
            // generated characters)
            cr = this.decoder.decode(buffer, pending, false);

            // parse complete Frames and keep leftovers data
            this.parseFrames(this.pending, frames);
        } while (this.retryDecoding(cr, buffer.remaining()));
        // keep the bytes of an incomplete character for the next call
        this.leftoverBytes = new byte[buffer.remaining()];
        buffer.get(this.leftoverBytes);
        return frames;
    }

    /**
     * Interprets flush stage, code from the example given in {@link CharsetDecoder#flush(CharBuffer)}
     * slightly modified with a <i>do-while</i> and externalized data processing.
     *
     * @return Generated List of Frames with the parsed data. Could be empty if
     *         no Frames were parsed.
     */
    public List<RelpFrame> flush() {
        ByteBuffer buffer = EMPTY_BUFFER;
        List<RelpFrame> frames = new ArrayList<>();
        CoderResult cr;
        do {
            // Passes 1 as the remaining byte count so any overflow still grows the buffer by at
            // least the 1.5 multiplier.
            cr = this.decoder.decode(buffer, this.pending, true);
        } while (this.retryDecoding(cr, 1));
        do {
            cr = this.decoder.flush(this.pending);
        } while (this.retryDecoding(cr, 1));
        this.parseFrames(this.pending, frames);
        // After the final flush, any leftover characters mean the stream ended inside an
        // incomplete frame.
        assert (this.pending.position() == 0) : "Trailing bytes could not be parsed as a valid RELP frame";
        return frames;
    }

    /**
     * Returns if the decoding must be retried (its responsibility to correctly send the \c remainingBytes
     * argument).
     *
     * @param cr              The {@link CoderResult} of the previous call.
     * @param remainingBytes  Remaining bytes to decode if an Overflow was reported.
     *                        Could be any for an Underflow condition.
     * @return Wether the decoding should be retried or not.
     */
    protected boolean retryDecoding(CoderResult cr, int remainingBytes) {
        if (cr.isUnderflow()) {
            // no more bytes to be read
            return false;
        }

        // On overflow the buffer is enlarged and decoding is retried from where it stopped, since
        // the decoder has consumed only the bytes it could store.
        if (cr.isOverflow()) {
            // the pending buffer was not big enough, so we have to re-allocate a bigger one.
            this.enlargePendingBuffer(remainingBytes);
        } else {
            // any other CoderResult (malformed or unmappable input) is unexpected.
            assert (false) : "Unexpected result decoding " + this.charset + ": " + cr;
            throw new IllegalStateException("Unexpected result decoding " + this.charset + ": " + cr);
        }
        return true;
    }

    /**
     * Tries to parse all RELP Frames inside the specified character buffer,
     * adding into the specified List. Leftovers of the buffer (incomplete Frames)
     * are kept in the buffer for the next call.
     * <p>
     *  The header (numbers and command) part is parsed with a Regular Expression,
     *  so it is not as fast as it can be (and we need to use Strings for the command,
     *  but that doesn't matter as we will allocate another String for converting the data
     *  length number to an int, so we optimize the code but still using this regular expression.
     *  <p>
     *   Other alternative is to find spaces manually, but then it will be difficult to handle
     *   different possibilities for each character.
     * @param src The character buffer with the decoded data to parse.
     * @param frames List for filling with parsed Frames.
     */
    protected void parseFrames(CharBuffer src, List<RelpFrame> frames) {
        // pending is in write mode between calls, so it must be flipped before reading and
        // compacted before returning.
        src.flip(); // limit to currently written data, and set position to 0 for reading it

        // while there is enough text that should be a complete command
        while (true) {
            // try to parse the command using a regular expression
            Matcher matcher = RELP_HEADER_REGEX.matcher(src);
            if (!matcher.find()) {
                break;
            }

            int headerLength = matcher.end();
            // Every number is at most 9 digits (up to 999999999), so Integer.parseInt cannot
            // overflow.
            int dataLength = Integer.parseInt(matcher.group(3));

            // number of decoded characters holding the dataLength bytes of data, or -1 if not yet decoded
            int dataChars = this.charsForBytes(src, src.position() + headerLength, dataLength);
            // command data length = header + data + terminator char
            int commandLength = headerLength + dataChars + 1;

            // Checked before waiting for the data, so an oversized frame fails as soon as its
            // header is decoded.
            if (dataLength > MAX_DATA_SIZE) {
                throw new IllegalStateException(
                        String.format(
                                "RELP frame data length (%d) is bigger than expected (%d)",
                                dataLength, MAX_DATA_SIZE));
            }

            // A partial frame stays in the buffer and is parsed again once more bytes are decoded.
            if (dataChars < 0 || src.remaining() < commandLength) {
                // wait until the full data length is written
                break;
            }

            int txNum = Integer.parseInt(matcher.group(1));
            String command = matcher.group(2);
            // The offset is position plus headerLength, valid only because the array offset is 0.
            String data = (dataLength == 0 ? "" : new String(src.array(), src.position() + headerLength, dataChars));

            // add parsed command to the frame list
            frames.add(new RelpFrame(txNum, command, data));

            // continue parsing leftovers, since multiple commands could be merged together
            src.position(src.position() + commandLength);
        }

        // save leftovers to continue parsing while coming next byte array
        src.compact();
    }

    /**
     * Counts the characters from start that encode to byteLength bytes, or -1 if not all decoded yet.
     */
    private int charsForBytes(CharBuffer src, int start, int byteLength) {
        int bytes = 0;
        int i = start;
        while (bytes < byteLength) {
            if (i >= src.limit()) {
                return -1;
            }
            int n = 1;
            if (Character.isHighSurrogate(src.get(i))) {
                if (i + 1 >= src.limit()) {
                    return -1;
                }
                n = 2;
            }
            bytes += new String(src.array(), i, n).getBytes(this.charset).length;
            i += n;
        }
        return i - start;
    }

    /**
     * Enlarges the pending buffer so it can decode, at least, the specified number
     * of bytes into characters, plus the current remaining data in the buffer.
     * @param remainingBytes Number of remaining bytes to decode from the current position.
     */
    protected void enlargePendingBuffer(int remainingBytes) {
        // decoder.averageCharsPerByte is used as an estimation of the needed characters
        int estimatedRemainingLength = (int) (remainingBytes * this.decoder.averageCharsPerByte());
        int newLength = Math.max(
                (int) (this.pending.capacity() * BUFFER_CAPACITY_MULTIPLIER),
                this.pending.limit() + estimatedRemainingLength);

        // flip then put copies the unparsed characters to the front of the new buffer, which is
        // left in write mode after them.
        this.pending = CharBuffer
                .allocate(newLength)
                .put(this.pending.flip()); // keeping alive the previous data
    }
}
