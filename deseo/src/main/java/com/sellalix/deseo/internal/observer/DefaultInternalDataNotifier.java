package com.sellalix.deseo.internal.observer;

import com.sellalix.deseo.observer.InternalEvent;
import com.sellalix.deseo.observer.Statistics;
import com.sellalix.deseo.observer.SyslogObserver;
import com.sellalix.deseo.syslog.SyslogSeverity;

import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Sends internal events and statistics to a fixed, non-empty set of observers. Events are filtered
 * by severity ordinal, both overall and per observer.
 */
public class DefaultInternalDataNotifier implements InternalDataNotifier {

    private static final String NULL_STR = "null";   //default

    private final String clientId;
    private final String syslogId;
    private final Set<SyslogObserver> observers;
    /**
     * Built once in the constructor as a separate set. Later changes to the observers set do not
     * affect who receives statistics.
     */
    protected final Set<SyslogObserver> observersWithPositiveStatisticsPeriod;
    private final int minimumSeverityOrdinal;

    /**
     * @param observers - Set of SyslogObservers that will be notified. Cannot be empty.
     * @param clientId - String to be used in InternalEvent objects to represent the clientId
     * @param syslogId - String to be used in InternalEvent objects to represent the syslogId
     */
    DefaultInternalDataNotifier(Set<SyslogObserver> observers, String clientId, String syslogId) {
        // observers cannot be empty, otherwise bad usage
        assert !observers.isEmpty();

        this.observers = observers;
        this.observersWithPositiveStatisticsPeriod = observers.stream()
                .filter(o -> o.statisticsPeriod() > 0)
                .collect(Collectors.toSet());
        // A blank clientId or syslogId is replaced by "null", which matches what
        // NoOpInternalDataNotifier reports.
        this.clientId = clientId.isBlank() ? NULL_STR : clientId;
        this.syslogId = syslogId.isBlank() ? NULL_STR : syslogId;
        // The largest minimumSeverity ordinal of any observer. An event whose ordinal is above it
        // reaches nobody.
        this.minimumSeverityOrdinal = minimumSeverityOrdinal(observers);
    }

    @Override
    public void notifyObservers(SyslogSeverity severity, Supplier<InternalEvent> eventFactory) {
        int severityOrdinal = severity.ordinal();
        // This check runs before eventFactory.get(), so no InternalEvent is built when no observer
        // would accept it.
        if (severityOrdinal <= minimumSeverityOrdinal) {
            InternalEvent ie = eventFactory.get();
            assert ie != null;
            // always the same: the context is only needed to include the right clientId and syslogId in the InternalEvent object
           ie.setContext(this);

           for (SyslogObserver observer : observers) {
                // Per-observer filter. With ordinals 3 and 6, an event of ordinal 5 reaches only
                // the observer with 6.
                if (observer.minimumSeverity().ordinal() >= severityOrdinal) {
                    observer.onInternalEvent(severity, ie);
                }
            }
        }
    }

    @Override
    public void notifyObservers(Statistics stats) {
        for (SyslogObserver observer : observersWithPositiveStatisticsPeriod) {
            observer.onStatistics(stats);
        }
    }

    @Override
    public String clientId() {
        return clientId;
    }

    @Override
    public String syslogId() {
        return syslogId;
    }

    @Override
    public void close() {
        for (SyslogObserver observer : observers) {
            // Exceptions are ignored so that one failing observer does not stop the rest from
            // being closed.
            try { observer.close(); } catch (Exception e) { }
        }
    }

    @Override
    public SyslogObserver[] observers() {
        // Each call returns a new array.
        return observers.toArray(SyslogObserver[]::new);
    }

    private int minimumSeverityOrdinal(Set<SyslogObserver> observers) {
        // Starts at ordinal 0, then keeps the maximum. Observers with minimumSeverity ordinals 2
        // and 5 give 5.
        int minimumOrdinal = SyslogSeverity.values()[0].ordinal();
        for (SyslogObserver observer : observers) {
            int severityOrdinal = observer.minimumSeverity().ordinal();
            if (severityOrdinal > minimumOrdinal) {
                minimumOrdinal = severityOrdinal;
            }
        }
        return minimumOrdinal;
    }
}
