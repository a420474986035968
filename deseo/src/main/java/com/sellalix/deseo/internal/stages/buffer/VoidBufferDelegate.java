/*
 * Buffering without quanta: each message is held in a growable byte array and written whole to the
 * next stream at message end. doMessageBegin rewinds the position, doWrite and doSkip append, and
 * doMark with doReset let a caller go back to a saved position within the same message. Every
 * message is counted as memory buffered.
 */
package com.sellalix.deseo.internal.stages.buffer;

import com.sellalix.deseo.observer.PipelineStatistics;
import com.sellalix.deseo.stage.StageType;
import com.sellalix.deseo.stage.iobase.MarkableOutputStreamDelegate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * This delegate is for buffering without creating
 * {@link com.sellalix.deseo.internal.quantum.Quantum quanta}: each message is held
 * in a growable byte array and written to the next stream at its end.
 */
public class VoidBufferDelegate extends MarkableOutputStreamDelegate {
	private static final int INITIAL_BUFFER_LENGTH_BYTES = 2048;

	@Nonnull
	private byte[] buffer;
	private int bufferLength;
	private int bufferPos;

	// For statistics
	private final PipelineStatistics statistics;

	/**
	 * -1 means no mark is set.
	 */
	private int bufferMark;

	/**
	 * True when any stage other than a buffer reports that it buffers; flush writes to the next
	 * stream only in that case.
	 */
	private final boolean pipelineDoesBuffering;

	VoidBufferDelegate(final Buffer stage, final OutputStream nextOS, final InputStream nextIS) {
		super(nextOS, nextIS);

		this.bufferPos = 0;
		this.bufferMark = -1;

		this.bufferLength = INITIAL_BUFFER_LENGTH_BYTES;
		this.buffer = new byte[this.bufferLength];

		this.statistics = stage.pipeline().statistics();

		this.pipelineDoesBuffering =
				stage.pipeline().stream().anyMatch(s -> s.stageType() != StageType.BUFFER && s.doesBuffering());
	}

	@Override
	public void doMessageBegin() {
		this.bufferPos = 0;
	}

	@Override
	public void doMessageEnd() throws IOException {
		this.nextOS().write(this.buffer, 0, this.bufferPos);
		this.statistics.incrementNumberOfBufferedBytes(this.bufferPos);
		this.statistics.incrementNumberOfBufferedMessages(1);
		this.statistics.incrementNumberOfMemoryBufferedMessages(1);
	}

	@Override
	public void doWrite(final byte[] b) {
		this.doWrite(b, 0, b.length);
	}

	@Override
	public void doWrite(final byte[] b, final int off, final int len) {
		// Grows only when the free space is too small, e.g. position 2000 in a 2048-byte array
		// with 100 more bytes grows to 3072.
		if (len > (this.bufferLength - this.bufferPos)) {
			this.enlargeBuffer(len);
		}
		System.arraycopy(b, off, this.buffer, this.bufferPos, len);
		this.bufferPos += len;
	}

	@Override
	public void doWrite(final int b) {
		// A cast would come to the same thing, but &0xFF is done for clarity.
		this.doWrite(new byte[] {(byte) (b & (0xFF))}, 0, 1);
	}

	@Override
	public void doMark() {
		this.bufferMark = this.bufferPos;
	}

	@Override
	public int doReset() {
		assert this.bufferMark != -1 : "Cannot reset without marking the stream first";

		// Returns how many bytes were dropped, e.g. mark 10 and position 25 give 15; the mark is
		// then cleared, so another reset needs a new mark.
		final int distance = this.bufferPos - this.bufferMark;
		this.bufferPos = this.bufferMark;

		this.bufferMark = -1;

		return distance;
	}

	@Override
	public void doSkip(final int len) {
		if (len > (this.bufferLength - this.bufferPos)) {
			this.enlargeBuffer(len);
		}
		// Advances without writing, so skipped positions keep whatever the array held there
		// before.
		this.bufferPos += len;
	}

	@Override
	public void flush() throws IOException {
		if (this.pipelineDoesBuffering) {
			// Writes zero bytes to the next stream.
			this.nextOS().write(this.buffer, 0, 0);
		}
	}

	private void enlargeBuffer(final int extraLength) {
		// Grows by half or to exactly what is needed, whichever is larger: 2048 bytes with
		// position 2000 and 5000 more bytes becomes 7000.
		this.bufferLength = Math.max(this.bufferLength + (this.bufferLength / 2), this.bufferPos + extraLength);

		this.buffer = Arrays.copyOf(this.buffer, this.bufferLength);
	}
}
