/*
 * A stage that does no processing of its own. Its output stream is the next stage's stream, so
 * bytes pass straight through. Closing releases only the input side.
 */
package com.sellalix.deseo.internal.stages.common;

import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.stage.AbstractSolidStageWithoutParameters;
import com.sellalix.deseo.stage.StageType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link AbstractSolidStage} that doesn't do anything.
 *
 */
public class NoOpSolidStageWithoutParameters extends AbstractSolidStageWithoutParameters {

    /**
     * Creates {@link NoOpSolidStageWithoutParameters}.
     *
     * @param pipeline
     *            Parent pipeline.
     * @param stageName
     *            The name of the stage.
     * @param stageType
     *            Type of the stage.
     */
    public NoOpSolidStageWithoutParameters(final Pipeline pipeline, final String stageName, final StageType stageType) {
        super(pipeline, stageName, stageType);
    }

    @Nonnull
    @Override
    protected OutputStream constructOutputStream(@Nullable final OutputStream nextOS, @Nullable final InputStream nextIS) {
        // Assertions require both next streams to be present, although only the output one is
        // returned.
        assert nextOS != null;
        assert nextIS != null;
        return nextOS;
    }

    @Override
    protected void closeStreams() throws IOException {
        // Only the input stream is closed here. The output stream is the next stage's own stream
        // and is left open. The finally block drops both references even if closing throws.
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } finally {
            outputStream = null;
            inputStream = null;
        }
    }
}
