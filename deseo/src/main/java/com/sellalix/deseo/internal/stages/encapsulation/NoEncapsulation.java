package com.sellalix.deseo.internal.stages.encapsulation;

import com.sellalix.deseo.internal.stages.common.NoOpSolidStageWithoutParameters;
import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.stage.StageType;

/**
 * No-op No encapsulation stage.
 * <p>
 *  This implementation will be used when no message encapsulation is specified for the
 *  Pipeline.
 *  <p>
 *  As a NoOp stage, the equivalent method and instance will be used when using it in
 *  a Pipeline.
 */
public class NoEncapsulation extends NoOpSolidStageWithoutParameters {

    /**
     * Default No Encapsulation Stage name.
     * <p>
     *  This Stage name will be used along with its Stage Type in a Pipeline String
     *  definition, and to retrieve this Stage instances using
     *  {@link com.sellalix.deseo.pipeline.Pipeline#stage(String)}.
     */
    static final String NO_ENCAPSULATION_STAGE_NAME = "NoEncapsulation";

    /**
     * Constructs a new instance of {@link NoEncapsulation} stage without any parameters,
     * for the specified Pipeline that this stage will be part of.
     * @param pipeline Instance of {@link Pipeline} that this instance will be configured for.
     */
    public NoEncapsulation(Pipeline pipeline) {
        // Registers under the shared stage name and the ENCAPSULATION type, so a Pipeline string
        // naming "NoEncapsulation" resolves to this stage.
        super(pipeline, NoEncapsulation.name(), StageType.ENCAPSULATION);
    }

    /**
     * Returns the default name for No Encapsulation stage.
     * @return The name for this stage type.
     */
    public static String name() {
        // Same constant the constructor passes, so the static lookup name and each instance's name
        // always match.
        return NO_ENCAPSULATION_STAGE_NAME;
    }

}
