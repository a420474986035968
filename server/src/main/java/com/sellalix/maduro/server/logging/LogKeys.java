/*
 * MDC key names for correlation id, operation name and relay id, plus a marker tagging syslog
 * relay configuration log events.
 */
package com.sellalix.maduro.server.logging;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class LogKeys {
    public static final String CORRELATION_ID = "x-devo-cid";
    public static final String OPERATION_NAME = "x-op-name";
    public static final String RELAY_ID = "x-relay-id";
    public static final Marker SYSLOG_RELAY_CONF = MarkerFactory.getMarker("SYSLOG_RELAY_CONF");
}
