/*
 * Holds several messages in one growable byte array and records each complete message as the
 * inclusive index of its last byte in msgEndings. Writes append at position, and doMessageEnd
 * closes the current message. The iterator slices the bytes between consecutive endings into a
 * reused SyslogMessage. Bytes after the last ending form the incomplete message, which
 * incompleteOffsetAndLength locates for copying elsewhere.
 */
package com.sellalix.deseo.internal.quantum;

import com.sellalix.deseo.internal.utils.DirectByteBuffer;
import com.sellalix.deseo.syslog.SyslogMessage;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import javax.annotation.Nonnull;

public class MultipleMessageMemoryQuantum extends AbstractMemoryQuantum {
	private static final Iterator<SyslogMessage> EMPTY_MSG_ITERATOR = Collections.emptyIterator();
	@Nonnull
	private int[] msgEndings;
	private int msgEndingsPos;

	public MultipleMessageMemoryQuantum(int capacity) {
		super(new byte[capacity]);
		msgEndings = new int[5];
		msgEndingsPos = 0;
	}

	@Override
	public int bytesLength() {
		return msgEndingsPos == 0 ? 0 : msgEndings[msgEndingsPos - 1] + 1;
	}

	@Override
	public int dataRemaining() {
		return bytes.length - position;
	}

	@Override
	public int numCompleteMessages() {
		return msgEndingsPos;
	}

	@Override
	public int lastCompleteMessageLength() {
		int i;
		switch (msgEndingsPos) {
		case 0:
			i = 0;
			break;
		case 1:
			i = msgEndings[0] + 1;
			break;
		default:
			// Endings are inclusive, so messages of 4 and 6 bytes give endings 3 and 9, and the
			// last length is 9 - 3 = 6.
			i = msgEndings[msgEndingsPos - 1] - msgEndings[msgEndingsPos - 2];
			break;
		}
		return i;
	}

	/** Copies to bytes. The array length can be larger */
	@Override
	public boolean write(byte[] b, int off, int len) {
		if (len > dataRemaining()) {
			// Once a message is complete, an overflowing write returns false so the caller can
			// switch quanta; only a first, still incomplete message may enlarge the array.
			if (msgEndingsPos > 0) {
				return false;
			} else {
				enlargeIfNecessary(position + len, true);
			}
		}
		System.arraycopy(b, off, bytes, position, len);
		position += len;
		return true;
	}

	/**
	 * All length is copied to the bytes array or the managed buffer
	 */
	@Override
	public boolean write(DirectByteBuffer dbb, int off, int len) {
		if (len > dataRemaining()) {
			if (msgEndingsPos > 0) {
				return false;
			} else {
				enlargeIfNecessary(position + len, true);
			}
		}
		dbb.get(bytes, position, off, len);
		position += len;
		return true;
	}

	@Override
	public void doMessageEnd() {
		// Grows by half when one slot remains, for example from 5 to 7 slots.
		if (msgEndingsPos == msgEndings.length - 1) {
			msgEndings = Arrays.copyOf(msgEndings, msgEndings.length + msgEndings.length / 2);
		}
		msgEndings[msgEndingsPos] = position - 1;
		msgEndingsPos++;
	}

	@Override
	@Nonnull
	public Iterator<SyslogMessage> iteratorOfMessages(SyslogMessage sm) {
		if (msgEndingsPos == 0) {
			return EMPTY_MSG_ITERATOR;
		}
		return new Iterator<>() {

			private int msgIndex = -1;

			@Override
			public boolean hasNext() {
				return msgIndex < msgEndingsPos - 1;
			}

			@Override
			public SyslogMessage next() {
				msgIndex++;
				int from = msgIndex == 0 ? 0 : msgEndings[msgIndex - 1] + 1;
				int to = msgEndings[msgIndex] + 1;
				// The same sm instance comes back on every call, pointing at bytes from..to.
				return sm.withMessage(bytes, from, to - from);
			}
		};
	}

	@Override
	public void reset() {
		msgEndingsPos = 0;
		position = 0;
	}

	/**
	 * Fills the passed array of two ints: first the offset of the bytes of the
	 * incomplete message and second the number of bytes in that message
	 */
	@Override
	protected void incompleteOffsetAndLength(int[] offsetAndLength) {
		int lastCompleteEnd = msgEndingsPos == 0 ? 0 : msgEndings[msgEndingsPos - 1];
		// With endings 3 and 9 and position 14, the incomplete message starts at 10 and is 4 bytes
		// long.
		offsetAndLength[0] = msgEndingsPos == 0 ? 0 : lastCompleteEnd + 1;
		offsetAndLength[1] = msgEndingsPos == 0 ? position : position - lastCompleteEnd - 1;
	}

}
