package com.sellalix.deseo.stage;

import com.sellalix.deseo.pipeline.Pipeline;

/**
 * Base class for all those solid stages that do not receive parameters.
 */
public abstract class AbstractSolidStageWithoutParameters extends AbstractSolidStage<NoParameter> {
    /**
     * Constructor.
     *
     * @param pipeline           Pipeline to which this stage is part of (not null)
     * @param stageName          Name of the stage (not null)
     * @param stageType          Type of the stage (not null)
     */
    protected AbstractSolidStageWithoutParameters(Pipeline pipeline, String stageName, StageType stageType)
    {
        super(pipeline, stageName, stageType, NoParameter.class);
    }

    /**
     * NoParameter has no constants, so no name is ever recognized; final keeps subclasses from
     * claiming otherwise.
     */
    @Override
    public final boolean hasBeenParameterizedWith(String name) {
        return false;
    }
}
