/*
 * Contract for info objects that recompute their fields and return themselves.
 */
package com.sellalix.lib.jenga.monitoring;

public interface UpdatableInfo {
    
    UpdatableInfo update();
}
