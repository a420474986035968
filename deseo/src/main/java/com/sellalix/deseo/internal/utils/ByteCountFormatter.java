/*
 * Formats byte counts as short strings with one decimal place, in powers of 1000 with SI prefixes
 * or powers of 1024 with binary prefixes. String.format uses the default locale, so the decimal
 * separator can differ between systems.
 */
package com.sellalix.deseo.internal.utils;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

public class ByteCountFormatter {

    private ByteCountFormatter() {
        throw new AssertionError("Utility class, should not be instantiated");
    }

    /**
     * Example: 1,234,567 passes the threshold once, becomes 1234 with the prefix at 'M', and
     * prints as "1.2 MB"; 1500 skips the loop and prints as "1.5 kB".
     */
    public static String formatByteCountSI(long byteCount) {
        if (-1000L < byteCount && byteCount < 1000L) {
            return byteCount + " B";
        }

        final CharacterIterator ci = new StringCharacterIterator("kMGTPE");
        // Stopping below 999,950 rather than below 1,000,000 prevents a result such as "1000.0
        // kB"; a value like 999,999 moves on to "1.0 MB" instead.
        while (byteCount <= -999_950L || byteCount >= 999_950L) {
            byteCount /= 1000L;
            ci.next();
        }

        return String.format("%.1f %cB", byteCount / 1000.0, ci.current());
    }

    public static String formatByteCountBinary(final long byteCount) {
        // Math.abs(Long.MIN_VALUE) overflows and stays negative, so that single value is clamped
        // to Long.MAX_VALUE.
        final long absB = byteCount == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(byteCount);
        if (absB < 1024) {
            return byteCount + " B";
        }
        long value = absB;
        final CharacterIterator ci = new StringCharacterIterator("KMGTPE");
        // Runs for at most five steps, for i = 40, 30, 20, 10 and 0; each step divides by 1024 and
        // advances the prefix one letter past 'K'.
        for (int i = 40; i >= 0 && absB > 0xFFFCCCCCCCCCCCCL >> i; i -= 10) {
            value >>= 10;
            ci.next();
        }
        // The loop worked on the magnitude only, so the original sign is reapplied before
        // printing.
        value *= Long.signum(byteCount);
        return String.format("%.1f %ciB", value / 1024.0, ci.current());
    }

}
