package com.sellalix.deseo.observer;

/**
 * Identifies the client and syslog a record belongs to.
 */
public interface InternalDataContext {
  String clientId();

  String syslogId();
}
