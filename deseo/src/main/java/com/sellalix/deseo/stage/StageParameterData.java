package com.sellalix.deseo.stage;

import javax.annotation.Nullable;

/**
 * Data describing a {@link Stage} configuration parameter.
 */
public class StageParameterData {
    /**
     * Immutable once built.
     */
    private final String userName;
    private final String associatedStageField;
    /**
     * Null means no default, so parameterize() fails unless the user gives a value.
     */
    @Nullable
    private final Object defaultValue;
    private final boolean isSecret;

    /**
     * Parameters built this way are not secret.
     */
    public StageParameterData(String userName, String associatedStageField, @Nullable Object defaultValue) {
        this(userName, associatedStageField, defaultValue, false);
    }

    /**
     * Constructor.
     *
     * @param userName The name a regular user must use so this parameter is configured
     * @param associatedStageField The name of the field that holds this parameter value inside a stage
     * @param defaultValue This parameter's default value. Use null if no default value is available
     * @param isSecret To be set to true if the value for this parameter is secret
     */
    public StageParameterData(String userName,
                              String associatedStageField,
                              @Nullable Object defaultValue,
                              boolean isSecret)
    {
        this.userName = userName;
        this.associatedStageField = associatedStageField;
        this.defaultValue = defaultValue;
        this.isSecret = isSecret;
    }

    public String userName() {
        return userName;
    }

    public String associatedStageField() {
        return associatedStageField;
    }

    public Object defaultValue() {
        return defaultValue;
    }

    public boolean isSecret() {
        return isSecret;
    }
}
