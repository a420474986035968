/*
 * Collects settings for a SyslogConfig through chained with* calls and returns validated copies of
 * them. The builder owns one working SyslogConfig, created either fresh or through the
 * SyslogConfig copy constructor, and each with* call writes one field of it. build copies the
 * working config again and fills in a derived value for maxConcurrentClients. It then runs
 * validate before returning, so cross-field checks happen only at build time and never in the
 * setters.
 */
package com.sellalix.deseo.syslog;

import com.sellalix.deseo.fallback.FallbackPolicy;
import com.sellalix.deseo.observer.SyslogObserver;
import com.sellalix.deseo.pipeline.MultiplePipelinePolicy;
import com.sellalix.deseo.pipeline.PerThreadLinkStorage;
import com.sellalix.deseo.pipeline.PipelineConsumptionPolicy;

import java.util.Objects;

public abstract class BaseSyslogConfigBuilder<B extends BaseSyslogConfigBuilder<B>> {

    /**
     * Working config that every with* call mutates; it is never returned directly, only passed to
     * the copy constructor in build.
     */
    private final SyslogConfig config;

    protected BaseSyslogConfigBuilder() {
        config = new SyslogConfig();
    }

    /**
     * Null is rejected with IllegalArgumentException rather than NullPointerException. The given
     * config is not kept; it only seeds the working copy.
     */
    protected BaseSyslogConfigBuilder(final SyslogConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("Tried to create a SyslogBuilder object from a null configuration");
        }
        this.config = new SyslogConfig(config);
    }

    /**
     * The numeric setters accept any value, negatives included; only the relations checked in
     * validate are enforced.
     */
    public B withMaxConcurrentClients(final int maxConcurrentClients) {
        config.maxConcurrentClients = maxConcurrentClients;
        return self();
    }

    public B withAutoFlushMaxTimeMillis(final int autoFlushMaxTimeMillis) {
        config.autoFlushMaxTimeMillis = autoFlushMaxTimeMillis;
        return self();
    }

    public B withAutoFlushWaitMillis(final int autoFlushWaitMillis) {
        config.autoFlushWaitMillis = autoFlushWaitMillis;
        return self();
    }

    public B withMaxPipelineReinitializationRetries(final int maxPipelineReinitializationRetries) {
        config.maxPipelineReinitializationRetries = maxPipelineReinitializationRetries;
        return self();
    }

    public B withMinInitialPipelineReinitializationWaitMillis(final int minInitialPipelineReinitializationWaitMillis) {
        config.minInitialPipelineReinitializationWaitMillis = minInitialPipelineReinitializationWaitMillis;
        return self();
    }

    public B withMaxInitialPipelineReinitializationWaitMillis(final int maxInitialPipelineReinitializationWaitMillis) {
        config.maxInitialPipelineReinitializationWaitMillis = maxInitialPipelineReinitializationWaitMillis;
        return self();
    }

    public B withMaxPipelineReinitializationWaitMillis(final int maxPipelineReinitializationWaitMillis) {
        config.maxPipelineReinitializationWaitMillis = maxPipelineReinitializationWaitMillis;
        return self();
    }

    public B withPipelineReinitializationWaitFactor(final float pipelineReinitializationWaitFactor) {
        config.pipelineReinitializationWaitFactor = pipelineReinitializationWaitFactor;
        return self();
    }

    public B withPipelineConsumptionPolicy(final PipelineConsumptionPolicy policy) {
        config.pipelineConsumptionPolicy = policy;
        return self();
    }

    public B withMultiplePipelinePolicy(final MultiplePipelinePolicy policy) {
        config.multiplePipelinePolicy = policy;
        return self();
    }

    public B withPerThreadLinkStorage(final PerThreadLinkStorage storage) {
        config.perThreadLinkStorage = storage;
        return self();
    }

    public B withLockFairness(final boolean fairness) {
        config.lockFairness = fairness;
        return self();
    }

    public B withInactivityMaxTimeMillis(final int inactivityMaxTimeMillis) {
        config.inactivityMaxTimeMillis = inactivityMaxTimeMillis;
        return self();
    }

    public B withPeriodicMaxTimeMillis(final int periodicMaxTimeMillis) {
        config.periodicMaxTimeMillis = periodicMaxTimeMillis;
        return self();
    }

    /**
     * Observers accumulate: each call adds one more, and this builder offers no way to remove one.
     */
    public B withObserver(final SyslogObserver observer) {
        requireNotNull(observer);
        config.observers.add(observer);
        return self();
    }

    public B withFallbackPolicy(final FallbackPolicy policy) {
        requireNotNull(policy);
        config.fallbackPolicy = policy;
        return self();
    }

    public B withMaxMessageSize(final int maxMessageSize) {
        config.maxMessageSize = maxMessageSize;
        return self();
    }

    public B withClientName(final String clientName) {
        requireNotNull(clientName);
        config.clientName = clientName;
        return self();
    }

    public B withSyslogId(final String syslogId) {
        requireNotNull(syslogId);
        config.syslogId = syslogId;
        return self();
    }

    /**
     * Example: maxConcurrentClients 0 with autoFlushMaxTimeMillis 500 becomes 1, while with
     * autoFlushMaxTimeMillis 0 it stays 0. The change is made on the copy, so the builder's own
     * value is untouched for later builds.
     */
    public SyslogConfig build() {
        final SyslogConfig newConfig = new SyslogConfig(config);
        if (newConfig.maxConcurrentClients < 1) {
            if (newConfig.autoFlushMaxTimeMillis > 0) {
                newConfig.maxConcurrentClients = 1;
            }
        }
        validate(newConfig);
        return newConfig;
    }

    /**
     * Requires minInitial wait ≤ maxInitial wait ≤ max wait and a factor of at least 1.0; equal
     * values pass, including a factor of exactly 1.0. Example: min 100 with maxInitial 50 throws.
     * Subclasses may override this, and build calls it on every config it returns.
     */
    protected void validate(final SyslogConfig config) {
        if (config.minInitialPipelineReinitializationWaitMillis > config.maxInitialPipelineReinitializationWaitMillis) {
            throw new IllegalArgumentException("Property 'minInitialPipelineReinitializationWaitMillis' must be lower or equal to " +
                    "'maxInitialPipelineReinitializationWaitMillis'");
        }
        if (config.maxPipelineReinitializationWaitMillis < config.maxInitialPipelineReinitializationWaitMillis) {
            throw new IllegalArgumentException("Property 'maxPipelineReinitializationWaitMillis' must be greater or equal to " +
                    "'maxInitialPipelineReinitializationWaitMillis'");
        }
        if (config.pipelineReinitializationWaitFactor < 1.0f) {
            throw new IllegalArgumentException("Property 'pipelineReinitializationWaitFactor' must be above 1.0");
        }
    }

    /**
     * The cast holds when a subclass passes itself as B.
     */
    @SuppressWarnings("unchecked")
    private B self() {
        return (B) this;
    }

    /**
     * Throws IllegalArgumentException at the first null argument; the with* methods pass a single
     * value each.
     */
    private void requireNotNull(final Object... objects) {
        for (Object o : objects) {
            if (Objects.isNull(o)) {
                throw new IllegalArgumentException("Tried to configure a Syslog object with a null value");
            }
        }
    }

}
