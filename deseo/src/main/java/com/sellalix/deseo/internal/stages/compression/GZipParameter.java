package com.sellalix.deseo.internal.stages.compression;

import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.stage.StageParameter;
import com.sellalix.deseo.stage.StageParameterData;

import java.util.zip.Deflater;

/**
 * {@link StageType#COMPRESSION GZIP} parameters.
 */
public enum GZipParameter implements StageParameter {

    /**
     * At least 1, with no upper bound. Default 512.
     */
    GZIP_BUFFER_SIZE("gzipbuffersize", "gzipBufferSize", GZip.DEFAULT_GZIP_BUFFER_SIZE) {

        @Override
        public Object validateValue(final String value, final Pipeline p) {
            return validateInteger(GZip.GZIP_STAGE_NAME, value, 1, null);
        }
    },

    SYNC_FLUSH("syncflush", "syncFlush", GZip.DEFAULT_GZIP_SYNC_FLUSH) {

        @Override
        public Object validateValue(final String s, final Pipeline p) {
            return validateBoolean(GZip.GZIP_STAGE_NAME, s);
        }
    },

    /**
     * Accepts -1 (Deflater.DEFAULT_COMPRESSION) or a level from 0 to 9.
     */
    COMPRESSION_LEVEL("compressionlevel", "compressionLevel", GZip.DEFAULT_COMPRESSION_LEVEL) {

        @Override
        public Object validateValue(final String s, final Pipeline p) {
            // Non-numeric text makes parseInt throw NumberFormatException here, before
            // validateInteger sees it.
            if (Integer.parseInt(s) == Deflater.DEFAULT_COMPRESSION) {
                return Deflater.DEFAULT_COMPRESSION;
            }
            return validateInteger(GZip.GZIP_STAGE_NAME, s, 0, 9);
        }
    },;

    /** Data related with the parameter. */
    private StageParameterData data;

    /**
     * Defines a {@link StageParameter stage parameter}.
     *
     * @param userName
     *            Name that identifies the parameter in the corresponding options sequence.
     * @param stageField
     *            Name of the {@link AbstractStage stage} field where the property will be placed after validation. Use this also as
     *            the property name.
     * @param defaultValue
     *            Default value for the property.
     */
    GZipParameter(final String userName, final String stageField, final Object defaultValue) {
        // stageField names the GZip field that receives the validated value.
        this.data = new StageParameterData(userName, stageField, defaultValue);
    }

    @Override
    public StageParameterData data() {
        return this.data;
    }

}
