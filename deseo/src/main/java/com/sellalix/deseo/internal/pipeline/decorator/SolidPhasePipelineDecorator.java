package com.sellalix.deseo.internal.pipeline.decorator;

import com.sellalix.deseo.pipeline.Pipeline;

import java.io.IOException;

/**
 * Pipeline decorator for the solid phase.
 * <p>
 * Implementation of {@link #doProcess(byte[], int, int, boolean)}
 * just forwards the data to the {@link Pipeline} this decorator
 * is built on, and if the provided length is not greater than zero,
 * a call to flush is done instead.
 *
 */
public class SolidPhasePipelineDecorator extends AbstractPipelineDecorator {

    public SolidPhasePipelineDecorator(final Pipeline pipeline) {

        super(pipeline);

        // Must wrap the base pipeline directly; it is always the innermost decorator.
        assert !(pipeline instanceof PipelineDecorator): "Tried to create a final solid phase decorator from an already decorated pipeline.";
    }

    @Override
    public void doProcess(final byte[] bufferArray, final int offset, final int length, final boolean addFinalFramingByte)
            throws IOException, InterruptedException {

        // A zero or negative length flushes instead of sending; offset and addFinalFramingByte are
        // then ignored.
        if (length > 0) {

            decorated.process(bufferArray, offset, length, addFinalFramingByte);
        } else {

            decorated.flush();
        }
    }
}
