/*
 * Stores several messages in one disk quantum. Message boundaries go in a separate endings buffer:
 * its int at offset 0 counts complete messages, and the ints after it hold the write-buffer
 * position at each message end. Message counts, last lengths and flush sizes are all read from
 * that layout. Writes are refused when they don't fit, unless no message has been completed yet.
 */
package com.sellalix.deseo.internal.quantum;

import com.sellalix.deseo.internal.utils.DirectByteBuffer;

public class MultipleMessageDiskQuantum extends AbstractDiskQuantum {

	public MultipleMessageDiskQuantum(DiskQuantumContext context) {
		super(context, true);
	}

	public MultipleMessageDiskQuantum(DiskQuantumContext context, long startingPositionInFile, int sizeInDisk) {
		super(context, startingPositionInFile, sizeInDisk, true);
	}

	@Override
	public int numCompleteMessages() {
		return context.buffers().msgEndingsBuffer.getInt(0);
	}

	@Override
	public int lastCompleteMessageLength() {
		DirectByteBuffer meb = context.buffers().msgEndingsBuffer;
		int numCompleteMessages = meb.getInt(0);
		int i;
		switch (numCompleteMessages) {
		case 0:
			i = 0;
			break;
		case 1:
			i = meb.getInt(4);
			break;
		default:
			// End positions are cumulative, so ends of 10 and 25 give a last message length of 15.
			i = meb.getInt(4 * numCompleteMessages) - meb.getInt(4 * (numCompleteMessages - 1));
			break;
		}
		return i;
	}

	@Override
	public boolean write(byte[] b, int off, int len) {
		return canWriteBytes(len) && super.write(b, off, len);
	}

	@Override
	public boolean write(DirectByteBuffer dbb, int off, int len) {
		return canWriteBytes(len) && super.write(dbb, off, len);
	}

	@Override
	public void doMessageEnd() {
		DiskQuantumContext.Buffers buffers = context.buffers();
		buffers.msgEndingsBuffer.putInt(0, buffers.msgEndingsBuffer.getInt(0) + 1);
		buffers.msgEndingsBuffer.putInt(buffers.writeBuffer.position());

	}

	@Override
	public boolean isFlushable(QuantumFlushInfo info) {
		int numCompleteMessages = context.buffers().msgEndingsBuffer.getInt(0);
		// The header is the count int plus one int per end, so two messages give 12 bytes; the
		// last end position is the byte size of all complete messages.
		info.headerSize = (1 + numCompleteMessages) * Integer.BYTES;
		info.completeMessagesSize = context.buffers().msgEndingsBuffer.getInt(numCompleteMessages * Integer.BYTES);
		return true;
	}

	/**
	 * Can write bytes only if they fit in remaining buffer or it is the first
	 * message that needs to be written.
	 */
	private boolean canWriteBytes(int length) {
		return length <= context.buffers().writeBuffer.remaining() || context.buffers().msgEndingsBuffer.getInt(0) == 0;
	}
}
