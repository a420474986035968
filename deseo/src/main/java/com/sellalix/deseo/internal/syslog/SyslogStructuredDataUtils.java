/*
 * Checks whether a whole string is either a lone "-" or a run of structured-data elements, using
 * one regular expression compiled once when the class loads.
 */
package com.sellalix.deseo.internal.syslog;

import java.util.regex.Pattern;

public class SyslogStructuredDataUtils {

    private SyslogStructuredDataUtils() {}

    /**
     * Built by the static method below during class initialization, so every call reuses the same
     * Pattern.
     */
    private static final Pattern structuredDataPattern = Pattern.compile(structuredDataPattern());

    public static boolean isValidStructuredData(final String value) {
        return structuredDataPattern.matcher(value).matches();
    }

    private static String structuredDataPattern() {
        // See RFC5424 structured data grammar for details
        final String sdIdChars = "[\\x21\\x23-\\x3c\\x3e-\\x5c\\x5e-\\x7e]";
        final String sdIdRegex = sdIdChars + "{1,32}";
        final String paramNameRegex = sdIdRegex;
        // A value character is anything except a quote, a backslash or a closing bracket, or else
        // one of those three escaped by a backslash.
        final String paramValueChar = "(?:[^\"\\\\\\]]|\\\\[\"\\\\\\]])";
        final String paramValueRegex = "\"" + paramValueChar + "*\"";
        final String sdParamRegex = paramNameRegex + "=" + paramValueRegex;
        final String sdElementRegex = "\\[" + sdIdRegex + "(?:\\x20" + sdParamRegex + ")*\\]";
        // Anchored, so an empty string is rejected; elements sit back to back with no separator,
        // as in [a x="1"][b].
        return "^(?:-|(?:" + sdElementRegex + ")+)$";
    }

}
