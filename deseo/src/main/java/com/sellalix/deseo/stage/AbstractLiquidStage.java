package com.sellalix.deseo.stage;

import com.sellalix.deseo.observer.PipelineLifecycleEvent;
import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.syslog.SyslogSeverity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nullable;

/**
 * Base abstract class of liquid stages.
 *
 * @param <T> Enum that implements StageParameter (use derived class AbstractLiquidStageWithoutParameters when the
 *            stage has no parameters)
 */
public abstract class AbstractLiquidStage<T extends Enum<T> & StageParameter> extends AbstractStage<T>
        implements LiquidStage {

    /**
     * Constructor.
     *
     * @param pipeline         Pipeline to which this stage is part of (not null)
     * @param stageName        Name of the stage (not null)
     * @param stageType        Type of the stage (not null)
     * @param parameterEnumClass Class object that represents the enumeration for the stage parameters (not null)
     *
     * @throws IllegalArgumentException (if the stage type is not a liquid one)
     */
    protected AbstractLiquidStage(Pipeline pipeline,
                                  String stageName,
                                  StageType stageType,
                                  Class<T> parameterEnumClass)
    {
        super(pipeline, stageName, stageType, parameterEnumClass);

        // Liquid types are those whose StageType ordinal is at most BUFFER's, so the order of the
        // StageType constants decides what is accepted here.
        if (stageType.ordinal() > StageType.BUFFER.ordinal()) {
            throw new IllegalArgumentException("Bad StageType for liquid stage");
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * Closes the current streams (notifying a warning if not all of them could be closed) and constructs new ones.
     */
    @Override
    public void reinitialize(@Nullable OutputStream nextOS, @Nullable InputStream nextIS) throws IOException {
        // A failure closing the old streams is only reported as a warning, so the new streams are
        // still built.
        try {
            closeStreams();
        }
        catch (IOException ioe) {
            notifyStreamsClosingError(ioe);
        }

        // Same order as initialize(): the output stream is built before the input stream.
        outputStream = constructOutputStream(nextOS, nextIS);
        inputStream = constructInputStream(nextIS);
    }

    @Override
    public void finish() throws IOException {

    }

    @Override
    public void flush() throws IOException {

    }

    /**
     * The event is handed over as a supplier, not built here.
     */
    protected void notifyStreamsClosingError(final IOException ioe) {
        pipeline.
                notifier().
                notifyObservers(SyslogSeverity.WARNING,
                                () -> new PipelineLifecycleEvent("Not all the " + stageName + " stage streams could " +
                                                                 "be closed before reinitializing it", pipeline, ioe));
    }
}
