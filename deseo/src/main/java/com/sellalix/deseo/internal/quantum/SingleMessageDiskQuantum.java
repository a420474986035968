/*
 * Disk quantum for at most one message, taken from its context's shared write buffer. It counts
 * one complete message as soon as any byte is written. On flush it fills the two-int header (count
 * 1 and the message length) before AbstractDiskQuantum writes the quantum to disk.
 */
package com.sellalix.deseo.internal.quantum;

import com.sellalix.deseo.internal.utils.DirectByteBuffer;

import java.io.IOException;

/**
 * A disk quantum that deals with a single message.
 *
 */
public class SingleMessageDiskQuantum extends AbstractDiskQuantum {

	public SingleMessageDiskQuantum(final DiskQuantumContext context) {
		super(context, false);
	}

	/**
	 * Used by recovery to wrap a quantum already stored at a known file position and size.
	 */
	public SingleMessageDiskQuantum(final DiskQuantumContext context,
	                                final long startingPositionInFile, final int sizeInDisk) {
		super(context, startingPositionInFile, sizeInDisk, false);
	}

	@Override
	public int numCompleteMessages() {
		// Any written byte counts as one complete message, so no message end has to be marked,
		// which is why doMessageEnd is empty.
		return context.buffers().writeBuffer.position() > 0 ? 1 : 0;
	}

	@Override
	public int lastCompleteMessageLength() {
		return context.buffers().writeBuffer.position();
	}

	@Override
	public void doMessageEnd() {
	}

	@Override
	public boolean isFlushable(final QuantumFlushInfo info) {
		// The header is 8 bytes: the message count and the message length.
		info.headerSize = Integer.BYTES * 2;
		info.completeMessagesSize = context.buffers().writeBuffer.position();
		return true;
	}

	@SuppressWarnings("CastToConcreteClass")
	@Override
	public int flush(final QuantumFlushInfo info) throws IOException {
		//insert the message count and the single message ending in the message endings buffer
		final DirectByteBuffer msgEndingsBuffer = context.buffers().msgEndingsBuffer;
		// Count 1 and the message length, matching the 8-byte header set in isFlushable and the
		// layout the recovery iterator reads.
		msgEndingsBuffer.putInt(0, 1);
		msgEndingsBuffer.putInt(info.completeMessagesSize);

		return super.flush(info);
	}
}
