/*
 * Holds the default values used by BsdParameter and NoFormatReplaceParameter. All are constants
 * except the hostname, which is computed once when the class loads.
 */
package com.sellalix.deseo.internal.stages.format;

import com.sellalix.deseo.syslog.SyslogFacility;
import com.sellalix.deseo.syslog.SyslogSeverity;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class FormatDefaults {

    private FormatDefaults() {}

    public final static SyslogFacility FORMAT_DEFAULT_FACILITY = SyslogFacility.LOCAL1;
    public final static SyslogSeverity FORMAT_DEFAULT_SEVERITY = SyslogSeverity.NOTICE;
    public final static String FORMAT_DEFAULT_TAG = "";
    public final static String FORMAT_DEFAULT_HOSTNAME = getHostname();
    /**
     * This -1 is what reaches the formatters as the event date when none is configured.
     */
    public final static long FORMAT_DEFAULT_EVENTDATE = -1L;
    public final static String FORMAT_DEFAULT_PROCESS_ID = "";
    public final static String FORMAT_DEFAULT_MESSAGE_ID = "";
    public final static String FORMAT_DEFAULT_STRUCTURED_DATA = "";
    public final static boolean FORMAT_DEFAULT_EXTENDED_DATE = Boolean.FALSE;
    public final static boolean FORMAT_DEFAULT_BSD_FIRST = Boolean.TRUE;
    public final static boolean FORMAT_DEFAULT_REPLACE_CUSTOM_ONLY = Boolean.TRUE;


    /**
     * Asks the JDK for the local host's name. If that lookup throws UnknownHostException, a fixed
     * fallback name is returned instead, so class loading does not fail.
     */
    private static String getHostname() {

        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "Deseo";
        }
    }
}
