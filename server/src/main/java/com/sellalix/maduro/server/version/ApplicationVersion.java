/*
 * Reads the version from the classpath service info once, at construction, and returns it
 * unchanged afterwards.
 */
package com.sellalix.maduro.server.version;

import java.io.IOException;

import com.sellalix.lib.jenga.monitoring.util.ServiceInfoReader;
import org.springframework.stereotype.Component;

/**
 * The relay version, taken from the build-filtered service-info.properties.
 */
@Component
public class ApplicationVersion {

    private static final String UNKNOWN = "unknown";

    private final String version;

    public ApplicationVersion() {
        String value;
        try {
            value = ServiceInfoReader.readFromClassPath().getVersion();
        } catch (IOException e) {
            value = null;
        }
        // Null covers both a failed read and a file without a version, so version() never returns
        // null.
        version = value != null ? value : UNKNOWN;
    }

    public String version() {
        return version;
    }
}
