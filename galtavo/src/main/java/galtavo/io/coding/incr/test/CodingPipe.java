package galtavo.io.coding.incr.test;

import java.nio.ByteBuffer;

import galtavo.io.coding.incr.ValueDecoder;
import galtavo.io.coding.incr.ValueEncoder;

/**
 * Writes values into buffers by using a {@link
 * galtavo.io.coding.incr.ValueEncoder}, but incrementing the writable
 * size by steps if the space is insufficient, and then its content is
 * decoded by a {@link galtavo.io.coding.incr.ValueDecoder}. One of the
 * main checks is if the encoder and decoder agree about the exact
 * number of bytes the require to encode/decode. Therefore, this class
 * is recommended for testing the encoding/decoding phases for their
 * content, not for their size.
 */
public class CodingPipe<T> {

	protected final int initsize;
	protected final int maxsize;
	protected final ValueEncoder<T> enc;
	protected final ValueDecoder<T> dec;
	protected final ByteBuffer buf;
	protected int limit;
	protected long trans;

	/**
	 * Creates a pipe with the fixed size for both encoding and
	 * decoding.
	 */
	public CodingPipe(int size, ValueEncoder<T> enc, ValueDecoder<T> dec) {
		this(size, size, enc, dec);
	}

	/**
	 * Creates a pipe with a minimal size to start trying to encode
	 * and decode with the maximum asked for the stream encoder/decoder.
	 */
	public CodingPipe(int initsize, int maxsize, ValueEncoder<T> enc, ValueDecoder<T> dec) {
		this.initsize = initsize;
		this.maxsize = maxsize;
		this.enc = enc;
		this.dec = dec;
		this.buf = ByteBuffer.allocate(maxsize);
		this.trans = 0;
	}

	/**
	 * Encodes src and decodes it back in rounds. Each round the encoder writes what fits under
	 * limit, the decoder reads what it can, and unread bytes carry over to the next round. The
	 * limit restarts at initsize on each call and only grows within a call.
	 */
	public T transport(T src) {
		limit = initsize;
		buf.clear();
		for (long i=0;; i++) {
			boolean wdone = encode(src);
			buf.flip();
			boolean rdone = dec.decode(buf);
			if (wdone != rdone) {
				endMismatch(src, wdone, rdone);
			}
			if (rdone) {
				if (0 < buf.remaining()) {
					notFullyConsumed(src, buf.remaining());
				}
				return dec.value();
			}
			// Keeps the bytes the decoder left unread at the front of buf for the next round.
			buf.compact();
		}
	}

	protected boolean encode(T src) {
		while (true) {
			int p = buf.position();
			buf.limit(limit);
			boolean done = enc.encode(buf, src);
			// Writing even one byte counts as progress, so the decoder gets those bytes before the
			// limit is raised.
			if (done || p < buf.position()) {
				return done;
			}
			// The limit grows one byte per stalled attempt, up to maxsize. channelIsTooSmall is
			// expected to throw, since buf holds no more than maxsize bytes.
			if (maxsize <= limit) {
				channelIsTooSmall(src);
			}
			limit++;
		}
	}

	protected void endMismatch(T src, boolean wdone, boolean rdone) {
		throw new IllegalStateException("Transport failed for value "+ src +" with an end mismatch: write ended = "+ wdone +", read ended = "+ rdone);
	}

	protected void notFullyConsumed(T src, int remain) {
		throw new IllegalStateException("Transport failed for value "+ src +": encoding and decoding ended, but there is "+ remain +" bytes remaining to be read");
	}

	protected void channelIsTooSmall(T src) {
		throw new IllegalStateException("Transport failed for value "+ src +" with after need a bigger channel: min size = "+ initsize +", max size = "+ maxsize);
	}

}
