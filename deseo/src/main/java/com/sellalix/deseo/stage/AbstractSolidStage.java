package com.sellalix.deseo.stage;

import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.syslog.SyslogMessage;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Base abstract class of solid stages, whose default deprocess() behavior does nothing. Each solid stage is
 * registered as an observer of its pipeline.
 *
 * @param <T> Enum that implements StageParameter (use derived class AbstractSolidStageWithoutParameters when the
 *            stage has no parameters)
 */
public abstract class AbstractSolidStage<T extends Enum<T> & StageParameter> extends AbstractStage<T>
        implements SolidStage
{
    /**
     * Constructor.
     *
     * @param pipeline           Pipeline to which this stage is part of (not null)
     * @param stageName          Name of the stage (not null)
     * @param stageType          Type of the stage (not null)
     * @param parameterEnumClass Class object that represents the set of stage parameters (not null)
     *
     * @throws IllegalArgumentException (if the stage type is not a solid one)
     */
    protected AbstractSolidStage(Pipeline pipeline,
                                 String stageName,
                                 StageType stageType,
                                 Class<T> parameterEnumClass)
    {
        super(pipeline, stageName, stageType, parameterEnumClass);

        // Mirror of the liquid check: solid types are those ordered after BUFFER, so every
        // StageType is exactly one of the two.
        if (stageType.ordinal() <= StageType.BUFFER.ordinal()) {
            throw new IllegalArgumentException("Bad StageType for solid stage");
        }

        // Each solid stage registers itself with its pipeline as a PipelineObserver when it is
        // built.
        pipeline.addObserver(this);
    }

    /**
     * {@inheritDoc}
     * <p>
     * Returns the given message unchanged.
     */
    @Override
    @Nonnull
    public SyslogMessage deprocess(SyslogMessage message) {
        // Identity by default; subclasses override to undo their processing.
        return message;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Does nothing by default.
     */
    @Override
    public void onPipelineReinitialization() throws IOException {
    }
}
