/*
 * Converts between a syslog priority and its facility/severity pair as facility ordinal times 8
 * plus severity ordinal; for example, ordinals 4 and 2 give 34, and 34 splits back into 34/8 = 4
 * and 34%8 = 2.
 */
package com.sellalix.deseo.internal.syslog;

import com.sellalix.deseo.syslog.SyslogFacility;
import com.sellalix.deseo.syslog.SyslogSeverity;

public class SyslogPriority {

    private SyslogPriority() {}

    public static int calculateFrom(final SyslogFacility facility, final SyslogSeverity severity) {
        return facility.ordinal() * 8 + severity.ordinal();
    }

    public static SyslogSeverity severity(final int priority) {
        return SyslogSeverity.fromOrdinal(priority % 8);
    }

    public static SyslogFacility facility(final int priority) {
        return SyslogFacility.fromOrdinal(priority / 8);
    }

}
