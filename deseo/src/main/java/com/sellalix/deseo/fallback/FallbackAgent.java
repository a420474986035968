/*
 * Contract for handing data the normal path could not take to a fallback, as raw bytes, one
 * message or a whole quantum.
 */
package com.sellalix.deseo.fallback;

import com.sellalix.deseo.internal.quantum.Quantum;
import com.sellalix.deseo.internal.quantum.QuantumProvider;
import com.sellalix.deseo.syslog.SyslogMessage;

import java.io.Closeable;
import java.io.IOException;

public interface FallbackAgent extends Closeable {
	boolean doFallback(byte[] message, int off, int len, QuantumProvider quantumProvider);
	boolean doFallback(SyslogMessage message, QuantumProvider quantumProvider);
	boolean doFallback(Quantum quantum, int quantumLength, QuantumProvider quantumProvider);
	/**
	 * This close variant receives the provider, which an implementation can use to report messages
	 * lost while closing.
	 */
	void close(QuantumProvider quantumProvider) throws IOException;
}
