/*
 * Output stream stage that collects written bytes in a growable array and records where each
 * message ends. Only complete messages go to the next stream on flush or close, while a partial
 * message stays buffered. Bytes written after a mark can be rolled back with doReset. When a write
 * lacks room, complete messages are flushed first and the array is enlarged only if that is not
 * enough.
 */
package com.sellalix.deseo.internal.stages.buffer;

import com.sellalix.deseo.observer.PipelineStatistics;
import com.sellalix.deseo.stage.StageType;
import com.sellalix.deseo.stage.iobase.MarkableOutputStreamDelegate;
import com.sellalix.deseo.syslog.SyslogMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Buffer delegate.
 *
 */
public class BufferDelegate extends MarkableOutputStreamDelegate {

	/**
	 * Sets the minimum buffer size and the ratio used to size the endings array; a 4096-byte
	 * buffer starts with 128 ending slots.
	 */
	private static final int EXPECTED_MSG_MIN_LENGTH_BYTES = 32;

	@Nonnull
	private byte[] buffer;
	private int bufferLength;
	private int bufferPos = 0;
	/**
	 * -1 means no mark is set.
	 */
	private int bufferMark = -1;

	@Nonnull
	private int[] msgEndings;
	private int msgEndingsLength;
	private int msgEndingsPos = 0;

	private final PipelineStatistics statistics;

	private final boolean pipelineDoesBuffering;

	BufferDelegate(final Buffer stage, final OutputStream nextOS, final InputStream nextIS) {
		super(nextOS, nextIS);
		// A configured size of 10 still gives a 32-byte buffer and one ending slot.
		bufferLength = Math.max(EXPECTED_MSG_MIN_LENGTH_BYTES, stage.bufferSize());
		buffer = new byte[bufferLength];
		msgEndingsLength = bufferLength / EXPECTED_MSG_MIN_LENGTH_BYTES;
		msgEndings = new int[msgEndingsLength];
		statistics = stage.pipeline().statistics();
		// When another non-buffer stage buffers, flush forwards even an empty write so that stage
		// consumes it.
		pipelineDoesBuffering = stage.pipeline().stream().anyMatch(
				s -> s.stageType() != StageType.BUFFER && s.doesBuffering());
	}

	@Override
	public void doMessageBegin() throws IOException {
		//empty
	}

	@Override
	public void doMessageEnd() {

		// Grows when only one slot is left, by half or at least one; a length of 1 grows to 2.
		if (msgEndingsPos == (msgEndingsLength - 1)) {
			msgEndingsLength += Math.max(1, msgEndingsLength / 2);
			msgEndings = Arrays.copyOf(msgEndings, msgEndingsLength);
		}

		// Stores the inclusive index of the message's last byte.
		msgEndings[msgEndingsPos] = bufferPos - 1;
		++msgEndingsPos;
		// The first message spans bytes 0 to bufferPos, since flushing moves leftovers to index 0;
		// later sizes are the difference between consecutive endings.
		statistics.incrementNumberOfBufferedBytes(msgEndingsPos == 1 ?
				(long) bufferPos : msgEndings[msgEndingsPos - 1] - msgEndings[msgEndingsPos - 2]);
		statistics.incrementNumberOfBufferedMessages(1);
		statistics.incrementNumberOfMemoryBufferedMessages(1);
	}

	@Override
	public void doWrite(final byte[] b) throws IOException {
		doWrite(b, 0, b.length);
	}

	@Override
	public void doWrite(final byte[] b, final int off, final int len) throws IOException {

		if (len > (bufferLength - bufferPos)) {
			flushAndEnlargeBufferIfNeeded(len);
		}

		System.arraycopy(b, off, buffer, bufferPos, len);
		bufferPos += len;
	}

	@Override
	public void doWrite(final int b) throws IOException {
		doWrite(new byte[] { (byte) (b & 0xFF) }, 0, 1);
	}

	@Override
	public void doMark() {
		bufferMark = bufferPos;
	}

	@Override
	public int doReset() {

		assert bufferMark != -1 : "Cannot reset without marking the stream first";
		// A reset may not cross back into an already completed message.
		assert msgEndingsPos == 0 || bufferMark > msgEndings[msgEndingsPos - 1] :
				"Cannot reset before the current message bounds";

		final int distance = bufferPos - bufferMark;
		bufferPos = bufferMark;
		bufferMark = -1;
		return distance;
	}

	@Override
	public void doSkip(final int len) throws IOException {
		if (len > (bufferLength - bufferPos)) {
			flushAndEnlargeBufferIfNeeded(len);
		}

		// Advances the position without writing, leaving those bytes as they were.
		bufferPos += len;
	}

	@Override
	@Nonnull
	public Iterator<SyslogMessage> iteratorOfMessages() {

		if (msgEndingsPos == 0) {
			return EMPTY_MSG_ITERATOR;
		}

		final SyslogMessage wrapper = new SyslogMessage("");

		return new Iterator<>() {

			private int msgIndex = -1;

			@Override
			public boolean hasNext() {
				// With endings 9 and 24, next returns bytes [0,10) and then [10,25).
				return msgIndex < (msgEndingsPos - 1);
			}

			@Override
			public SyslogMessage next() {
				++msgIndex;

				final int from = msgIndex == 0 ? 0 : msgEndings[msgIndex - 1] + 1;
				final int to = msgEndings[msgIndex] + 1;
				return wrapper.withMessage(buffer, from, (to - from));
			}
		};
	}

	@Override
	public void flush() throws IOException {
		flushBuffer(pipelineDoesBuffering);
	}

	@Override
	public void close() throws IOException {
		// Closing never forces an empty write on the next stream.
		flushBuffer(false);
	}

	private void flushBuffer(final boolean writeOnNextOSIfEmpty) throws IOException {

		if (msgEndingsPos > 0) {

			final int lastCompleteEnd = msgEndings[msgEndingsPos - 1];

			try {

				// Writes every complete message in one call, from 0 through the last recorded
				// ending.
				nextOS().write(buffer, 0, lastCompleteEnd + 1);
				// ^ this part of the buffer is only discarded if the write succeeded

			} catch (final IOException ioe) {
				//the write failed

				if (lastCompleteEnd < (bufferLength - 1)) {
					bufferPos = lastCompleteEnd + 1;
				}

				throw ioe;
			}

			// Runs only after a successful write, so unsent data is never dropped here.
			resetBuffer(lastCompleteEnd);

		} else if (writeOnNextOSIfEmpty) {

			//force nextOS to consume the empty message
			nextOS().write(buffer, 0, 0);
		}
	}

	private void resetBuffer(final int lastCompleteMsgEnd) {
		// With bufferPos 50 and last ending 39, bytes 40–49 move to 0–9 and bufferPos becomes 10.
		bufferPos = (bufferPos - lastCompleteMsgEnd) - 1;
		System.arraycopy(buffer, lastCompleteMsgEnd + 1, buffer, 0, bufferPos);
		msgEndingsPos = 0;
	}

	private void flushAndEnlargeBufferIfNeeded(final int extraLength) throws IOException {

		// Flushing first may free enough room to avoid enlarging.
		flushBuffer(false);

		if (extraLength > (bufferLength - bufferPos)) {
			enlargeBuffer(extraLength);
		}
	}

	private void enlargeBuffer(final int extraLength) {
		// Grows by half or exactly enough, whichever is larger: length 100, position 90 and 80
		// extra bytes give max(150, 170) = 170.
		bufferLength = Math.max(bufferLength + (bufferLength / 2), bufferPos + extraLength);
		buffer = Arrays.copyOf(buffer, bufferLength);
	}
}
