/*
 * Formats byte counts as truncated whole megabytes: 3,145,728 gives "3m".
 */
package com.sellalix.lib.jenga.monitoring.util;

public class Formatter {
    private Formatter() {
    }

    public static String valueInMegaBytes(long value) {
        return value / 1024 / 1024 + "m";
    }
}
