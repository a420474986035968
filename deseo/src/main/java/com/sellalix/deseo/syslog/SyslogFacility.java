package com.sellalix.deseo.syslog;

/**
 * The facility code of a syslog message, as defined in <a href="https://tools.ietf.org/html/rfc5424">RFC5424</a>.
 */
public enum SyslogFacility {
    KERN, USER, MAIL, DAEMON, AUTH, SYSLOG, LPR, NEWS, UUCP, CRON, AUTHPRIV, FTP, NTP, LAUDIT, LALERT, AT, LOCAL0, LOCAL1, LOCAL2, LOCAL3, LOCAL4, LOCAL5, LOCAL6, LOCAL7;

    /**
     * Cached once because values() returns a new array clone on every call.
     */
    private static final SyslogFacility[] values = SyslogFacility.values();

    /**
     * Returns the {@code SyslogFacility} object corresponding to the specified {@code ordinal}.
     * The ordinal of a {@code SyslogFacility} object is defined according to its position in the
     * list of available {@code SyslogFacility} values as stated in <a href="https://tools.ietf.org/html/rfc5424">RFC5424</a>.
     *
     * @param ordinal The ordinal value corresponding to the {@code SyslogFacility}.
     * @return the {@code SyslogFacility} object corresponding to the specified {@code ordinal}
     */
    public static SyslogFacility fromOrdinal(final int ordinal) {
        // Valid ordinals are 0 to 23, in declaration order; anything else throws
        // ArrayIndexOutOfBoundsException. Reordering the constants changes which facility each
        // code maps to.
        return values[ordinal];
    }
}
