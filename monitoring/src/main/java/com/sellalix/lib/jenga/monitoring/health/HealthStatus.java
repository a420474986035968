/*
 * Aggregates a set of HealthChecks into one status. Each constructor stores the checks and then
 * calls update, which runs every check, records its result by name, and derives running, unstable
 * or down plus a restart hint.
 */
package com.sellalix.lib.jenga.monitoring.health;

import com.sellalix.lib.jenga.monitoring.UpdatableInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Data;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@Data   
public class HealthStatus implements UpdatableInfo {    
        
    private boolean ok;
    private StatusValue status;
    private Map<String, CheckResult> results = new HashMap<>();
    @JsonIgnore
    private Set<HealthCheck> checks;        
    
    private boolean restartingAdvised;     

    public HealthStatus() {            
        this.checks =  new HashSet<>();
        this.update();        
    }

    public HealthStatus(Set<HealthCheck> checks) {
        // A null set becomes an empty one, so update never iterates null.
        this.checks = (checks != null ? checks : new HashSet<>());
        this.update();
    }
    
    public HealthStatus(HealthCheck... checks) {
        this.checks = new HashSet<>();
        if (checks != null && checks.length > 0) {
            this.checks.addAll(Arrays.asList(checks));            
        }
        this.update();
    }
    
    /**
     * Resets the outputs before each run, so a new call leaves nothing over from the previous one.
     * The set is a HashSet by default, so the order in which checks run is not defined.
     */
    @Override
    public HealthStatus update() {        
        status = StatusValue.running;
        results.clear();
        restartingAdvised = false;
        int failures = 0;
        for (HealthCheck check : checks) {
            CheckResult result = check.runCheck();
            // Two checks with the same name share one key: the later result overwrites the earlier
            // one, but both failures are still counted.
            results.put(check.checkName(), result);
            if (!result.isOk()) {
                failures++;
                // Restarting is advised if any failing check advises it; passing checks are
                // ignored.
                restartingAdvised |= check.isRestartingAdvised();
            }
        }
        // With 4 checks, 1 failure gives unstable and 4 failures give down. With no checks,
        // failures stays 0 and the status is running.
        if (failures > 0) {
            status = StatusValue.unstable;
            if (failures == checks.size()) {
                status = StatusValue.down;
            }            
        }
        this.ok = (status == StatusValue.running);
        return this;
    }

}
