/*
 * Chooses the notifier for a config; an empty observer set yields the no-op notifier, because the
 * default notifier asserts that its observer set is non-empty.
 */
package com.sellalix.deseo.internal.observer;

import com.sellalix.deseo.observer.SyslogObserver;
import com.sellalix.deseo.syslog.SyslogConfig;

import java.util.Set;

public class InternalDataNotifierFactory {

    private InternalDataNotifierFactory() { }

    public static InternalDataNotifier create(SyslogConfig config) {
        Set<SyslogObserver> observers = config.observers();
        if (observers.isEmpty()) {
            return new NoOpInternalDataNotifier();
        }
        return new DefaultInternalDataNotifier(observers, config.clientId(), config.syslogId());
    }

}
