package com.sellalix.maduro.server.util;

/**
 * This interface describes an entity whose status and configuration changes are notified to its observers.
 */
public interface Observable {

    void addObserver(Observer observer);

    void notifyStatusChanged();

    void notifyConfigChanged();
}
