package com.sellalix.deseo.internal.pipeline;

import com.sellalix.deseo.exception.CouldNotCloseException;
import com.sellalix.deseo.general.FilteredIterator;
import com.sellalix.deseo.internal.observer.InternalDataNotifier;
import com.sellalix.deseo.internal.pipeline.observer.PipelineObserver;
import com.sellalix.deseo.internal.pipeline.wraps.OutputStreamWrapper;
import com.sellalix.deseo.observer.PipelineLifecycleEvent;
import com.sellalix.deseo.pipeline.Target;
import com.sellalix.deseo.stage.LiquidStage;
import com.sellalix.deseo.stage.ProxyStage;
import com.sellalix.deseo.stage.SolidStage;
import com.sellalix.deseo.stage.Stage;
import com.sellalix.deseo.stage.StageType;
import com.sellalix.deseo.stage.iobase.MessageOutputStream;
import com.sellalix.deseo.syslog.SyslogConfig;
import com.sellalix.deseo.syslog.SyslogMessage;
import com.sellalix.deseo.syslog.SyslogSeverity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A valid pipeline.
 * <p>
 * A valid pipeline is a usable pipeline that sends messages to a remote host or saves them in a local file.
 */
public class ValidPipeline extends AbstractPipeline {

    /**
     * Lifecycle event messages, chosen by whether the pipeline was closed normally or as broken.
     */
    protected final String PIPELINE_WAS_CLOSED = "Pipeline closed";
    protected final String BROKEN_PIPELINE_WAS_CLOSED = "Broken pipeline closed";
    protected final String STAGE_COULD_NOT_BE_CLOSED = "At least one stage of a pipeline could not be closed";
    protected final String BROKEN_STAGE_COULD_NOT_BE_CLOSED = "At least one stage of a broken pipeline could not be closed";

    /**
     * Stages run solid phase first, then liquid phase. Every ordered view (stream, get, allStages)
     * keeps that order.
     */
    private final List<SolidStage> solidPhase = new LinkedList<>();
    private final List<LiquidStage> liquidPhase = new LinkedList<>();

    /**
     * True between messages. It is cleared after a partial write and set again only when a message
     * ends.
     */
    private boolean atMessageBegin = true;
    private final File targetFile;
    private final String targetHost;
    private final int targetPort;

    protected final SyslogConfig config;

    protected boolean closed = false;
    private boolean initialized = false;

    /**
     * A pipeline has either a file or a host as its target. For a local target, host is null and
     * port is -1.
     */
    ValidPipeline(File targetFile, int ordinal, InternalDataNotifier notifier, SyslogConfig config) {
        super(ordinal, notifier);
        this.targetFile = targetFile;
        this.config = config;
        this.targetHost = null;
        this.targetPort = -1;
    }

    ValidPipeline(String targetHost, int targetPort, int ordinal, InternalDataNotifier notifier, SyslogConfig config) {
        super(ordinal, notifier);
        // A remote pipeline needs a non-empty host. Any negative port is stored as -1, so -5
        // becomes -1.
        assert !targetHost.isEmpty();
        this.targetFile = null;
        this.config = config;
        this.targetHost = targetHost;
        this.targetPort = targetPort >= 0 ? targetPort : -1;
    }

    /**
     * Returns whether this pipeline is used to send messages through the network or saving them in a local file.
     * @return The target of this pipeline
     */
    @Override
    public Target target() {
        // The target is local exactly when a file was given.
        if (targetFile != null) {
            return Target.LOCAL;
        }

        return Target.REMOTE;
    }

    /**
     * Returns the file in the local filesystem that this pipeline use to save messages.
     * @return The file used in this pipeline to save messages, or <code>null</code> if the target of this
     *  pipeline is remote
     */
    @Override
    public File file() {
        return this.targetFile;
    }

    /**
     * Returns the proxy host if the <code>considerProxy</code> parameter is set and there is a {@link ProxyStage}.
     * Otherwise returns the target host.
     *
     * @param considerProxy indicates whether the proxy host should be returned in case there is a ProxyStage in
     *                      the Pipeline
     * @return The proxy host or the target host, which is <code>null</code> if the target of this pipeline is local
     */
    @Override
    public String host(boolean considerProxy) {
        // Without a ProxyStage, or with considerProxy false, the target host is returned whatever
        // the flag is.
        ProxyStage proxyStage = this.proxyStage();
        if (considerProxy && proxyStage != null) {
            return proxyStage.proxyHost();
        }

        return targetHost;
    }

    /**
     * Returns the proxy port if the <code>considerProxy</code> parameter is set and there is a {@link ProxyStage}.
     * Otherwise returns the target port.
     *
     * @param considerProxy indicates whether the proxy port should be returned in case there is a ProxyStage in
     *                      the Pipeline
     * @return The proxy port or the target port, which is negative if the target of this pipeline is local
     */
    @Override
    public int port(boolean considerProxy) {
        ProxyStage proxyStage = this.proxyStage();
        if (considerProxy && proxyStage != null) {
            return proxyStage.proxyPort();
        }

        return targetPort;
    }

    /**
     * Checks whether this pipeline has been initialized or not.
     *
     * @return <code>true</code> if this pipeline has been initialized, otherwise <code>false</code>
     */
    @Override
    public boolean isInitialized() {
        return this.initialized;
    }

    /**
     * Sends a portion of the bulk of data to be sent to the first pipeline's solid stage.
     * <p>
     * A message can be written through several calls to this method.
     * @param bytes the data of informative messages to be processed and sent through the pipeline
     * @param off the start offset in <code>bytes</code> at which the data is written
     * @param len the number of bytes to write
     * @param isEndOfMessage whether this portion of the bulk of data is the end of a complete message to be sent
     * @throws IOException If there is an I/O error writing to this output stream
     */
    @Override
    public void process(byte[] bytes, int off, int len, boolean isEndOfMessage) throws IOException {
        // Requires at least one stage and a prior initialize.
        assert isNotEmpty();
        assert initialized;
        OutputStream firstOutputStream = getFirst().outputStream();

        // Begin is signalled only on the first chunk of a message, not on continuation chunks.
        if (this.atMessageBegin){
            notifyBeginOfMessage(firstOutputStream);
        }

        firstOutputStream.write(bytes, off, len);

        if (isEndOfMessage) {
            // The message count grows only when a message ends, so three chunks of one message
            // count as 1.
            notifyEndOfMessage(firstOutputStream);
            this.statistics().incrementNumberOfMessages(1);
        } else {
            this.atMessageBegin = false;
        }
    }

    @Override
    public void addSolidStage(SolidStage stage) {
        solidPhase.add(stage);
    }

    @Override
    public void addLiquidStage(LiquidStage stage) {
        liquidPhase.add(stage);
    }

    @Override
    public SolidStage getFirst() {
        // Throws if there are no solid stages.
        return solidPhase.get(0);
    }

    @Override
    public LiquidStage getLast() {
        // Throws if there are no liquid stages.
        return liquidPhase.get(liquidPhase.size() - 1);
    }

    @Override
    public Stage get(int index) {
        // The index runs across solid stages, then liquid ones. With 2 solid stages, index 2 is
        // the first liquid stage.
        return this.allStages().get(index);
    }

    @Override
    public int size(){
        return solidPhase.size() + liquidPhase.size();
    }

    @Override
    public boolean isNotEmpty() {
        return size() > 0;
    }

    @Override
    public Stream<Stage> stream() {
        return Stream.of(solidPhase, liquidPhase).flatMap(List::stream);
    }

    @Override
    public boolean containsStage(Class<? extends Stage> representingClass) {
        return this.stream().anyMatch(representingClass::isInstance);
    }

    @Override
    public Stage stage(Class<? extends Stage> representingClass) {
        return this.stream().filter(representingClass::isInstance).findFirst().orElse(null);
    }

    @Override
    public Stage stageOfStageType(StageType stageType) {
        return this.stream().filter(stage -> stage.stageType() == stageType).findFirst().orElse(null);
    }

    @Override
    public void flip() {
        // Each phase is reversed on its own, so all solid stages still come before all liquid
        // ones.
        Collections.reverse(solidPhase);
        Collections.reverse(liquidPhase);
    }

    @Override
    public boolean isClosed(){
        return closed;
    }

    @Override
    public void close() throws CouldNotCloseException {
        closeImpl(false);
    }

    @Override
    public void closeWhenBroken() throws CouldNotCloseException {
        closeImpl(true);
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public boolean canBeReinitialized() {
        return target() == Target.REMOTE;
    }

    @Override
    public void reinitialize() throws IOException {
        assert !closed: "Tried to reinitialize a closed pipeline";

        if (initialized) {
            // Only remote pipelines pass this check.
            assert canBeReinitialized(): "This pipeline is not meant to be reinitialized";

            // A stage that fails to finish only raises a warning, so reinitialization still goes
            // ahead.
            for (LiquidStage liquidStage : liquidPhase) {
                try {
                    liquidStage.finish();
                } catch (IOException ioe) {
                    notifier.notifyObservers(SyslogSeverity.WARNING, () -> new PipelineLifecycleEvent(
                            "Not all the pipeline stages could be finished before reinitializing it",
                            this,
                            ioe));
                }
            }

            OutputStream nextOS = null;
            InputStream nextIS = null;

            try {
                // Only the liquid phase is rebuilt, from last to first, so each stage gets the
                // streams of the stage after it. The last stage gets null.
                for (LiquidStage liquidStage : reverse(liquidPhase)) {
                    liquidStage.reinitialize(nextOS, nextIS);
                    nextOS = outputStreamToLink(liquidStage);
                    nextIS = inputStreamToLink(liquidStage);
                }
            } catch (IOException ioe) {
                throw ioe;
            } catch (Throwable t) {
                // Any non-IO failure from a stage is reported as an IOException so callers handle
                // a single type.
                throw new IOException(t);
            }

            long now = System.currentTimeMillis();
            lastTimeReinitialized = now;
            lastTimeActive = now;

            for (PipelineObserver observer : observers) {
                observer.onPipelineReinitialization();
            }
        } else {
            // A pipeline that was never initialized gets a full initialization instead.
            initialize();
        }
    }

    /**
     * Returns an iterator that contains the buffered messages in the pipeline system.
     *
     * @return the deprocessed buffered messages, skipping those discarded by any stage
     */
    @Override
    @Nonnull
    public Iterator<SyslogMessage> iteratorOfMessages() {
        if (!initialized){
            // Nothing is buffered before initialization.
            return Collections.emptyIterator();
        }

        Iterator<SyslogMessage> bufferedIt = bufferStage().iteratorOfMessages();

        Iterator<SyslogMessage> base = new Iterator<SyslogMessage>() {
            @Override
            public boolean hasNext() {
                return bufferedIt.hasNext();
            }

            @Override
            public SyslogMessage next() {
                // deprocess may return null for a message discarded by a solid stage. Such
                // messages are filtered out below.
                return deprocess(bufferedIt.next());
            }
        };

        return new FilteredIterator<>(base, Objects::nonNull);
    }

    @Override
    public void flush() throws IOException {
        // Flushing is allowed only between messages, never partway through one.
        assert atMessageBegin;

        if (initialized) {
            // Before initialization this does nothing.
            for (LiquidStage liquidStage : reverse(liquidPhase)) {
                liquidStage.flush();
            }
        }
    }

    /**
     * Generates the pipeline full name.
     * @return the pipeline full name
     */
    @Override
    public String fullName() {
        return config.clientName() + "-" + config.syslogId() + "-" + name();
    }

    /**
     * Initializes this pipeline. If the pipeline has already been initialized, no action is performed.
     *
     * @throws IOException if there is an error initializing the pipeline
     */
    @Override
    public void initialize() throws IOException {
        assert !closed: "Tried to initialize a closed pipeline";

        if (!initialized) {
            OutputStream nextOSInPipeline = null;
            InputStream nextISInPipeline = null;

            try {
                // Stages are initialized from last to first, so each one is linked to the
                // already-initialized stage after it.
                for (Stage stage : reverse(allStages())) {
                    stage.initialize(nextOSInPipeline, nextISInPipeline);
                    nextOSInPipeline = outputStreamToLink(stage);
                    nextISInPipeline = inputStreamToLink(stage);
                }
            } catch (IOException ioe) {
                throw ioe;
            } catch (Throwable t) {
                throw new IOException(t);
            }

            // This is set only after every stage has succeeded. After a failure the flag stays
            // false, and a later call initializes all stages again.
            initialized = true;
            long now = System.currentTimeMillis();
            lastTimeReinitialized = now;
            lastTimeActive = now;
        }
    }

    @Override
    @Nullable
    public SyslogMessage deprocess(SyslogMessage message) {
        // This mutates the message that is passed in.
        message.resetCustomSyslogHeaderFields();
        SyslogMessage result = message;
        // Solid stages are undone in reverse of their processing order. A null result means the
        // message was discarded, and no further stage sees it.
        for (SolidStage solidStage : reverse(solidPhase)) {
            result = solidStage.deprocess(result);
            if (result == null) {
                break;
            }
        }

        return result;
    }

    @Override
    public boolean isElastic() {
        return false;
    }

    /**
     * Joins the initialization info of the stages that provide any, as "name:info" entries.
     *
     * @return the initialization info, or an empty string if this pipeline is not initialized
     */
    @Override
    @Nonnull
    public String initializationInfo() {
        if (!initialized) {
            return "";
        }

        // A stage with empty info yields "name:", which ends with ":" and is dropped.
        return stream()
                .map(stage -> String.format("%s:%s", stageName(stage), stage.initializationInfo()))
                .filter(initInfo -> !initInfo.endsWith(":"))
                .collect(Collectors.joining(", "));
    }

    private String stageName(Stage stage) {
        try {
            return StageType.stageName(stage.getClass());
        } catch (Throwable t) {
            // Any failure to resolve a name falls back to the stage type.
            return stage.stageType() + " stage without name";
        }
    }

    private OutputStream outputStreamToLink(Stage stage) {
        OutputStream os = stage.outputStream();
        // Only the last liquid stage's output stream is wrapped. Every other stage is linked to
        // the raw stream.
        if (getLast().equals(stage)) {
            return OutputStreamWrapper.wrapIfNecessary(os, this, config);
        }

        return os;
    }

    private InputStream inputStreamToLink(Stage stage) {
        return stage.inputStream();
    }

    private void notifyBeginOfMessage(OutputStream os) throws IOException {
        if (os instanceof MessageOutputStream) {
            ((MessageOutputStream) os).doMessageBegin();
        }
    }

    private void notifyEndOfMessage(OutputStream os) throws IOException {
        // Resetting here lets the next process call signal a new message begin.
        atMessageBegin = true;

        if (os instanceof MessageOutputStream) {
            ((MessageOutputStream) os).doMessageEnd();
        }
    }

    private void closeImpl(boolean broken) throws CouldNotCloseException {
        // A second close, normal or broken, has no effect.
        if (closed) {
            return;
        }

        try {
            IOException firstIOException = closeAllStages(broken);

            notifier.notifyObservers(SyslogSeverity.INFO, () -> new PipelineLifecycleEvent(
                    broken ? BROKEN_PIPELINE_WAS_CLOSED : PIPELINE_WAS_CLOSED,
                    this));

            if (firstIOException != null) {
                // The exception carries the messages still buffered, so callers can recover them.
                CouldNotCloseException e = new CouldNotCloseException(
                        "Not all the pipeline stages could be closed.",
                        iteratorOfMessages(),
                        firstIOException);

                notifyObserversCouldNotClose(e, broken);
                throw e;
            }
        } finally {
            // In a finally block, so the pipeline counts as closed and statistics are published
            // even when closing fails.
            closed = true;
            notifier.notifyObservers(this.statistics());
        }
    }

    @Nullable
    protected IOException closeAllStages(boolean broken) {
        IOException firstIOException = null;

        // Every stage is attempted even after one fails. Only the first failure is kept and later
        // ones are dropped.
        for (Stage stage : allStages()) {
            try {
                if (broken) {
                    stage.closeWhenBroken();
                } else {
                    stage.close();
                }
            } catch (IOException ioe) {
                if (firstIOException == null) {
                    firstIOException = ioe;
                }
            }
        }
        return firstIOException;
    }

    protected void notifyObserversCouldNotClose(IOException e, boolean broken) {
        notifier.notifyObservers(SyslogSeverity.WARNING, () -> new PipelineLifecycleEvent(
                broken ? BROKEN_STAGE_COULD_NOT_BE_CLOSED : STAGE_COULD_NOT_BE_CLOSED,
                this,
                e));
    }

    @Nonnull
    private <T> List<T> reverse(List<T> list) {
        // This works on a copy, so the stage lists keep their order.
        List<T> listCopy = new ArrayList<>(list);
        Collections.reverse(listCopy);
        return listCopy;
    }

    @Nonnull
    private List<Stage> allStages() {
        // A fresh list each call, so callers may reorder it without touching the phases.
        return Stream.of(solidPhase, liquidPhase)
                .<Stage>flatMap(List::stream)
                .collect(Collectors.toList());
    }
}
