/*
 * The three health levels that HealthStatus.update assigns.
 */
package com.sellalix.lib.jenga.monitoring.health;

public enum StatusValue {
    running, unstable, down
}
