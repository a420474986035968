package com.sellalix.deseo.observer;

import com.sellalix.deseo.syslog.SyslogSeverity;

/**
 * Internal data formatted per severity, with context set afterwards.
 */
public interface InternalEvent extends InternalData {
  String formattedMessage(SyslogSeverity severity);

  void setContext(InternalDataContext context);
}
