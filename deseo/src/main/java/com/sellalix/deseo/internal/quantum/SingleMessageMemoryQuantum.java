/*
 * In-memory quantum holding one message in a byte array that grows on demand. Writes append after
 * position and never refuse data, and the whole written content forms the single message returned
 * by the iterator; reset rewinds position and keeps the array for reuse.
 */
package com.sellalix.deseo.internal.quantum;

import com.sellalix.deseo.internal.utils.DirectByteBuffer;
import com.sellalix.deseo.syslog.SyslogMessage;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * An in memory quantum that deals with a single message.
 *
 */
public class SingleMessageMemoryQuantum extends AbstractMemoryQuantum {

	public SingleMessageMemoryQuantum(final int capacity) {
		super(new byte[capacity]);
	}

	@Override
	public int bytesLength() {
		return position;
	}

	@Override
	public int dataRemaining() {
		// Reports unlimited room because writes enlarge the array instead of refusing data.
		return Integer.MAX_VALUE;
	}

	@Override
	public int numCompleteMessages() {
		return position > 0 ? 1 : 0;
	}

	@Override
	public int lastCompleteMessageLength() {
		return position;
	}

	@Override
	public boolean write(final byte[] b, final int off, final int len) {
		// Asks the base class to make room for position + len bytes before copying at position.
		enlargeIfNecessary(position + len, true);
		System.arraycopy(b, off, bytes, position, len);
		position += len;
		return true;
	}

	@Override
	public boolean write(final DirectByteBuffer dbb, final int off, final int len) {
		enlargeIfNecessary(position + len, true);
		dbb.get(bytes, position, off, len);
		position += len;
		return true;
	}

	@Override
	public void doMessageEnd() {
		//empty
	}

	@Override
	public Iterator<SyslogMessage> iteratorOfMessages(final SyslogMessage sm) {
		if (position > 0) {
			// The message is bytes 0 up to position, wrapped through sm.withMessage.
			return List.of(sm.withMessage(bytes, 0, position)).iterator();
		} else {
			return Collections.emptyIterator();
		}
	}

	@Override
	public void reset() {
		// Only the position is rewound; the array keeps its current size.
		position = 0;
	}

	@Override
	protected void incompleteOffsetAndLength(final int[] offsetAndLength) {
		// Everything written belongs to the one message, so the incomplete part has length 0.
		offsetAndLength[1] = 0;
	}
}
