/*
 * Declares FileNcb's two options: buffersize, default 4096, stored in pipelineBufferSize and
 * checked as an integer; and append, default false, checked as a boolean. Both report errors under
 * the stage name FileNcb through the shared validation helpers.
 */
package com.sellalix.deseo.internal.stages.local_target;

import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.stage.StageParameter;
import com.sellalix.deseo.stage.StageParameterData;

public enum FileNcbParameter implements StageParameter {

    BUFFERSIZE("buffersize", "pipelineBufferSize", 4096) {
        @Override
        public Object validateValue(String value, Pipeline pipeline) {
            return validateInteger("FileNcb", value, Integer.valueOf(0), null);
        }
    },
    APPEND("append", "append", Boolean.FALSE) {
        @Override
        public Object validateValue(String value, Pipeline pipeline) {
            return validateBoolean("FileNcb", value);
        }
    };

    private final StageParameterData data;

    @Override
    public StageParameterData data() {
        return data;
    }

    FileNcbParameter(String userName, String stageField, Object defaultValue) {
        this.data = new StageParameterData(userName, stageField, defaultValue);
    }
}
