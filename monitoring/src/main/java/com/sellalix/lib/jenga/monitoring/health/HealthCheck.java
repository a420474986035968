/*
 * Contract for a named probe whose failure can also flag that restarting is advised.
 */
package com.sellalix.lib.jenga.monitoring.health;

public interface HealthCheck {

    public String checkName();

    public default String description() {
        return "";
    }

    public CheckResult runCheck();
    
    public default boolean isRestartingAdvised() {
        return false;
    }
    
}
