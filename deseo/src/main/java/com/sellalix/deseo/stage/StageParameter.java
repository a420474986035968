/*
 * Gives each stage's parameter enum its description and string validation.
 * AbstractStage.parameterize reads userName() to find a raw value in the user's map, runs it
 * through validateValue, then stores the result by reflection in the field named by
 * associatedStageField(). The userName, associatedStageField and defaultValue accessors all read
 * from data(). The validate helpers turn a bad string into the IllegalArgumentException made by
 * createIllegalArgumentException, which parameterize then wraps.
 */
package com.sellalix.deseo.stage;

import com.sellalix.deseo.pipeline.Pipeline;

import java.util.Arrays;

import javax.annotation.Nullable;

public interface StageParameter {
    StageParameterData data();

    /**
     * @param parameterValue The value that was given by the user
     * @return The value to which the parameter was bound
     *
     * @throws IllegalArgumentException (if some validation fails)
     */
    Object validateValue(String parameterValue, Pipeline owner);

    default String userName() {
        return data().userName();
    }

    default String associatedStageField() {
        return data().associatedStageField();
    }

    /**
     * Null means no default, so AbstractStage throws when no value was given. A non-null default
     * is turned into a string with toString and passed through validateValue like user input.
     */
    default Object defaultValue() {
        return data().defaultValue();
    }

    /**
     * Creates the exception to be thrown when a value is not valid for this parameter.
     *
     * @param stageName Name of the stage to which the parameter belongs
     * @param value String representation of the value
     * @param cause Cause of the exception. It may be null
     *
     * @return The exception describing the invalid value
     */
    default IllegalArgumentException createIllegalArgumentException(String stageName,
                                                                       String value,
                                                                       @Nullable Throwable cause) {
        return new IllegalArgumentException(String.format("'%s' is not a valid value for %s parameter '%s'.",
                                                          value, stageName, data().userName()), cause);
    }

    default Boolean validateBoolean(String stageName, String value) {
        // Case-insensitive: "TRUE" and "False" are accepted, while "yes" or "1" throw.
        switch (value.toLowerCase()) {
            case "true": return Boolean.TRUE;
            case "false": return Boolean.FALSE;
            default: throw createIllegalArgumentException(stageName, value, null);
        }
    }

    default Long validateLong(String stageName, String value) {
        return validateLong(stageName, value, null, null);
    }

    default Long validateLong(String stageName, String value, @Nullable Long minValue, @Nullable Long maxValue) {
        long l;

        // The range checks throw IllegalArgumentException, which the NumberFormatException catch
        // does not catch, so those errors pass straight out with no cause. Both bounds are
        // inclusive: with min 1 and max 3, "3" passes and "4" fails. "abc" fails with the
        // NumberFormatException as cause.
        try {
            l = Long.parseLong(value);

            if (minValue != null && l < minValue) {
                throw createIllegalArgumentException(stageName, value, null);
            }

            if (maxValue != null && l > maxValue) {
                throw createIllegalArgumentException(stageName, value, null);
            }
        }
        catch (NumberFormatException nfe) {
            throw createIllegalArgumentException(stageName, value, nfe);
        }

        return l;
    }

    default Integer validateInteger(String stageName, String value) {
        return validateInteger(stageName, value, null, null);
    }

    default Integer validateInteger(String stageName,
                                    String value,
                                    @Nullable Integer minValue,
                                    @Nullable Integer maxValue)
    {
        int i;

        try {
            // parseInt rejects values outside the int range, so "3000000000" fails here with a
            // NumberFormatException cause.
            i = Integer.parseInt(value);

            if (minValue != null && i < minValue) {
                throw createIllegalArgumentException(stageName, value, null);
            }

            if (maxValue != null && i > maxValue) {
                throw createIllegalArgumentException(stageName, value, null);
            }
        }
        catch (NumberFormatException nfe) {
            throw createIllegalArgumentException(stageName, value, nfe);
        }

        return i;
    }

    default <T extends Enum<T>> Object validateEnumValue(String stageName,
                                                            String value,
                                                            Class<T> tClass)
    {
        // Upper-cases only the input and compares it with each constant's toString. So "debug"
        // matches a constant whose toString is "DEBUG", but a constant whose toString returns
        // lowercase text can never match.
        final Object toReturn =
                Arrays.stream(tClass.getEnumConstants()).
                        filter(t -> t.toString().equals(value.toUpperCase())).
                        findAny().
                        orElse(null);

        if (toReturn != null) {
            return toReturn;
        }

        throw createIllegalArgumentException(stageName, value, null);
    }
}
