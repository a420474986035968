/*
 * Format stage with no parameters, registered under the name NoFormat; all of its behavior comes
 * from NoOpSolidStageWithoutParameters.
 */
package com.sellalix.deseo.internal.stages.format;

import com.sellalix.deseo.internal.stages.common.NoOpSolidStageWithoutParameters;
import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.stage.StageType;

public class NoFormat extends NoOpSolidStageWithoutParameters {

    static final String NO_FORMAT_STAGE_NAME = "NoFormat";


    public NoFormat(Pipeline pipeline) {
        super(pipeline, name(), StageType.FORMAT);
    }

    public static String name() { return NO_FORMAT_STAGE_NAME; }


}
