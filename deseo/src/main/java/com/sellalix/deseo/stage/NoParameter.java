package com.sellalix.deseo.stage;

import com.sellalix.deseo.pipeline.Pipeline;

/**
 * Enum for allowing the usage of {@link AbstractStage} inheritance when no parameters are wanted to be treated.
 */
public enum NoParameter implements StageParameter {;
    /**
     * The enum has no constants, so these can never be reached through one; they throw if called.
     */
    @Override
    public StageParameterData data() {
        throw new AssertionError();
    }

    @Override
    public Object validateValue(String value, Pipeline pipeline) {
        throw new AssertionError();
    }
}
