/*
 * Gives Logback patterns a fixed host name: the constructor resolves it once, and convert returns
 * it for every event, ignoring the event.
 */
package com.sellalix.maduro.server.logging;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Logback converter printing the local host name, resolved once per instance.
 */
public class HostnameConverter extends ClassicConverter {

    protected final String hostname;

    public HostnameConverter() {
        String name;
        try {
            name = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // If the name lookup fails, construction still succeeds with "localhost".
            name = "localhost";
        }
        hostname = name;
    }

    @Override
    public String convert(final ILoggingEvent event) {
        return hostname;
    }
}
