/*
 * Filled-quanta buffering: message bytes go into the current quantum, and when a write does not
 * fit, the quantum provider swaps in another, so one quantum can hold many complete messages.
 * While no quantum is available, bytes collect in messageWithoutQuantum and are copied into a
 * quantum if the fallback policy yields one at message end. Each completed message updates the
 * pipeline statistics, counted as disk or memory buffered by whether its quantum is flushable.
 */
package com.sellalix.deseo.internal.stages.buffer;

import com.sellalix.deseo.internal.quantum.Quantum;
import com.sellalix.deseo.stage.iobase.ElasticBufferWriterMessageOutputStreamDelegate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;

/**
 * This delegate is for isolating the internal logic of the buffer.
 *
 * @see com.sellalix.deseo.internal.quantum.Quantum
 */
public class ElasticBufferDelegate extends ElasticBufferWriterMessageOutputStreamDelegate {

	public ElasticBufferDelegate(ElasticBuffer stage, int quantumSize, int maxMemoryQuanta, int deflatingFactor,
			long fileMaxSize, Path filePath, OutputStream nextOS, InputStream nextIS) throws IOException {
		super(stage, quantumSize, maxMemoryQuanta, deflatingFactor, fileMaxSize, filePath, nextOS, nextIS);
	}

	@Override
	public void doMessageEnd() throws IOException {
		if (this.currentQuantum == null) {
			// When this returns true, nothing more is done or counted for the message here.
			final boolean doneWithMessage = applyFallbackPolicyAndAcquireNewCurrentQuantum();

			if (!doneWithMessage) {
				if (this.currentQuantum != null) {
					// Moves the bytes gathered while no quantum existed into the newly acquired
					// one before ending the message.
					this.currentQuantum.write(this.messageWithoutQuantum[0], 0, this.messageWithoutQuantumLength[0]);
					doMessageEndOnQuantum(this.currentQuantum);
				} else {
					this.pipelineStatistics.incrementNumberOfLostMessages(1);
				}
			}
		} else {
			doMessageEndOnQuantum(this.currentQuantum);
		}
	}

	@Override
	public void doWrite(final byte[] b, final int off, final int len) throws IOException {
		if (this.currentQuantum != null) {
			// A false write means the bytes did not fit; the recursive retry either writes into
			// the newly acquired quantum or, if the provider returned null, lands in
			// messageWithoutQuantum.
			if (!this.currentQuantum.write(b, off, len)) {
				this.currentQuantum = this.quantumProvider.acquireToProduce(this.currentQuantum,
						this.messageWithoutQuantum, this.messageWithoutQuantumLength);
				doWrite(b, off, len);
			}
		} else {
			enlargeMessageWithoutQuantumIfNeededAndWriteToIt(b, off, len);
		}
	}

	@Override
	public void flush() throws IOException {
		if (this.currentQuantum != null) {
			// Rotates the quantum when it holds complete messages, or when another stage buffers
			// and the flushing flag is still false; compareAndSet lets only one caller flip that
			// flag.
			if (this.currentQuantum.numCompleteMessages() > 0
					|| (this.pipelineDoesBuffering && this.waitingForFlushingQuantumConsumption.compareAndSet(false, true))) {
				this.currentQuantum = this.quantumProvider.acquireToProduce(this.currentQuantum,
						this.messageWithoutQuantum, this.messageWithoutQuantumLength);
			}
		}
	}

	@Override
	public void close() {
		// Only a quantum holding complete messages is handed to the provider on close.
		if (this.currentQuantum != null && this.currentQuantum.numCompleteMessages() > 0) {
			this.quantumProvider.close(this.currentQuantum);
		} else {
			this.quantumProvider.close();
		}

		this.closeFallbackAgent();
	}

	// Auxiliary methods

	private void doMessageEndOnQuantum(final Quantum q) {
		q.doMessageEnd();
		this.pipelineStatistics.incrementNumberOfBufferedBytes(q.lastCompleteMessageLength());
		this.pipelineStatistics.incrementNumberOfBufferedMessages(1);
		if (q.isFlushable()) {
			this.pipelineStatistics.incrementNumberOfDiskBufferedMessages(1);
		} else {
			this.pipelineStatistics.incrementNumberOfMemoryBufferedMessages(1);
		}
	}
}
