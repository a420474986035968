/*
 * Checks how HealthStatus turns HealthCheck results into a status. All passing gives running, some
 * failing gives unstable, and all failing gives down. Restarting is not advised while all pass,
 * even when the checks would advise it, and is advised in the down case. The second test shows
 * update() rerunning the checks and replacing the old results. It also shows that an empty check
 * set leaves no results and counts as ok.
 */
package com.sellalix.lib.jenga.monitoring.health;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class HealthStatusTest {

    /**
     * Builds a check with a fixed name, outcome and restart flag. A failing check's message is its
     * name plus " broken".
     */
    private static HealthCheck check(String name, boolean ok, boolean restart) {
        return new HealthCheck() {
            public String checkName() { return name; }
            public CheckResult runCheck() { return ok ? CheckResult.ok(name + " fine") : CheckResult.failure(name + " broken"); }
            public boolean isRestartingAdvised() { return restart; }
        };
    }

    @Test
    void aggregatesChecksIntoRunningUnstableOrDown() {
        HealthStatus running = new HealthStatus(check("a", true, true), check("b", true, true));
        assertThat(running.isOk()).isTrue();
        assertThat(running.getStatus()).isEqualTo(StatusValue.running);
        assertThat(running.isRestartingAdvised()).isFalse();
        // Results are keyed by check name.
        assertThat(running.getResults()).containsOnlyKeys("a", "b");

        HealthStatus unstable = new HealthStatus(check("a", true, true), check("b", false, false));
        assertThat(unstable.isOk()).isFalse();
        assertThat(unstable.getStatus()).isEqualTo(StatusValue.unstable);
        // Restarting is not advised here, since the one failing check does not advise it.
        assertThat(unstable.isRestartingAdvised()).isFalse();
        assertThat(unstable.getResults().get("b").getMessage()).isEqualTo("b broken");

        HealthStatus down = new HealthStatus(check("a", false, false), check("b", false, true));
        assertThat(down.getStatus()).isEqualTo(StatusValue.down);
        assertThat(down.isRestartingAdvised()).isTrue();
    }

    @Test
    void updateRerunsTheChecksAndDropsOldResults() {
        // A one-element array lets the anonymous check read a value the test changes later, as
        // captured locals must be effectively final.
        boolean[] healthy = {false};
        HealthCheck flapping = new HealthCheck() {
            public String checkName() { return "flap"; }
            public CheckResult runCheck() { return new CheckResult("now", healthy[0]); }
            public boolean isRestartingAdvised() { return true; }
        };
        HealthStatus status = new HealthStatus(flapping);
        assertThat(status.getStatus()).isEqualTo(StatusValue.down);

        healthy[0] = true;
        // update() reruns the check and returns the same status, so the result can be read at
        // once.
        assertThat(status.update().getStatus()).isEqualTo(StatusValue.running);
        assertThat(status.isRestartingAdvised()).isFalse();

        status.setChecks(new java.util.HashSet<>());
        // With no checks left, update() leaves no results and the status counts as ok.
        assertThat(status.update().getResults()).isEmpty();
        assertThat(status.isOk()).isTrue();
    }
}
