package com.sellalix.maduro.server.version;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.springframework.stereotype.Component;

/**
 * The relay version, taken from the build-filtered service-info.properties.
 */
@Component
public class ApplicationVersion {

    private static final String UNKNOWN = "unknown";

    private final String version;

    public ApplicationVersion() {
        String value = null;
        try (InputStream in = ApplicationVersion.class.getResourceAsStream("/service-info.properties")) {
            if (in != null) {
                Properties props = new Properties();
                props.load(in);
                value = props.getProperty("service.version");
            }
        } catch (IOException e) {
            value = null;
        }
        version = value != null ? value : UNKNOWN;
    }

    public String version() {
        return version;
    }
}
