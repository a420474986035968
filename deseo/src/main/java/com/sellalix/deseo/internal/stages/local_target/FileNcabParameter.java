/*
 * Declares the FileNcab stage's only option, append, defaulting to false and bound to the stage
 * field append; its text is checked by validateBoolean under the name FileNcab.
 */
package com.sellalix.deseo.internal.stages.local_target;

import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.stage.StageParameter;
import com.sellalix.deseo.stage.StageParameterData;

public enum FileNcabParameter implements StageParameter {

    APPEND("append", "append", Boolean.FALSE) {
        @Override
        public Object validateValue(String value, Pipeline pipeline) {
            return validateBoolean("FileNcab", value);
        }
    };

    private final StageParameterData data;

    @Override
    public StageParameterData data() {
        return data;
    }

    FileNcabParameter(String userName, String stageField, Object defaultValue) {
        this.data = new StageParameterData(userName, stageField, defaultValue);
    }
}
