/*
 * Placeholder pipeline that is never valid or initialized. It carries a name and a no-op notifier,
 * so clientId and syslogId give "null". Operations that would touch a target, file, host or stage
 * throw AssertionError unconditionally. Close methods do nothing and stream is empty, so cleanup
 * and buffering checks pass quietly. reinitialize, flush and iteratorOfMessages fail only when
 * assertions are enabled and otherwise do nothing or return an empty iterator.
 */
package com.sellalix.deseo.internal.pipeline;

import com.sellalix.deseo.internal.observer.NoOpInternalDataNotifier;
import com.sellalix.deseo.pipeline.Target;
import com.sellalix.deseo.stage.BufferStage;
import com.sellalix.deseo.stage.LiquidStage;
import com.sellalix.deseo.stage.SolidStage;
import com.sellalix.deseo.stage.Stage;
import com.sellalix.deseo.stage.StageType;
import com.sellalix.deseo.syslog.SyslogMessage;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class InvalidPipeline extends AbstractPipeline {

    protected static final String ERROR_MSG = "Tried to invoke a method of an invalid pipeline.";

    // METADATA ------------------------------------------------------------------------------------------------------/

    public InvalidPipeline() {
        // Ordinal 0 gives the name "Pipeline0".
        this(0);
    }

    public InvalidPipeline(int ordinal) {
        // With the no-op notifier, the inherited createStatistics picks NoOpPipelineStatistics.
        super(ordinal, new NoOpInternalDataNotifier());
    }

    @Override
    public Target target() {
        throw new AssertionError(ERROR_MSG);
    }

    @Override
    public File file() {
        throw new AssertionError(ERROR_MSG);
    }

    @Override
    public String host(boolean considerProxy) {
        throw new AssertionError(ERROR_MSG);
    }

    @Override
    public int port(boolean considerProxy) {
        throw new AssertionError(ERROR_MSG);
    }

    // MAIN OPERATIONS -----------------------------------------------------------------------------------------------/

    @Override
    public boolean isInitialized() {
        return false;
    }

    @Override
    public void initialize() {
        throw new AssertionError(ERROR_MSG);
    }

    @Nonnull
    @Override
    public BufferStage bufferStage() {
        // Overridden so the failure carries ERROR_MSG instead of going through the inherited
        // lookup.
        throw new AssertionError(ERROR_MSG);
    }

    @Override
    public boolean isElastic() {
        throw new AssertionError(ERROR_MSG);
    }

    @Override
    public String fullName() {
        // Example: ordinal 2 gives "Invalid-Pipeline2".
        return "Invalid-" + name();
    }

    @Override
    public void process(byte[] bytes, int off, int len, boolean isEndOfMessage) {
        throw new AssertionError(ERROR_MSG);
    }

    // STAGES --------------------------------------------------------------------------------------------------------/

    @Override
    public void addSolidStage(SolidStage stage) {
        throw new AssertionError(ERROR_MSG);
    }

    @Override
    public void addLiquidStage(LiquidStage stage) {
        throw new AssertionError(ERROR_MSG);
    }

    @Override
    public SolidStage getFirst() {
        throw new AssertionError(ERROR_MSG);
    }

    @Override
    public LiquidStage getLast() {
        throw new AssertionError(ERROR_MSG);
    }

    @Override
    public Stage get(int index) {
        throw new AssertionError(ERROR_MSG);
    }

    @Override
    public int size() {
        throw new AssertionError(ERROR_MSG);
    }

    @Override
    public boolean isNotEmpty() {
        throw new AssertionError(ERROR_MSG);
    }

    @Override
    public Stream<Stage> stream() {
        // Empty instead of throwing, so the inherited doesBuffering returns false for this
        // pipeline.
        return Stream.empty();
    }

    @Override
    public boolean containsStage(Class<? extends Stage> representingClass) {
        throw new AssertionError(ERROR_MSG);
    }

    @Nullable
    @Override
    public Stage stage(Class<? extends Stage> representingClass) {
        throw new AssertionError(ERROR_MSG);
    }

    @Override
    public Stage stageOfStageType(StageType stageType) {
        throw new AssertionError(ERROR_MSG);
    }

    @Override
    public void flip() {
        throw new AssertionError(ERROR_MSG);
    }

    // LIFE-CYCLE ----------------------------------------------------------------------------------------------------/

    @Override
    public boolean isClosed() {
        throw new AssertionError(ERROR_MSG);
    }

    @Override
    public void close() { }

    @Override
    public void closeWhenBroken() { }

    @Override
    public boolean isValid() {
        // Callers can use this to detect the placeholder before calling methods that throw.
        return false;
    }

    @Override
    public boolean canBeReinitialized() {
        return false;
    }

    @Override
    public void reinitialize() {
        // Throws only with assertions enabled; otherwise the call returns having done nothing.
        assert false : ERROR_MSG;
    }

    // SYSLOG MESSAGE OPERATIONS -------------------------------------------------------------------------------------/

    @Nonnull
    @Override
    public Iterator<SyslogMessage> iteratorOfMessages() {
        assert false : ERROR_MSG;
        // Reached only when assertions are disabled, giving callers nothing to iterate.
        return Collections.emptyIterator();
    }

    @Override
    public void flush() throws IOException {
        // With assertions disabled, flush completes without writing anything or throwing
        // IOException.
        assert false : ERROR_MSG;
    }

    @Nullable
    @Override
    public SyslogMessage deprocess(SyslogMessage message) { throw new AssertionError(ERROR_MSG); }

}
