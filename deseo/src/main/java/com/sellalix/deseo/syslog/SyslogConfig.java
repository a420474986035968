package com.sellalix.deseo.syslog;

import com.sellalix.deseo.fallback.DroppingFallback;
import com.sellalix.deseo.fallback.FallbackPolicy;
import com.sellalix.deseo.observer.SyslogObserver;
import com.sellalix.deseo.pipeline.MultiplePipelinePolicy;
import com.sellalix.deseo.pipeline.PerThreadLinkStorage;
import com.sellalix.deseo.pipeline.PipelineConsumptionPolicy;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * {@code SyslogConfig} is the immutable configuration class {@link Syslog} objects.
 * <p>
 * Instances of this class are obtained through {@code SyslogConfig}'s embedded
 * {@link SyslogConfig.SyslogConfigBuilder} class following this pattern:
 * <pre> {@code
 * SyslogConfig syslogConfig = new SyslogConfig.SyslogConfigBuilder()
 * .withMaxConcurrentClients(10)
 * .withAutoFlushMaxTimeMillis(3000)
 * .build();}</pre>
 * <h1 id="config_overview">Overview of configuration options</h1>
 * <ul>
 * <li>{@code maxConcurrentClients} sets the maximum number of threads that
 * can simultaneously interact with the same {@link Syslog} instance.</li>
 * <li>{@code autoFlushMaxTimeMillis} sets the maximum time a {@link Syslog}
 * object will be waiting for a {@code flush} operation to finish before a new
 * automatic {@code flush} is enforced.</li>
 * <li>{@code autoFlushWaitMillis} sets the time threads executing a {@code log}
 * operation will be waiting for the {@code flush} operation to finish.</li>
 * <li>{@code maxPipelineReinitializationRetries} sets the number of times a
 * {@link Pipeline} will try to reinitialize itself in case it is interrupted
 * while pushing the last batch of messages it reserved at the moment of closing.</li>
 * <li>{@code minInitialPipelineReinitializationWaitMillis} defines the initial
 * time a {@link Pipeline} will wait before trying again to reinitialize
 * itself, in milliseconds.</li>
 * <li>{@code maxInitialPipelineReinitializationWaitMillis} defines the maximum
 * time a {@link Pipeline} will wait before trying again to reinitialize
 * itself, in milliseconds.</li>
 * <li>{@code pipelineReinitializationWaitFactor} defines by how much the wait time
 * set by {@code maxInitialPipelineReinitializationWaitMillis} should be multiplied
 * after each consecutive pipeline initialization failure.</li>
 * <li>{@code pipelineConsumptionPolicy} defines the message reservation policy
 * for a {@link Pipeline}.</li>
 * <li>{@code multiplePipelinePolicy} defines the {@link Link} to {@link Pipeline}
 * assignment policy for a {@link Syslog} object.</li>
 * <li>{@code perThreadLinkStorage} only applies to the {@code PER_THREAD}
 * multiple {@link Pipeline} policy and defines how assigned {@link Link}s are
 * stored per thread.</li>
 * <li>{@code lockFairness} enables the use of the <i>fair</i> constructor of
 * {@link ReentrantLock} as a {@link Syslog} object's main lock. When
 * this option is enabled, lock access to threads waiting on it will be performed
 * in an historical thread waiting time line first-in-first-out fashion.
 * When that option is disabled (default), when the lock is released,
 * all threads waiting on it will race in a non-fair fashion to gain access to it.</li>
 * <li>{@code inactivityMaxTimeMillis} sets the maximum allowed time the
 * application can be simultaneously inactive regarding messages logged and
 * sent to the {@link SyslexServer}, in milliseconds. After that time is reached,
 * {@link Syslog#startingConfiguration()}'s {@code inactivityMaxTimeMillis}
 * configure the maximum allowed time of app inactivity in logs. After that time
 * is reached, a provisional period during which log inactivity will be wide
 * open ends and syslog inactivity measurement and notification towards the
 * {@link SyslexServer}s will start. </li>
 * <li>{@code periodicMaxTimeMillis} sets the maximum allowed time of non recurring
 * {@code logAlive} {@link Syslog} operations.</li>
 * <li>{@code observers} the list of {@link SyslogObserver} objects used to
 * configure forwarding and discarding rules for messages received by the
 * {@link Syslog} object.</li>
 * <li>{@code maxMessageSize} configures how many UTF-8 characters a message
 * can have, so the amount of memory used by the {@link Pipeline Pipelines}
 * can be calculated, and hence, the fallback policy limit violations.</li>
 * <li>{@code clientName} specifies a specific name for this client IP or hostname</li>
 * <li>{@code syslogId} syslog header has an specific optial Message ID field.
 * This config allow you to asign it.</li>
 * </ul>
 */
public class SyslogConfig {

    //String used to separate each key=value pair when calling toString()
    static final String TO_STRING_DELIMITER = ", ";

    //Maximum number of threads that can simultaneously use the same Syslog object
    int maxConcurrentClients = 0;

    //Maximum time threads can WAIT for an automatic flush operation to finish
    int autoFlushMaxTimeMillis = 1000;

    //Maximum time threads can SWEEP for an automatic flush operation
    int autoFlushWaitMillis = 200;

    //Configure pipeline reinitialization attempts
    int maxPipelineReinitializationRetries = 10;
    /**
     * Reinitialization waits, in milliseconds. If each consecutive failure multiplies the wait by
     * the factor, as the class documentation describes, a 2000 ms wait becomes 2800 ms and then
     * 3920 ms.
     */
    int minInitialPipelineReinitializationWaitMillis = 500;
    int maxInitialPipelineReinitializationWaitMillis = 2000;
    int maxPipelineReinitializationWaitMillis = 30000;
    float pipelineReinitializationWaitFactor = 1.4f;

    //Pipeline consumption policy
    PipelineConsumptionPolicy pipelineConsumptionPolicy = PipelineConsumptionPolicy.CONSUME_ALL;

    //Multiple pipeline allocation policy
    MultiplePipelinePolicy multiplePipelinePolicy = MultiplePipelinePolicy.PER_THREAD;

    //Per-thread pipeline mapping
    PerThreadLinkStorage perThreadLinkStorage = PerThreadLinkStorage.THREADLOCAL;

    //Fair lock mode
    boolean lockFairness = false;

    //logAlive operation recurring configuration
    int inactivityMaxTimeMillis = 300000;
    /**
     * 300000 ms is 5 minutes of inactivity; 600000 ms is 10 minutes for the periodic limit.
     */
    int periodicMaxTimeMillis = 600000;

    //Observers
    Set<SyslogObserver> observers = new HashSet<>();

    //Fallback policy configuration
    FallbackPolicy fallbackPolicy = new DroppingFallback();
    /**
     * 1024 * 1024 * 32 = 33,554,432, which fits in an int.
     */
    int maxMessageSize = 1024*1024*32; //32 MBytes

    /**
     * Runs for every instance, copies included, before a constructor body runs; the copy
     * constructor then replaces it with the source's name.
     */
    String clientName = defaultClientName();
    /**
     * A fresh random id for each config built from scratch. The copy constructor keeps the
     * source's id, so a config and its copies share one syslogId.
     */
    String syslogId = String.valueOf(UUID.randomUUID());

    public int maxConcurrentClients() {
        return maxConcurrentClients;
    }

    public int autoFlushMaxTimeMillis() {
        return autoFlushMaxTimeMillis;
    }

    public int autoFlushWaitMillis() {
        return autoFlushWaitMillis;
    }

    public int maxPipelineReinitializationRetries() {
        return maxPipelineReinitializationRetries;
    }

    public int minInitialPipelineReinitializationWaitMillis() {
        return minInitialPipelineReinitializationWaitMillis;
    }

    public int maxInitialPipelineReinitializationWaitMillis() {
        return maxInitialPipelineReinitializationWaitMillis;
    }

    public int maxPipelineReinitializationWaitMillis() {
        return maxPipelineReinitializationWaitMillis;
    }

    public float pipelineReinitializationWaitFactor() {
        return pipelineReinitializationWaitFactor;
    }

    public PipelineConsumptionPolicy pipelineConsumptionPolicy() {
        return pipelineConsumptionPolicy;
    }

    public MultiplePipelinePolicy multiplePipelinePolicy() {
        return multiplePipelinePolicy;
    }

    public PerThreadLinkStorage perThreadLinkStorage() {
        return perThreadLinkStorage;
    }

    public boolean lockFairness() {
        return lockFairness;
    }

    public int inactivityMaxTimeMillis() {
        return inactivityMaxTimeMillis;
    }

    public int periodicMaxTimeMillis() {
        return periodicMaxTimeMillis;
    }

    /**
     * A new unmodifiable set on every call, so callers cannot change this config's observers
     * through it. Set.copyOf throws if the set holds a null element.
     */
    public Set<SyslogObserver> observers() {
        //Unmodifiable copy
        return Set.copyOf(this.observers);
    }

    public FallbackPolicy fallbackPolicy() {
        return fallbackPolicy;
    }

    public int maxMessageSize() {
        return maxMessageSize;
    }

    public String clientName() {
        return clientName;
    }

    /**
     * Not cached: each call repeats the hostname lookup and the process query.
     */
    public String clientId() {
        return clientIdFromClientName();
    }

    public String syslogId() {
        return syslogId;
    }

    @Override
    public String toString() {
        // Prints the derived clientId rather than clientName, so building this string also
        // performs a hostname lookup.
        return this.getClass().getSimpleName() + " [" +
                "maxConcurrentClients=" + maxConcurrentClients + TO_STRING_DELIMITER +
                "autoFlushMaxTimeMillis=" + autoFlushMaxTimeMillis + TO_STRING_DELIMITER +
                "autoFlushWaitMillis=" + autoFlushWaitMillis + TO_STRING_DELIMITER +
                "maxPipelineReinitializationRetries=" + maxPipelineReinitializationRetries + TO_STRING_DELIMITER +
                "minInitialPipelineReinitializationWaitMillis=" + minInitialPipelineReinitializationWaitMillis + TO_STRING_DELIMITER +
                "maxInitialPipelineReinitializationWaitMillis=" + maxInitialPipelineReinitializationWaitMillis + TO_STRING_DELIMITER +
                "maxPipelineReinitializationWaitMillis=" + maxPipelineReinitializationWaitMillis + TO_STRING_DELIMITER +
                "pipelineReinitializationWaitFactor=" + pipelineReinitializationWaitFactor + TO_STRING_DELIMITER +
                "pipelineConsumptionPolicy=" + pipelineConsumptionPolicy + TO_STRING_DELIMITER +
                "multiplePipelinePolicy=" + multiplePipelinePolicy + TO_STRING_DELIMITER +
                "perThreadLinkStorage=" + perThreadLinkStorage + TO_STRING_DELIMITER +
                "lockFairness=" + lockFairness + TO_STRING_DELIMITER +
                "inactivityMaxTimeMillis=" + inactivityMaxTimeMillis + TO_STRING_DELIMITER +
                "periodicMaxTimeMillis=" + periodicMaxTimeMillis + TO_STRING_DELIMITER +
                "observers=" + observersToString() + TO_STRING_DELIMITER +
                "fallbackPolicy=" + fallbackPolicy.getClass().getSimpleName() + TO_STRING_DELIMITER +
                "maxMessageSize=" + maxMessageSize + TO_STRING_DELIMITER +
                "clientId=" + clientIdFromClientName() + TO_STRING_DELIMITER +
                "syslogId=" + syslogId + "]";
    }

    SyslogConfig() {}

    /**
     * The observer set is copied into a new HashSet, so adding or removing observers on one config
     * does not affect the other. The observer objects and the fallback policy stay shared by
     * reference.
     */
    SyslogConfig(SyslogConfig other) {
        this.maxConcurrentClients = other.maxConcurrentClients;
        this.autoFlushMaxTimeMillis = other.autoFlushMaxTimeMillis;
        this.autoFlushWaitMillis = other.autoFlushWaitMillis;
        this.maxPipelineReinitializationRetries = other.maxPipelineReinitializationRetries;
        this.minInitialPipelineReinitializationWaitMillis = other.minInitialPipelineReinitializationWaitMillis;
        this.maxInitialPipelineReinitializationWaitMillis = other.maxInitialPipelineReinitializationWaitMillis;
        this.maxPipelineReinitializationWaitMillis = other.maxPipelineReinitializationWaitMillis;
        this.pipelineReinitializationWaitFactor = other.pipelineReinitializationWaitFactor;
        this.pipelineConsumptionPolicy = other.pipelineConsumptionPolicy;
        this.multiplePipelinePolicy = other.multiplePipelinePolicy;
        this.perThreadLinkStorage = other.perThreadLinkStorage;
        this.lockFairness = other.lockFairness;
        this.inactivityMaxTimeMillis = other.inactivityMaxTimeMillis;
        this.periodicMaxTimeMillis = other.periodicMaxTimeMillis;
        this.observers = new HashSet<>(other.observers);
        this.fallbackPolicy = other.fallbackPolicy;
        this.maxMessageSize = other.maxMessageSize;
        this.clientName = other.clientName;
        this.syslogId = other.syslogId;
    }

    /**
     * Observers appear in HashSet iteration order, which is unspecified and may vary between runs.
     */
    private String observersToString() {
        return "{" +
                observers.stream()
                        .map(this::observerToString)
                        .collect(Collectors.joining(TO_STRING_DELIMITER)) +
                "}";
    }

    /**
     * Renders an observer as "[type=X, minimumSeverity=..., statisticsPeriod=...]". Any
     * presentation attributes are appended as key=value pairs before the closing bracket.
     */
    private String observerToString(SyslogObserver observer) {
        List<String> extraAttributes = new ArrayList<>();
        for (Map.Entry<String, String> e : observer.presentationAttributes().entrySet()) {
            extraAttributes.add(e.getKey() + "=" + e.getValue());
        }
        String base = "[" + "type=" + observer.getClass().getSimpleName() + TO_STRING_DELIMITER +
                "minimumSeverity=" + observer.minimumSeverity() + TO_STRING_DELIMITER +
                "statisticsPeriod=" + observer.statisticsPeriod();
        // Without extra attributes, no trailing delimiter is added before "]".
        if (extraAttributes.isEmpty()) {
            return base + "]";
        }
        return base + TO_STRING_DELIMITER + String.join(TO_STRING_DELIMITER, extraAttributes) + "]";
    }

    private String clientIdFromClientName() {
        String hostname;
        try {
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            hostname = "UnknownHostname";
        }
        String processId;
        try {
            ProcessHandle pHandle = ProcessHandle.current();
            long pid = pHandle.pid();
            processId = this.clientName + "(pid:" + pid + ")";
        } catch (Exception e) {
            processId = "UnknownProcess";
        }
        return processId + "@" + hostname;
    }

    /**
     * Uses the executable path of the current process. An empty Optional, or any exception while
     * querying the process, yields "Unknown".
     */
    private String defaultClientName() {
        final String UNKNOWN = "Unknown";
        try {
            ProcessHandle pHandle = ProcessHandle.current();
            Optional<String> commandLine = pHandle.info().command();
            return commandLine.orElse(UNKNOWN);
        } catch (Exception e) {
            return UNKNOWN;
        }
    }

    /**
     * Binds the builder's self type to this class, so the inherited withXXX methods return
     * SyslogConfigBuilder for chaining.
     */
    public static class SyslogConfigBuilder extends BaseSyslogConfigBuilder<SyslogConfigBuilder> {

        public SyslogConfigBuilder() {
            super();
        }

        public SyslogConfigBuilder(SyslogConfig config) {
            super(config);
        }
    }
}
