package com.sellalix.deseo.internal.pipeline.decorator;

import com.sellalix.deseo.exception.CouldNotCloseException;
import com.sellalix.deseo.internal.observer.InternalDataNotifier;
import com.sellalix.deseo.internal.pipeline.observer.PipelineObserver;
import com.sellalix.deseo.observer.PipelineStatistics;
import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.pipeline.Target;
import com.sellalix.deseo.stage.BufferStage;
import com.sellalix.deseo.stage.LiquidStage;
import com.sellalix.deseo.stage.ProxyStage;
import com.sellalix.deseo.stage.SolidStage;
import com.sellalix.deseo.stage.Stage;
import com.sellalix.deseo.stage.StageType;
import com.sellalix.deseo.syslog.SyslogFacility;
import com.sellalix.deseo.syslog.SyslogMessage;
import com.sellalix.deseo.syslog.SyslogSeverity;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base class for any {@link Pipeline} decorator.
 * <p>
 * See the pipeline decorators javadoc to
 * know more about pipeline decoration as
 * done in Deseo.
 * <p>
 * Sub classes must implement logic for the
 * {@link #doProcess(byte[], int, int, boolean) doProcess method}.
 * <p>
 * Most <code>Pipeline</code> operations are handled
 * by simple delegation to the {@link #basePipeline} <code>Pipeline</code>
 * instance.
 * <p>
 * Sub classes must
 * keep state and or logic related to
 * pipeline processing (buffering, reinitialization,
 * etc) in a way that allows for processing restart when
 * {@link #reset()} is called. This is to allow retrying
 * the processing of a message after an error occurs.
 *
 */
public abstract class AbstractPipelineDecorator implements PipelineDecorator {

    /**
     * The base pipeline.
     */
    @Nonnull // For clarity
    protected final Pipeline basePipeline;

    /**
     * The pipeline instance which has been decorated.
     * May be another {@link AbstractPipelineDecorator}
     * instance or a base pipeline.
     */
    @Nonnull // For clarity
    protected final Pipeline decorated;

    /**
     * The {@link #decorated} instance cast to {@link AbstractPipelineDecorator}
     * if it indeed is one, or <code>null</code> if it is not.
     */
    @Nullable // For clarity
    protected final AbstractPipelineDecorator decoratingDecorated;

    /**
     * Creates a new pipeline decorator based on the provided
     * pipeline in the form of a decorated {@link Pipeline} instance.
     *
     * @param pipeline The {@link #decorated} pipeline.
     */
    AbstractPipelineDecorator(final Pipeline pipeline) {

        // Every decorator keeps two links: decorated is the next layer down, and basePipeline is
        // the innermost, undecorated pipeline, however deep the chain is.
        decorated = pipeline;

        // Only AbstractPipelineDecorator subclasses count as layers here; any other Pipeline, even
        // one implementing PipelineDecorator, is treated as the base.
        if (pipeline instanceof AbstractPipelineDecorator) {
            // Pipeline instance is also a decorator
            decoratingDecorated = (AbstractPipelineDecorator) pipeline;
            // decoratingDecorated must be assigned before this call, because basePipeline() reads
            // it to walk down the chain. With Retrying over Reinitializing over Solid over a base,
            // all three layers end up holding that same base instance.
            this.basePipeline = basePipeline();
        } else {
            // Pipeline instance is not a decorator instance, this instance is a 1st level decorator
            decoratingDecorated = null;
            // First-level decorator: the wrapped pipeline is itself the base.
            basePipeline = pipeline;
        }

        // With no decorator below, base and decorated must be the same pipeline.
        assert decoratingDecorated != null || basePipeline.equals(decorated);
    }

    /**
     * These delegating methods skip any intermediate decorators and go straight to the base
     * pipeline. Overriding one of them in a subclass therefore has no effect once that subclass is
     * wrapped by another decorator.
     */
    @Override
    public Target target() {

        return basePipeline.target();
    }

    @Override
    public File file() {

        return basePipeline.file();
    }

    @Override
    public String host() {

        return basePipeline.host();
    }

    @Override
    public int port() {

        return basePipeline.port();
    }

    @Override
    public String host(final boolean considerProxy) {

        return basePipeline.host(considerProxy);
    }

    @Override
    public int port(final boolean considerProxy) {

        return basePipeline.port(considerProxy);
    }

    @Override
    public boolean isInitialized() {

        return basePipeline.isInitialized();
    }

    @Override
    public String name() {

        return basePipeline.name();
    }

    @Override
    public String fullName() {

        return basePipeline.fullName();
    }

    @Override
    public int ordinal() {

        return basePipeline.ordinal();
    }

    @Override
    public void initialize()
            throws IOException {

        // Initialization, reinitialization, flush and close act on the shared base pipeline. Every
        // decorator built on the same base, including liquid views, sees their effect.
        basePipeline.initialize();
    }

    @Override
    public BufferStage bufferStage() {

        return basePipeline.bufferStage();
    }

    @Override
    public boolean isElastic() {

        return basePipeline.isElastic();
    }

    @Override
    public boolean doesBuffering() {

        return basePipeline.doesBuffering();
    }

    @Override
    @Nullable
    public ProxyStage proxyStage() {

        return basePipeline.proxyStage();
    }

    /**
     * Entry point for the outermost decorator only. Inner layers are driven through doProcess, so
     * the reset runs once per message, not once per attempt.
     */
    @Override
    public void process(final byte[] bufferArray, final int offset, final int length, final boolean addFinalFramingByte)
            throws IOException, InterruptedException {

        // Ensure state is reset to allow retries
        reset();

        doProcess(bufferArray, offset, length, addFinalFramingByte);
    }

    @Override
    public void addSolidStage(final SolidStage solidStage) {

        basePipeline.addSolidStage(solidStage);
    }

    @Override
    public void addLiquidStage(final LiquidStage liquidStage) {

        basePipeline.addLiquidStage(liquidStage);
    }

    @Override
    public SolidStage getFirst() {

        return basePipeline.getFirst();
    }

    @Override
    public LiquidStage getLast() {

        return basePipeline.getLast();
    }

    @Override
    public Stage get(final int index) {

        return basePipeline.get(index);
    }

    @Override
    public int size() {

        return basePipeline.size();
    }

    @Override
    public boolean isNotEmpty() {

        return basePipeline.isNotEmpty();
    }

    @Override
    public Stream<Stage> stream() {

        return basePipeline.stream();
    }

    @Override
    public boolean containsStage(final Class<? extends Stage> representingClass) {

        return basePipeline.containsStage(representingClass);
    }

    @Override
    @Nullable
    public Stage stage(final Class<? extends Stage> representingClass) {

        return basePipeline.stage(representingClass);
    }

    @Override
    @Nullable
    public Stage stageOfStageType(final StageType stageType) {

        return basePipeline.stageOfStageType(stageType);
    }

    @Override
    public void flip() {

        basePipeline.flip();
    }

    @Override
    public boolean hasCustomSyslogHeaderFields() {

        return basePipeline.hasCustomSyslogHeaderFields();
    }

    @Override
    public void setCustomSyslogHeaderFields(
            @Nullable final SyslogSeverity severity, @Nullable final SyslogFacility facility,
            @Nullable final String tag, @Nullable final String hostName, @Nullable final Long eventDate) {

        basePipeline.setCustomSyslogHeaderFields(severity, facility, tag, hostName, eventDate);
    }

    @Override
    public void setCustomSyslogHeaderFields(
            @Nullable final SyslogSeverity severity, @Nullable final SyslogFacility facility,
            @Nullable final String tag, @Nullable final String hostName, @Nullable final Long eventDate,
            @Nullable final String processId, @Nullable final String messageId, @Nullable final String structuredData) {

        basePipeline.setCustomSyslogHeaderFields(severity, facility, tag, hostName, eventDate, processId, messageId, structuredData);
    }

    @Override
    public void resetCustomSyslogHeaderFields() {

        basePipeline.resetCustomSyslogHeaderFields();
    }

    @Override
    public SyslogFacility customFacilityOrValue(@Nullable final SyslogFacility valueIfNotSet) {

        return basePipeline.customFacilityOrValue(valueIfNotSet);
    }

    @Override
    public SyslogSeverity customSeverityOrValue(@Nullable final SyslogSeverity valueIfNotSet) {

        return basePipeline.customSeverityOrValue(valueIfNotSet);
    }

    @Override
    public String customTagOrValue(@Nullable final String valueIfNotSet) {

        return basePipeline.customTagOrValue(valueIfNotSet);
    }

    @Override
    public String customHostNameOrValue(@Nullable final String valueIfNotSet) {

        return basePipeline.customHostNameOrValue(valueIfNotSet);
    }

    @Override
    public Long customEventDateOrValue(@Nullable final Long valueIfNotSet) {

        return basePipeline.customEventDateOrValue(valueIfNotSet);
    }

    @Override
    public String customProcessIdOrValue(@Nullable final String valueIfNotSet) {

        return basePipeline.customProcessIdOrValue(valueIfNotSet);
    }

    @Override
    public String customMessageIdOrValue(@Nullable final String valueIfNotSet) {

        return basePipeline.customMessageIdOrValue(valueIfNotSet);
    }

    @Override
    public String customStructuredDataOrValue(@Nullable final String valueIfNotSet) {

        return basePipeline.customStructuredDataOrValue(valueIfNotSet);
    }

    @Override
    public boolean isValid() {

        return basePipeline.isValid();
    }

    @Override
    public boolean canBeReinitialized() {

        return basePipeline.canBeReinitialized();
    }

    @Override
    public void reinitialize()
            throws IOException {

        basePipeline.reinitialize();
    }

    @Nonnull
    @Override
    public Iterator<SyslogMessage> iteratorOfMessages() {

        return basePipeline.iteratorOfMessages();
    }

    @Override
    public void flush()
            throws IOException {

        basePipeline.flush();
    }

    @Override
    public long lastTimeUsed() {

        return basePipeline.lastTimeUsed();
    }

    @Override
    public void updateLastTimeUsed() {

        basePipeline.updateLastTimeUsed();
    }

    @Override
    public long lastTimeActive() {

        return basePipeline.lastTimeActive();
    }

    @Override
    public void updateLastTimeActive() {

        basePipeline.updateLastTimeActive();
    }

    @Override
    public long lastTimeReinitialized() {

        return basePipeline.lastTimeReinitialized();
    }

    @Nonnull
    @Override
    public PipelineStatistics statistics() {

        return basePipeline.statistics();
    }

    @Nonnull
    @Override
    public InternalDataNotifier notifier() {

        return basePipeline.notifier();
    }

    @Nullable
    @Override
    public SyslogMessage deprocess(final SyslogMessage syslogMessage) {

        return basePipeline.deprocess(syslogMessage);
    }

    @Override
    public boolean isClosed() {

        return basePipeline.isClosed();
    }

    @Override
    public void close()
            throws CouldNotCloseException {

        basePipeline.close();
    }

    @Override
    public void addObserver(final PipelineObserver observer) {

        basePipeline.addObserver(observer);
    }

    @Nonnull
    @Override
    public String initializationInfo() {

        return basePipeline.initializationInfo();
    }

    @Override
    public void closeWhenBroken()
            throws CouldNotCloseException {

        basePipeline.closeWhenBroken();
    }

    @Override
    public String clientId() {

        return basePipeline.clientId();
    }

    @Override
    public String syslogId() {

        return basePipeline.syslogId();
    }

    /**
     * Recursive: each layer asks the one below until a layer with no decorator underneath returns
     * its decorated pipeline. The constructor also calls this, when only decoratingDecorated has
     * been set.
     */
    @Override
    public Pipeline basePipeline() {

        if (decoratingDecorated != null) {
            // Search base pipeline one level at a time and return
            // base pipeline, not some decorator instance.
            return decoratingDecorated.basePipeline();
        }

        // Not a decorator instance, this is the base pipeline
        return decorated;
    }

    /**
     * Does processing on the decorated buffer.
     * This is where pipeline specific logic (except buffer configuration)
     * should be implemented, also error handling.
     * <p>
     * Implementations must keep reset state in case of
     * error or retrying is needed.
     *
     * @param bufferArray The buffer to process.
     * @param offset The buffer offset to start from.
     * @param length The buffer max length to be processed
     *               and sent.
     * @param addFinalFramingByte <code>true</code> if this data
     *                            ends the message.
     * @throws IOException If any I/O error occurs.
     */
    public abstract void doProcess(final byte[] bufferArray, final int offset, final int length, final boolean addFinalFramingByte)
            throws IOException, InterruptedException;

    /**
     * Resets decorator state to allow retries and
     * repeated processing. By default only resets the
     * decorated decorator, if any.
     * Sub classes should override and chain call this.
     */
    @Override
    public void reset() {

        // Recursive call to decorated instances
        if (decoratingDecorated != null) {

            // Resets propagate down the whole chain, so one reset on the outermost layer clears
            // every layer's per-message state.
            decoratingDecorated.reset();
        }
    }

    /**
     * Does processing with the {@link #decorated} pipeline: through its
     * {@link #doProcess(byte[], int, int, boolean) doProcess method} if it is
     * a decorator, or through its <code>process</code> method otherwise.
     *
     * @param bufferArray The buffer to process.
     * @param offset The buffer offset to start from.
     * @param length The buffer max length to be processed
     *               and sent.
     * @param addFinalFramingByte <code>true</code> if this data
     *                            ends the message.
     * @throws IOException If any I/O error occurs.
     */
    protected void processWithDecorated(
            final byte[] bufferArray, final int offset, final int length, final boolean addFinalFramingByte)
            throws IOException, InterruptedException {

        // Inner decorators are called through doProcess, not process, so their state (such as a
        // recorded I/O error) survives between attempts of the same message. Calling process here
        // would reset that state on every retry.
        if (decoratingDecorated != null) {

            decoratingDecorated.doProcess(bufferArray, offset, length, addFinalFramingByte);
        } else {

            // Bottom of the chain: the base pipeline handles the data itself.
            decorated.process(bufferArray, offset, length, addFinalFramingByte);
        }
    }
}
