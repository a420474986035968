/*
 * Shared base for pipelines: holds the ordinal-based name, usage timestamps, custom syslog header
 * overrides, pipeline observers and a statistics object. Client and syslog ids are read from the
 * InternalDataNotifier given at construction, and that notifier's observers also decide whether
 * statistics really count or are a no-op. Stage lookups such as bufferStage, proxyStage and
 * doesBuffering go through stream and stageOfStageType, which subclasses supply. Header overrides
 * are kept in one SyslogHeaderFields instance that every setter and custom*OrValue call shares.
 */
package com.sellalix.deseo.internal.pipeline;

import com.sellalix.deseo.internal.observer.InternalDataNotifier;
import com.sellalix.deseo.internal.observer.NoOpPipelineStatistics;
import com.sellalix.deseo.internal.pipeline.observer.PipelineObserver;
import com.sellalix.deseo.internal.syslog.SyslogHeaderFields;
import com.sellalix.deseo.observer.PipelineStatistics;
import com.sellalix.deseo.observer.SyslogObserver;
import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.stage.BufferStage;
import com.sellalix.deseo.stage.ProxyStage;
import com.sellalix.deseo.stage.Stage;
import com.sellalix.deseo.stage.StageType;
import com.sellalix.deseo.syslog.SyslogFacility;
import com.sellalix.deseo.syslog.SyslogSeverity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

// ABSTRACT PIPELINE -------------------------------------------------------------------------------------------------/

public abstract class AbstractPipeline implements Pipeline {

    /// metadata

    protected volatile long            lastTimeUsed = 0L;
    /**
     * This and lastTimeReinitialized start at construction time, while lastTimeUsed stays 0 until
     * updateLastTimeUsed runs; volatile makes a write from one thread visible to reads from other
     * threads.
     */
    protected volatile long            lastTimeActive = System.currentTimeMillis();
    protected volatile long lastTimeReinitialized = System.currentTimeMillis();
    /**
     * Source of clientId, syslogId and the observer list that createStatistics inspects.
     */
    protected final InternalDataNotifier notifier;

    private final PipelineStatistics statistics;

    /**
     * Built as "Pipeline" plus the ordinal, so ordinal 3 gives "Pipeline3".
     */
    private final String ordinalBasedName;   // ID
    private final int ordinal;

    /// Metadata

    protected final List<PipelineObserver> observers;

    /**
     * Not final and package-private, so classes in this package can reach or replace the holder.
     */
    SyslogHeaderFields customSyslogHeaderFields;    // package-private

    // METADATA ------------------------------------------------------------------------------------------------------/

    @Override
    public String name() {
        return ordinalBasedName;
    }

    @Override
    @Nonnull
    public BufferStage bufferStage() {
        // Unlike proxyStage, a missing buffer is not tolerated: null or a non-BufferStage result
        // ends in an AssertionError whether or not assertions are enabled.
        Stage bufferStage = stageOfStageType(StageType.BUFFER);
        if (bufferStage instanceof BufferStage bs) {
            return bs;
        } else {
            throw new AssertionError("Pipeline with invalid buffer");
        }
    }

    @Override
    public boolean doesBuffering() {
        // True if at least one stage buffers; an empty stream gives false.
        return stream().anyMatch(Stage::doesBuffering);
    }

    @Override
    @Nullable
    public ProxyStage proxyStage() {
        // A missing proxy stage, or one that is not a ProxyStage, yields null.
        Stage proxyStage = stageOfStageType(StageType.PROXY);
        if (proxyStage instanceof ProxyStage ps) {
            return ps;
        } else {
            return null;
        }
    }

    /// custom syslog header fields

    @Override
    public boolean hasCustomSyslogHeaderFields() {
        // Each header method here delegates to the single shared holder; which value wins in a
        // custom*OrValue call, stored or argument, is decided there.
        return customSyslogHeaderFields.hasValues();
    }

    @Override
    public void setCustomSyslogHeaderFields(
            @Nullable SyslogSeverity severity, @Nullable SyslogFacility facility, @Nullable String tag, @Nullable String hostName, @Nullable Long eventDate) {
        customSyslogHeaderFields.setValues(severity, facility, tag, hostName, eventDate);
    }

    @Override
    public void setCustomSyslogHeaderFields(
            @Nullable SyslogSeverity severity, @Nullable SyslogFacility facility, @Nullable String tag, @Nullable String hostName, @Nullable Long eventDate,
            @Nullable String processId, @Nullable String messageId, @Nullable String structuredData) {
        customSyslogHeaderFields.setValues(severity, facility, tag, hostName, eventDate, processId, messageId, structuredData);
    }

    @Override
    public void resetCustomSyslogHeaderFields() {
        customSyslogHeaderFields.resetValues();
    }

    @Override
    public SyslogFacility customFacilityOrValue(@Nullable SyslogFacility value) {
        return customSyslogHeaderFields.facilityOrValue(value);
    }

    @Override
    public SyslogSeverity customSeverityOrValue(@Nullable SyslogSeverity value) {
        return customSyslogHeaderFields.severityOrValue(value);
    }

    @Override
    public String customTagOrValue(@Nullable String value) {
        return customSyslogHeaderFields.tagOrValue(value);
    }

    @Override
    public String customHostNameOrValue(@Nullable String value) {
        return customSyslogHeaderFields.hostNameOrValue(value);
    }

    @Override
    public Long customEventDateOrValue(@Nullable Long value) {
        return customSyslogHeaderFields.eventDateOrValue(value);
    }

    @Override
    public String customProcessIdOrValue(@Nullable String value) {
        return customSyslogHeaderFields.processIdOrValue(value);
    }

    @Override
    public String customMessageIdOrValue(@Nullable String value) {
        return customSyslogHeaderFields.messageIdOrValue(value);
    }

    @Override
    public String customStructuredDataOrValue(@Nullable String value) {
        return customSyslogHeaderFields.structuredDataOrValue(value);
    }

    /// last-times

    @Override
    public int ordinal() {
        return ordinal;
    }

    @Override
    public long lastTimeUsed() {
        return lastTimeUsed;
    }

    @Override
    public void updateLastTimeUsed() {
        // Wall-clock milliseconds, the same clock as the initial lastTimeActive and
        // lastTimeReinitialized values.
        lastTimeUsed = System.currentTimeMillis();
    }

    @Override
    public long lastTimeActive() {
        return lastTimeActive;
    }

    @Override
    public void updateLastTimeActive() {
        lastTimeActive = System.currentTimeMillis();
    }

    @Override
    public long lastTimeReinitialized() {
        return lastTimeReinitialized;
    }

    @Override
    @Nonnull
    public PipelineStatistics statistics() {
        return statistics;
    }

    @Override
    @Nonnull
    public InternalDataNotifier notifier() {
        return notifier;
    }

    @Override
    public String clientId() {
        // The default notifier turns a blank configured id into "null", and the no-op notifier
        // always returns "null".
        return notifier.clientId();
    }

    @Override
    public String syslogId() {
        return notifier.syslogId();
    }

    @Override
    public void addObserver(PipelineObserver observer) {
        // Appends with no duplicate check, so adding the same observer twice keeps both entries.
        observers.add(observer);
    }

    @Override
    @Nonnull
    public String initializationInfo() {
        return "";
    }

    // PIPELINE ------------------------------------------------------------------------------------------------------/

    protected AbstractPipeline(int ordinal, InternalDataNotifier notifier) {
        // Only checked when assertions are enabled; otherwise a negative ordinal gives a name like
        // "Pipeline-1".
        assert ordinal >= 0;
        this.notifier = notifier;
        this.ordinalBasedName = "Pipeline" + ordinal;
        this.ordinal = ordinal;
        // Runs before observers and customSyslogHeaderFields are assigned and before any subclass
        // fields are set, so an override must not depend on them.
        this.statistics = createStatistics(notifier);
        this.observers = new ArrayList<>();
        this.customSyslogHeaderFields = new SyslogHeaderFields();
    }

    protected PipelineStatistics createStatistics(InternalDataNotifier notifier) {
        SyslogObserver[] observers = notifier.observers();
        // Example: observers with periods 0 and 60 match, so statistics count; the no-op
        // notifier's empty array, or all periods 0, selects NoOpPipelineStatistics.
        if (observers.length > 0 && Arrays.stream(observers).anyMatch(o -> o.statisticsPeriod() > 0)) {
            return new PipelineStatistics(this);
        }
        return new NoOpPipelineStatistics(this);
    }

}
