/*
 * Stands in for a notifier when the config has no observers; every notification is dropped and
 * nothing is held open.
 */
package com.sellalix.deseo.internal.observer;

import com.sellalix.deseo.observer.InternalEvent;
import com.sellalix.deseo.observer.Statistics;
import com.sellalix.deseo.observer.SyslogObserver;
import com.sellalix.deseo.syslog.SyslogSeverity;

import java.util.function.Supplier;

public class NoOpInternalDataNotifier implements InternalDataNotifier {

    private static final String NULL_STR = "null";   //default

    public NoOpInternalDataNotifier() { }

    @Override
    public void notifyObservers(SyslogSeverity severity, Supplier<InternalEvent> eventFactory) { }

    @Override
    public void notifyObservers(Statistics stats) { }

    @Override
    public String clientId() {
        // Same "null" text the default notifier substitutes for a blank client or syslog id, so
        // both kinds report alike.
        return NULL_STR;
    }

    @Override
    public String syslogId() {
        return NULL_STR;
    }

    @Override
    public void close() { }

    @Override
    public SyslogObserver[] observers() {
        // A new empty array on each call; AbstractPipeline.createStatistics sees zero observers
        // here and picks NoOpPipelineStatistics.
        return new SyslogObserver[0];
    }

}
