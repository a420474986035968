package com.sellalix.maduro.server.logging;

import ch.qos.logback.classic.spi.ILoggingEvent;

import java.util.UUID;

/**
 * Short clone id made of the last characters of a name-based UUID of the upper-cased hostname.
 */
public class CloneIdConverter extends HostnameConverter {

    private final String clone;
    public CloneIdConverter() {
        byte[] bytes = hostname.toUpperCase().getBytes();
        // A UUID string has 36 characters, so substring(31) keeps the last 5; this is computed
        // once per instance.
        clone = UUID.nameUUIDFromBytes(bytes).toString().substring(31);

    }
    @Override
    public String convert(final ILoggingEvent event) {
        return clone;
    }
}
