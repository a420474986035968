package com.sellalix.deseo.internal.quantum;

import com.sellalix.deseo.internal.utils.DirectByteBuffer;
import com.sellalix.deseo.syslog.SyslogMessage;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Interface that represents a chunk of memory, a byte array
 */
public interface Quantum {

	// Methods to write data into this quantum instance

	/**
	 * Returns the bytes of this quantum. The region holding data is given by the
	 * bytesOffset and bytesLength methods
	 */
	@Nonnull
	byte[] bytes() throws IOException;

	/** Returns the current offset to read bytes from */
	int bytesOffset();

	/** Returns the number of bytes to read */
	int bytesLength();

	/** The capacity of data buffer */
	int dataCapacity();

	/** How many data bytes are free to write */
	int dataRemaining();

	/** Number of complete messages that have been written to this quantum */
	int numCompleteMessages();

	/**
	 * Returns the length of last complete message that has been written to this
	 * quantum.
	 */
	int lastCompleteMessageLength();

	/**
	 * Copies data to this quantum. If the data exceeds the available capacity, it
	 * returns false when there is any complete message written to this quantum.
	 */
	public boolean write(byte[] b, int off, int len);

	/**
	 * Transfers data directly from the region of the direct byte buffer to this
	 * quantum. If the data exceeds the available capacity, it returns false when
	 * there is any complete message written to this quantum.
	 */
	public boolean write(DirectByteBuffer dbb, int off, int len);

	/** Notifies that the message which is being sent is complete */
	void doMessageEnd();

	// methods to read the quantum instance

	/**
	 * Iterates over complete messages stored in this quantum. The SyslogMessage
	 * object is reused across next(), so clients that want to use separately an
	 * instance of those should duplicate it on every next
	 */
	Iterator<SyslogMessage> iteratorOfMessages(SyslogMessage hollowMessage);

	// Methods to notify that the instance can be reused

	/**
	 * Reset the data present in this Quantum if any in order to be used to
	 * accumulate new data
	 */
	void reset();

	/**
	 * Copies the incomplete message of this quantum to the specified byte arrays.
	 */
	void copyIncompleteMessageTo(byte[][] incompleteBytes, int[] numIncompleteBytes);

	/**
	 * Copies the incomplete message of this quantum to the specified target quantum
	 */
	void copyIncompleteMessageTo(Quantum target);

	// Methods needed to flow quanta to disk

	/**
	 * Inserts information in the passed info object and decides if this quantum is
	 * flushable.
	 */
	boolean isFlushable(QuantumFlushInfo info);

	/**
	 * Indicates if its data can be flushed
	 */
	boolean isFlushable();

	/**
	 * Flushes the data of this quantum to an output sink
	 */
	int flush(QuantumFlushInfo info) throws IOException;

	/**
	 * Number of bytes newly allocated by this quantum
	 */
	int newlyAllocatedBytes();

}
