/*
 * Lowercase keys naming each of the eight syslog header fields that SyslogHeaderFields tracks; the
 * class cannot be instantiated.
 */
package com.sellalix.deseo.internal.syslog;

public class SyslogNames {

    public static final String SYSLOG_FACILITY_NAME = "facility";
    public static final String SYSLOG_HOSTNAME_NAME = "hostname";
    public static final String SYSLOG_SEVERITY_NAME = "severity";
    public static final String SYSLOG_TAG_NAME = "tag";
    public static final String SYSLOG_EVENTDATE_NAME = "eventdate";

    public static final String SYSLOG_PROCESS_ID_NAME = "processid";
    public static final String SYSLOG_MESSAGE_ID_NAME = "messageid";
    public static final String SYSLOG_STRUCTURED_DATA_NAME = "structureddata";

    private SyslogNames() {}

}
