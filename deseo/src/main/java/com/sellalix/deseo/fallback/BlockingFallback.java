/*
 * Fallback policy whose agent does not divert the data: it blocks the calling thread until the
 * quantum provider can accept the given length for production, or until the provider reports a
 * consumption-breaking exception. It then returns false, and both close methods do nothing.
 */
package com.sellalix.deseo.fallback;

import com.sellalix.deseo.internal.quantum.Quantum;
import com.sellalix.deseo.internal.quantum.QuantumProvider;
import com.sellalix.deseo.syslog.SyslogMessage;

public class BlockingFallback implements FallbackPolicy {

	@Override
	public boolean deprocessMessagesBeforeFallback() {
		return false;
	}

	@Override
	public FallbackAgent agent() {
		return new FallbackAgent() {

			@Override
			public boolean doFallback(final byte[] message, final int off, final int len, final QuantumProvider provider) {
				waitUntilCanDoProduction(len, provider);
				// Returns false after waiting, whereas the dropping agent returns true.
				return false;
			}

			@Override
			public boolean doFallback(final SyslogMessage message, final QuantumProvider provider) {
				return doFallback(message.contents(), message.offset(), message.size(), provider);
			}

			@Override
			public boolean doFallback(final Quantum quantum, final int quantumLength, final QuantumProvider provider) {
				waitUntilCanDoProduction(quantumLength, provider);
				return false;
			}

			@Override
			public void close() { }

			@Override
			public void close(final QuantumProvider quantumProvider) { }

			// Blocks until the provider has room for the given length or consumption has broken.
			private void waitUntilCanDoProduction(final int length, final QuantumProvider provider) {
				// wait() needs the provider's monitor, so the check and the wait both run while
				// holding it.
				synchronized (provider) {
					boolean currentThreadWasInterrupted = false;
					// Rechecked after every wakeup, because wait can return spuriously or after
					// another thread's notify; a non-null breaking exception ends the wait so it
					// cannot block forever.
					while (provider.isExhaustedForProduction(length) && provider.consumptionBreakingException() == null) {
						try {
							provider.wait();
						} catch (final InterruptedException ie) {
							currentThreadWasInterrupted = true;
						}
					}

					// The interrupt is swallowed so waiting continues, then restored here so the
					// caller still sees it.
					if (currentThreadWasInterrupted) {
						Thread.currentThread().interrupt();
					}
				}
			}
		};
	}

}
