/*
 * Outcome of one health check: a message, a pass/fail flag and an optional details map. Instances
 * come from the ok and failure factories, and withDetails can be chained onto them.
 */
package com.sellalix.lib.jenga.monitoring.health;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

/**
 * Leaves null fields out of the JSON, so details is omitted until withDetails sets it.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CheckResult {

    private final String message;
    private final boolean ok;

    private Map<String, Object> details = null;

    /**
     * With no arguments the result is a failure whose message is "undefined".
     */
    public CheckResult() {
        this("undefined", false);
    }

    public CheckResult(String message, boolean ok) {
        this.message = message;
        this.ok = ok;
    }

    public static CheckResult ok(String msg) {
        return new CheckResult(msg, true);
    }

    public static CheckResult failure(String msg) {
        return new CheckResult(msg, false);
    }

    /**
     * Stores the given map as it is and returns this same instance, so calls like
     * failure("x").withDetails(map) chain.
     */
    public CheckResult withDetails(Map<String, Object> details) {
        this.details = details;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public boolean isOk() {
        return ok;
    }

    public Map<String, Object> getDetails() {
        return details;
    }
}
