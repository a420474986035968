package com.sellalix.deseo.fallback;

import com.sellalix.deseo.exception.CouldNotSendException;
import com.sellalix.deseo.exception.DeseoException;
import com.sellalix.deseo.internal.quantum.Quantum;
import com.sellalix.deseo.internal.quantum.QuantumProvider;
import com.sellalix.deseo.syslog.Syslog;
import com.sellalix.deseo.syslog.SyslogConfig;
import com.sellalix.deseo.syslog.SyslogMessage;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This fallback policy relays messages to another Syslog server.
 */
public class RelayingFallback implements FallbackPolicy {
    /**
     * Location of the Syslog server that receives the relayed messages.
     */
    private final String uri;

    /**
     * Configuration of the Syslog object that relays the messages.
     */
    private final SyslogConfig config;

    /**
     * If not {@code true}, messages are relayed exactly as they are received within the quantums. Otherwise, it sends deprocessed versions of those messages.
     */
    private final boolean deprocessMessages;

    /**
     * Creates a new fallback policy that sends failure messages to a Syslog server.
     *
     * @param uri Location of the Syslog server that will receive the relayed messages.
     * @param config Syslog configuration for the Syslog object that will be relaying the messages.
     * @param deprocessMessages If set, messages will be deprocessed.
     */
    public RelayingFallback(final String uri, final SyslogConfig config, final boolean deprocessMessages) {
        this.uri = uri;
        this.config = config;
        this.deprocessMessages = deprocessMessages;
    }

    @Override
    public boolean deprocessMessagesBeforeFallback() {
        return deprocessMessages;
    }

    @Override
    public FallbackAgent agent() {
        // Every agent opens its own Syslog to the relay, so each agent obtained must be closed.
        return new FallbackAgent() {
            // One holder instance is reused by every quantum iteration of this agent.
            final SyslogMessage msgUnderIteration = new SyslogMessage("");
            private final Syslog syslog = new Syslog(uri, config);

            @Override
            public boolean doFallback(final byte[] message, final int off, final int len, final QuantumProvider quantumProvider) {
                try {
                    syslog.send(message, off, len);
                } catch (final CouldNotSendException cnse) {
                    notifyLostMessages(quantumProvider, cnse);
                }
                // Always returns true, even when sending failed. Lost messages are counted in the
                // statistics, not propagated.
                return true;
            }

            @Override
            public boolean doFallback(final SyslogMessage message, final QuantumProvider quantumProvider) {
                try {
                    syslog.send(message);
                } catch (final CouldNotSendException cnse) {
                    notifyLostMessages(quantumProvider, cnse);
                }
                return true;
            }

            @Override
            public boolean doFallback(final Quantum quantum, final int quantumLength, final QuantumProvider quantumProvider) {
                // With deprocessing on, each message goes through the single-message overload and
                // its error handling. Otherwise it is sent exactly as found in the quantum.
                quantum.iteratorOfMessages(msgUnderIteration).forEachRemaining(sm -> {
                    try {
                        if (deprocessMessages) {
                            final SyslogMessage deprocessedMsg = quantumProvider.pipeline().deprocess(sm);
                            // deprocess may return null. Such messages are skipped and are not
                            // counted as lost.
                            if (deprocessedMsg != null) {
                                doFallback(deprocessedMsg, quantumProvider);
                            }
                        } else {
                            syslog.send(sm);
                        }
                    } catch (final CouldNotSendException cnse) {
                        notifyLostMessages(quantumProvider, cnse);
                    }
                });

                return true;
            }

            @Override
            public void close() throws IOException {
                syslog.close();
            }

            @Override
            public void close(final QuantumProvider quantumProvider) throws IOException {
                try {
                    // A DeseoException from close is counted as lost and then rethrown. Other
                    // IOExceptions pass through uncounted.
                    close();
                } catch (final DeseoException de) {
                    notifyLostMessages(quantumProvider, de);

                    throw de;
                }
            }

            private void notifyLostMessages(final QuantumProvider provider, final DeseoException de) {
                // AtomicLong because a lambda cannot assign a local variable.
                final AtomicLong numOfLostMessages = new AtomicLong(0L);
                // Counting drains the exception's iterator, so its messages are gone afterwards.
                // For example, 3 remaining messages raise the lost count by 3.
                de.iteratorOfMessages().forEachRemaining(m -> numOfLostMessages.incrementAndGet());
                provider.pipeline().statistics().incrementNumberOfLostMessages(numOfLostMessages.get());
            }
        };
    }
}
