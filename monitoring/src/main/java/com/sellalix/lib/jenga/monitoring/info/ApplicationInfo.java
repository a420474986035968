/*
 * Gathers monitoring data for the application: the manifest's main attributes as strings, the
 * service map loaded from the class path, and a TimeInfo. The constructor reads the service map
 * once and refreshes the time. update() refreshes only the time. The manifest stays empty until
 * setManifestAttributes is called.
 */
package com.sellalix.lib.jenga.monitoring.info;

import com.sellalix.lib.jenga.monitoring.UpdatableInfo;
import com.sellalix.lib.jenga.monitoring.util.ServiceInfoReader;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.Manifest;

import lombok.Data;

/**
 * The application's manifest main attributes, its service-info.properties (null when that file is
 * not on the class path) and its time info.
 */
@Data
public class ApplicationInfo implements UpdatableInfo {
    private Map<String, String> manifest = new LinkedHashMap<>();
    private Map<String, Object> service;
    private TimeInfo time = new TimeInfo();

    public ApplicationInfo() {
        try {
            this.service = ServiceInfoReader.readFromClassPath().asMap();
        } catch (IOException e) {
            // A read failure leaves the service map null instead of failing construction.
            this.service = null;
        }
        this.update();
    }

    public void setManifestAttributes(Manifest manifest) {
        Map<String, String> attributes = new LinkedHashMap<>();
        // Keys and values are turned into strings with String.valueOf.
        manifest.getMainAttributes().forEach((k, v) -> attributes.put(String.valueOf(k), String.valueOf(v)));
        this.manifest = attributes;
    }

    @Override
    public ApplicationInfo update() {
        time.update();
        return this;
    }
}
