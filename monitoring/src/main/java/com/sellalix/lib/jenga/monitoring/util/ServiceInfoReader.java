/*
 * Loads service metadata from a properties resource on the system class loader, defaulting to
 * service-info.properties, and wraps the loaded Properties in an anonymous ServiceInfo whose
 * getters look up the matching keys. The properties are read fully and the stream is closed before
 * the object is returned, so later getter calls never touch the resource.
 */
package com.sellalix.lib.jenga.monitoring.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ServiceInfoReader {
    private ServiceInfoReader() {
    }

    public static ServiceInfo readFromClassPath() throws IOException {
        return readFromClassPath("service-info.properties");
    }

    public static ServiceInfo readFromClassPath(String fileName) throws IOException {
        ClassLoader classLoader = ClassLoader.getSystemClassLoader();
        final InputStream resourceAsStream = classLoader.getResourceAsStream(fileName);
        // A missing resource comes back as null from getResourceAsStream and is turned into
        // FileNotFoundException, so callers handle it like other IO failures.
        if (resourceAsStream == null)
            throw new FileNotFoundException("File '" + fileName + "' not found");

        Properties properties = new Properties();
        try (InputStream in = resourceAsStream) {
            properties.load(in);
        }

        return new ServiceInfo() {
            private final Properties info = properties;

            @Override
            public String getName() {
                // Absent keys give null; asMap stores these as they are, except dependencies,
                // which fall back through its catch.
                return info.getProperty(PROP_NAME);
            }

            @Override
            public String getVersion() {
                return info.getProperty(PROP_VERSION);
            }

            @Override
            public String getBuildDate() {
                return info.getProperty(PROP_DATE);
            }

            @Override
            public String getBuildBranch() {
                return info.getProperty(PROP_BRANCH);
            }

            @Override
            public String getBuildCommit() {
                return info.getProperty(PROP_COMMIT);
            }

            @Override
            public String getBuildNumber() {
                return info.getProperty(PROP_BUILD_NUMBER);
            }

            @Override
            public String getDependencies() {
                return info.getProperty(PROP_DEPENDENCIES);
            }
        };
    }
}
