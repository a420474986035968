/*
 * Fallback policy that discards data: each agent method ignores its input and returns true, and
 * closing does nothing.
 */
package com.sellalix.deseo.fallback;

import com.sellalix.deseo.internal.quantum.Quantum;
import com.sellalix.deseo.internal.quantum.QuantumProvider;
import com.sellalix.deseo.syslog.SyslogMessage;

/**
 * Drops a message on fallback
 */
public class DroppingFallback implements FallbackPolicy {
    /**
     * A single agent is shared by every call to agent(), since its methods keep no state.
     */
    private static final FallbackAgent AGENT = new FallbackAgent() {
        @Override
        public boolean doFallback(final byte[] b, final int off, final int len, final QuantumProvider quantumProvider) {
            // Returns true without reading the bytes, offset, length or provider.
            return true;
        }

        @Override
        public boolean doFallback(final SyslogMessage message, final QuantumProvider quantumProvider) {
            return true;
        }

        @Override
        public boolean doFallback(final Quantum quantum, final int quantumLength, final QuantumProvider quantumProvider) {
            return true;
        }

        @Override
        public void close() { }

        @Override
        public void close(final QuantumProvider quantumProvider) { }
    };

    @Override
    public boolean deprocessMessagesBeforeFallback() {
        // Messages are not deprocessed first, since the agent never reads them.
        return false;
    }

    @Override
    public FallbackAgent agent() {
        return AGENT;
    }
}
