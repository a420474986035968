package com.sellalix.deseo.syslog;

/**
 * The severity code of a syslog message, as defined in <a href="https://tools.ietf.org/html/rfc5424">RFC5424</a>.
 */
public enum SyslogSeverity {
    EMERGENCY, ALERT, CRITICAL, ERROR, WARNING, NOTICE, INFO, DEBUG;

    /**
     * Cached once because values() clones the array on every call.
     */
    private static final SyslogSeverity[] values = SyslogSeverity.values();

    /**
     * Returns the {@code SyslogSeverity} object corresponding to the specified {@code ordinal}.
     * The ordinal of a {@code SyslogSeverity} object is defined according to its position in the
     * list of available {@code SyslogSeverity} values as stated in <a href="https://tools.ietf.org/html/rfc5424">RFC5424</a>.
     *
     * @param ordinal The ordinal value corresponding to the {@code SyslogSeverity}.
     * @return the {@code SyslogSeverity} object corresponding to the specified {@code ordinal}
     */
    public static SyslogSeverity fromOrdinal(final int ordinal) {
        // Valid ordinals are 0 (EMERGENCY) to 7 (DEBUG); anything else throws
        // ArrayIndexOutOfBoundsException.
        return values[ordinal];
    }
}
