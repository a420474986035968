package com.sellalix.deseo.internal.stages.encapsulation;

import com.sellalix.deseo.internal.stages.buffer.Buffer;
import com.sellalix.deseo.internal.utils.TimeoutValidator;
import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.stage.Stage;
import com.sellalix.deseo.stage.StageParameter;
import com.sellalix.deseo.stage.StageParameterData;

/**
 * Relp Stage {@link StageParameter} list.
 *
 * <p>
 *  Parameters available:
 *  <ul>
 *      <li>relptimeout: RELP timeout for frame responses, in milliseconds.</li>
 *  </ul>
 */
public enum RelpParameter implements StageParameter {

    /**
     * RELP timeout for frame responses, in milliseconds.
     */
    RELP_TIMEOUT("relptimeout", "relpTimeout", 10000L) {
        @Override
        public Object validateValue(String value, Pipeline pipeline) {
            // Passes the stage name so timeout validation errors name the Relp stage.
            return TimeoutValidator.validateValue(this, Relp.RELP_STAGE_NAME, value, pipeline);
        }
    };


    private StageParameterData data;

    /**
     * Constructs and initializes a new instance of the enumeration.
     * @param parameterName Name of the parameter used in Pipeline Strings.
     * @param fieldName Name of the field in the {@link Relp} that
     *                  holds the value of this parameter.
     * @param defaultValue Default value for this parameter.
     */
    RelpParameter(String parameterName, String fieldName, Object defaultValue) {
        // Each constant builds its parameter data once; data() returns that same instance.
        this.data = new StageParameterData(parameterName, fieldName, defaultValue);
    }

    @Override
    public StageParameterData data() {
        return data;
    }

    /**
     * Validation of the general Stage correctedness for this particular Stage type
     * and parameters, so typical validations like non-compatible stages can be done here.
     * <p></p>
     * This Stage type descriptor checks that a buffer stage is defined, and that
     * no stage does any kind of message buffering.
     *
     * @param pipeline Pipeline to check for its Stages.
     */
    @SuppressWarnings("unused")
    public static void generalValidation(Pipeline pipeline) {
        // A Relp pipeline must define a Buffer stage; a missing one is rejected here.
        Stage bufferStage = pipeline.stage(Buffer.class);
        if (bufferStage == null) {
            // no buffered stage defined
            throw new IllegalArgumentException(
                    String.format(
                            "The specified buffer stage cannot be used along with '%s' stage.",
                            Relp.RELP_STAGE_NAME));
        }

        // Any stage reporting doesBuffering is rejected; the first one found is named in the
        // error.
        Stage bufferingStage = pipeline
                .stream()
                .filter(Stage::doesBuffering)
                .findFirst()
                .orElse(null);

        if (bufferingStage != null) {
            throw new IllegalArgumentException(
                    String.format(
                            "The stage specified for type '%s' cannot be used along with '%s' stage, since it does " +
                                "some kind of message buffering.",
                            bufferingStage.stageType(), Relp.RELP_STAGE_NAME));
        }
    }
}
