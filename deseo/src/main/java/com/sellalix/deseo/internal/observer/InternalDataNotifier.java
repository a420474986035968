/*
 * Contract for fanning internal events and statistics out to syslog observers; the event comes as
 * a Supplier, so an implementation can skip building it when no observer wants that severity.
 */
package com.sellalix.deseo.internal.observer;

import com.sellalix.deseo.observer.InternalDataContext;
import com.sellalix.deseo.observer.InternalEvent;
import com.sellalix.deseo.observer.Statistics;
import com.sellalix.deseo.observer.SyslogObserver;
import com.sellalix.deseo.syslog.SyslogSeverity;

import java.io.Closeable;
import java.util.function.Supplier;

public interface InternalDataNotifier extends InternalDataContext, Closeable {

    /**
     * Redeclared without a checked exception, so callers can close a notifier without handling
     * IOException.
     */
    @Override
    void close();

    void notifyObservers(SyslogSeverity severity, Supplier<InternalEvent> eventFactory);

    void notifyObservers(Statistics stats);

    SyslogObserver[] observers();

}
