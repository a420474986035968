/*
 * Defines the URL paths of the monitoring endpoints, each built under the "system" root.
 * SystemPath lets callers match a request path back to its endpoint.
 */
package com.sellalix.lib.jenga.monitoring;

import java.util.Arrays;

public class MonitoringConstants {   
    
    public static final String PING_RESPONSE = "pong";
    public static final String SYSTEM_ROOT_PATH = "system";
    public static final String SYSTEM_INFO_ENDPOINT_NAME = "info";
    public static final String SYSTEM_HEALTH_ENDPOINT_NAME = "health";    
    public static final String SYSTEM_HEALTH_ENDPOINT_LEGACY_NAME = "healthcheck";    
    public static final String SYSTEM_PING_ENDPOINT_NAME = "ping";
    public static final String SYSTEM_MAPPINGS_ENDPOINT_NAME = "mappings";
    public static final String SYSTEM_DUMP_ENDPOINT_NAME = "dump";
    public static final String SYSTEM_RUNTIME_ENDPOINT_NAME = "runtime";
    public static final String SYSTEM_PROMETHEUS_ENDPOINT_NAME = "prometheus";
    
    public enum SystemPath {        
        ping(SYSTEM_PING_ENDPOINT_NAME), 
        info(SYSTEM_INFO_ENDPOINT_NAME), 
        health(SYSTEM_HEALTH_ENDPOINT_NAME), 
        healthCheck(SYSTEM_HEALTH_ENDPOINT_LEGACY_NAME), 
        dump(SYSTEM_DUMP_ENDPOINT_NAME),
        runtime(SYSTEM_RUNTIME_ENDPOINT_NAME),
        prometheus(SYSTEM_PROMETHEUS_ENDPOINT_NAME);
        
        private final String path;
        
        private SystemPath(String name){
            // Builds the full path once per constant, so health yields "/system/health" and
            // healthCheck yields "/system/healthcheck".
            this.path = String.format("/%s/%s", SYSTEM_ROOT_PATH, name);
        }
        
        public final String path(){
            return this.path;
        }
        
        /**
         * The match is exact and case-sensitive: "/system/health/" or "/System/health" matches
         * nothing.
         */
        public final boolean matches(String path){
            return this.path.equals(path);
        }
        
        /**
         * Scans the constants in declaration order and returns the first exact match, or null when
         * no constant matches. For example, "/system/ping" gives ping and "/system/mappings" gives
         * null.
         */
        public static SystemPath fromPath(String path){
            return Arrays.stream(SystemPath.values())
                .filter(sp -> sp.matches(path))
                .findFirst()
                .orElse(null)   ;     
        }
    }
}
