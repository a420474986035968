/*
 * Void-quanta buffering, built with a quantum size of zero. Bytes are written to the current
 * quantum without any exchange, and at every message end the statistics are recorded and the
 * provider is asked for the next quantum, so each quantum carries a single message. Without a
 * current quantum, bytes gather in messageWithoutQuantum until message end tries the fallback
 * policy.
 */
package com.sellalix.deseo.internal.stages.buffer;

import com.sellalix.deseo.stage.iobase.ElasticBufferWriterMessageOutputStreamDelegate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;

/**
 * This delegate is for buffering with zero-sized
 * {@link com.sellalix.deseo.internal.quantum.Quantum quanta}, aggregating one
 * message at each time.
 *
 * @see com.sellalix.deseo.internal.quantum.Quantum
 */
public class ElasticVoidBufferDelegate extends ElasticBufferWriterMessageOutputStreamDelegate {

	public ElasticVoidBufferDelegate(ElasticBuffer stage, int maxMemoryQuanta, int deflatingFactor, long fileMaxSize,
			Path filePath, OutputStream nextOS, InputStream nextIS) throws IOException {
		super(stage, 0, maxMemoryQuanta, deflatingFactor, fileMaxSize, filePath, nextOS, nextIS);
	}

	@Override
	public void doMessageEnd() throws IOException {
		if (this.currentQuantum == null) {
			final boolean doneWithMessage = applyFallbackPolicyAndAcquireNewCurrentQuantum();
			if (!doneWithMessage) {
				if (this.currentQuantum != null) {
					this.currentQuantum.write(messageWithoutQuantum[0], 0, messageWithoutQuantumLength[0]);
					// Recursing now takes the non-null branch, so the copied message is counted
					// and the quantum is exchanged for the next one.
					doMessageEnd();
				} else {
					this.pipelineStatistics.incrementNumberOfLostMessages(1);
				}
			}
		} else {
			this.pipelineStatistics.incrementNumberOfBufferedBytes(this.currentQuantum.lastCompleteMessageLength());
			this.pipelineStatistics.incrementNumberOfBufferedMessages(1);
			if (this.currentQuantum.isFlushable()) {
				this.pipelineStatistics.incrementNumberOfDiskBufferedMessages(1);
			} else {
				this.pipelineStatistics.incrementNumberOfMemoryBufferedMessages(1);
			}
			this.currentQuantum = this.quantumProvider.acquireToProduce(this.currentQuantum, messageWithoutQuantum,
					messageWithoutQuantumLength);
		}
	}

	@Override
	public void doWrite(final byte[] b, final int off, final int len) {
		if (this.currentQuantum != null) {
			// No quantum exchange happens here; quanta change only at message end or flush.
			this.currentQuantum.write(b, off, len);
		} else {
			enlargeMessageWithoutQuantumIfNeededAndWriteToIt(b, off, len);
		}
	}

	@Override
	public void flush() throws IOException {
		// Exchanges the quantum only when another stage buffers, a quantum exists, and this caller
		// is the one that flips the flushing flag from false to true.
		if (this.pipelineDoesBuffering
				&& (this.currentQuantum != null && this.waitingForFlushingQuantumConsumption.compareAndSet(false, true))) {
			this.currentQuantum = this.quantumProvider.acquireToProduce(this.currentQuantum, this.messageWithoutQuantum,
					this.messageWithoutQuantumLength);
		}
	}
}
