/*
 * Carries a quantum's header size, complete-message byte count and starting position for flushing;
 * totalSize adds the first two.
 */
package com.sellalix.deseo.internal.quantum;

public class QuantumFlushInfo {
	int headerSize = 0;
	int completeMessagesSize = 0;
	long startingPosition = 0;

	QuantumFlushInfo withStartingPosition(long startingPosition) {
		this.startingPosition = startingPosition;
		return this;
	}

	int totalSize() {
		return headerSize + completeMessagesSize;
	}
}
