package com.sellalix.lib.jenga.echo.spec;

/**
 * HTTP request methods a handler can serve.
 */
public enum RequestMethod {
    GET, HEAD, POST, PUT, PATCH, DELETE, OPTIONS, TRACE, CONNECT;

    /**
     * Exact, case-sensitive name match. Returns null for an unknown or null method.
     */
    public static RequestMethod parse(String method) {
        for (RequestMethod m : values()) {
            if (m.name().equals(method)) {
                return m;
            }
        }
        return null;
    }
}
