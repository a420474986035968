package com.sellalix.deseo.internal.pipeline.decorator;

import com.sellalix.deseo.internal.pipeline.reinitializer.PipelineReinitializer;
import com.sellalix.deseo.internal.pipeline.reinitializer.ReinitializationCause;
import com.sellalix.deseo.pipeline.Pipeline;

import java.io.IOException;

import javax.annotation.Nullable;

/**
 * Checks for connection reinitialization as necessary, both
 * before starting message processing and on errors.
 *
 */
public class ReinitializingPipelineDecorator extends AbstractPipelineDecorator {

    /**
     * Flag to know if automatic reinitialization, e.g time-based,
     * has already been checked in order to avoid checking more times
     * than necessary.
     */
    private boolean automaticReinitializationChecked = false;

    private final PipelineReinitializer reinitializer;

    /**
     * The last execution error, if any, signals
     * that something failed while the data was being
     * processed.
     */
    @Nullable
    private IOException lastExecutionError = null;

    public ReinitializingPipelineDecorator(final Pipeline pipeline, final PipelineReinitializer reinitializer) {

        super(pipeline);
        this.reinitializer = reinitializer;
    }

    @Override
    public void doProcess(final byte[] bufferArray, final int offset, final int length, final boolean addFinalFramingByte)
            throws IOException, InterruptedException {

        try {

            // Runs on every attempt, so a retry after a failure first reinitializes the pipeline.
            doReinitialization();

            processWithDecorated(bufferArray, offset, length, addFinalFramingByte);

        } catch (final IOException ioe) {

            // Recorded so the next attempt of the same message reinitializes with an I/O error
            // cause. It is kept until reset, and failures from reinitialization itself are
            // recorded too.
            lastExecutionError = ioe;
            throw ioe;
        }
    }

    @Override
    public void reset() {

        // New message: check automatic reinitialization once more and forget earlier errors.
        lastExecutionError = null;
        automaticReinitializationChecked = false;

        super.reset();
    }

    private void doReinitialization()
            throws IOException {

        if (!automaticReinitializationChecked) {

            // Only check once for time-based or other automatic reinitialization

            automaticReinitializationChecked = true;

            reinitializer.reinitializeIfNecessary(decorated);
        }

        if (lastExecutionError != null) {

            // Runs on each attempt after a failure, not only on the first retry.
            reinitializer.reinitialize(decorated, ReinitializationCause.BECAUSE_OF_IO_ERROR);
        }
    }
}
