/*
 * Snapshot of the current time and of the uptime since a fixed start instant. The constructor
 * records the start and calls update, and each later update refreshes every field except
 * startInstant.
 */
package com.sellalix.lib.jenga.monitoring.info;

import com.sellalix.lib.jenga.monitoring.UpdatableInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Data;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

@Data
public class TimeInfo   implements UpdatableInfo {    
    
    private long timestamp;
    private String startTime;
    
    private String dateUTC;
    private String dateByZone;
    private String zoneName;
    private String uptime;
    
    @JsonIgnore
    private ZoneId zoneId;
    
    @JsonIgnore
    private final Instant startInstant;

    public TimeInfo() {
        this(Instant.now());
    }

    public TimeInfo(Instant now) {
        this.startInstant = now;     
        update();
    }    
    
    @Override
    public TimeInfo update() {
        final Instant now = Instant.now();
        this.timestamp = now.toEpochMilli();
        // The system default zone is read again on every update, so a change to it shows up in the
        // next snapshot.
        this.zoneId = ZoneId.systemDefault();
        this.zoneName = zoneId.getId();
        this.dateUTC = DateTimeFormatter.ISO_INSTANT.format(now);
        this.dateByZone = DateTimeFormatter.ISO_DATE_TIME.format(now.atZone(zoneId));
        // Produces an ISO-8601 duration: a 90-second uptime gives "PT1M30S".
        this.uptime = Duration.between(startInstant, Instant.now()).toString();
        this.startTime = DateTimeFormatter.ISO_INSTANT.format(startInstant);
        return this;
    }
}
