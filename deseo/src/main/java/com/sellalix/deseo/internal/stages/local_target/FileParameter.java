/*
 * Declares the File stage's single option, append, defaulting to false and stored in the stage
 * field append; its text is checked by validateBoolean under the name File.
 */
package com.sellalix.deseo.internal.stages.local_target;

import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.stage.StageParameter;
import com.sellalix.deseo.stage.StageParameterData;

public enum FileParameter implements StageParameter {

    APPEND("append", "append", Boolean.FALSE) {
        @Override
        public Object validateValue(String value, Pipeline pipeline) {
            return validateBoolean("File", value);
        }
    };

    private StageParameterData data;

    @Override
    public StageParameterData data() {
        return data;
    }

    FileParameter(String userName, String stageField, Object defaultValue) {
        this.data = new StageParameterData(userName, stageField, defaultValue);
    }
}
