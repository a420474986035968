/*
 * Declares the Regexp stage's two settings, each with a user-facing name, the stage field it
 * fills, a default and a validator. PATTERN has no default and is passed through unchecked, so a
 * bad expression surfaces when RegexpDelegate compiles it. FULL_MATCH defaults to true.
 */
package com.sellalix.deseo.internal.stages.filter;

import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.stage.StageParameter;
import com.sellalix.deseo.stage.StageParameterData;

import javax.annotation.Nullable;

public enum RegexpParameter implements StageParameter {
    PATTERN        ("pattern",                     "pattern",              null) {
        @Override
        public Object validateValue(String value, Pipeline pipeline) {
            return value;
        }
    },
    FULL_MATCH     ("fullmatch",                    "fullMatch",           Boolean.valueOf(true)) {
        @Override
        public Object validateValue(String value, Pipeline pipeline) {
            return validateBoolean(Regexp.REGEXP_STAGE_NAME, value);
        }
    }
    ;

    private final StageParameterData data;

    RegexpParameter(String userName, String stageField, @Nullable Object defaultValue) {
        this.data = new StageParameterData(userName, stageField, defaultValue, false);
    }

    /**
     * This form lets an entry be marked secret; the three-argument form passes false.
     */
    RegexpParameter(String userName, String stageField, @Nullable Object defaultValue, boolean isSecret) {
        this.data = new StageParameterData(userName, stageField, defaultValue, isSecret);
    }

    @Override
    public StageParameterData data() {
        return this.data;
    }
}
