/*
 * Sums the collection counts and accumulated collection times of all the JVM's garbage collectors
 * into two totals, which update() recomputes.
 */
package com.sellalix.lib.jenga.monitoring.runtime;

import com.sellalix.lib.jenga.monitoring.UpdatableInfo;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

import lombok.Data;

@Data
public class GarbageCollectorInfo implements UpdatableInfo {
    private long collectionCount = 0;
    private long collectionTime = 0;
    @Override
    public UpdatableInfo update() {
        // The totals are reset first because they are rebuilt from cumulative counters, not added
        // to the previous result.
        this.collectionCount = 0;
        this.collectionTime = 0;
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            // A collector reports -1 when a value is undefined; clamping keeps that from lowering
            // the sum, so counts 5 and -1 give 5.
            this.collectionCount += Math.max(0, gc.getCollectionCount());
            this.collectionTime += Math.max(0, gc.getCollectionTime());
        }
        return this;
    }
}
