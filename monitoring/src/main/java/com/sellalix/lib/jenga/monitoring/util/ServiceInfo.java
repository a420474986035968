/*
 * Describes a service's name, version and build metadata under fixed property keys, and flattens
 * it into an insertion-ordered map keyed by those property names.
 */
package com.sellalix.lib.jenga.monitoring.util;

import java.util.LinkedHashMap;
import java.util.Map;

public interface ServiceInfo {
    String PROP_NAME = "service.name";
    String PROP_VERSION = "service.version";
    String PROP_DATE = "service.build.date";
    String PROP_BRANCH = "service.build.branch";
    String PROP_COMMIT = "service.build.commit";
    String PROP_BUILD_NUMBER = "service.build.number";
    String PROP_DEPENDENCIES = "service.dependencies";

    String getName();

    String getVersion();

    String getBuildDate();

    String getBuildBranch();

    String getBuildCommit();

    String getBuildNumber();

    String getDependencies();

    default Map<String, Object> asMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(PROP_NAME, getName());
        map.put(PROP_VERSION, getVersion());
        map.put(PROP_DATE, getBuildDate());
        map.put(PROP_BRANCH, getBuildBranch());
        map.put(PROP_COMMIT, getBuildCommit());
        map.put(PROP_BUILD_NUMBER, getBuildNumber());
        String dependencies = getDependencies();
        // Dependencies become a String array split on commas with surrounding whitespace removed,
        // so " a , b" gives ["a","b"]; when the value is null, trim throws and the catch stores
        // the raw null instead.
        try {
            map.put(PROP_DEPENDENCIES, dependencies.trim().split("\\s*,\\s*"));
        } catch (Exception err) {
            map.put(PROP_DEPENDENCIES, dependencies);
        }
        return map;
    }
}
