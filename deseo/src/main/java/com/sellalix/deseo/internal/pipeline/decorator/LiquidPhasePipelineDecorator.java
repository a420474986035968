package com.sellalix.deseo.internal.pipeline.decorator;

import com.sellalix.deseo.internal.pipeline.observer.PipelineObserver;
import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.stage.BufferStage;
import com.sellalix.deseo.stage.Stage;
import com.sellalix.deseo.stage.StageType;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Liquid phase decorator for a base (non decorated) pipeline: writes the data
 * straight to the output stream that follows the buffer stage.
 *
 * For more information about decorators please read the decorators package
 * javadoc.
 *
 */
public class LiquidPhasePipelineDecorator extends AbstractPipelineDecorator implements PipelineObserver {

    /**
     * Output stream that follows the buffer stage. It is reloaded whenever the base pipeline
     * reports a reinitialization.
     */
    OutputStream bufferNextOS;

    public LiquidPhasePipelineDecorator(final Pipeline pipeline) {

        super(pipeline);

        // Must wrap a base pipeline directly; createLiquidView unwraps decorators before building
        // this.
        assert !(pipeline instanceof PipelineDecorator): "Tried to create a final liquid phase decorator from an already decorated pipeline.";

        // Observe base pipeline to know when it gets reinitialized for which the next buffer
        // stage OS must be reloaded
        pipeline.addObserver(this);

        setBufferNextOS();
    }

    /**
     * Writes skip every stage before the buffer. addFinalFramingByte is ignored, and a zero length
     * writes nothing.
     */
    @Override
    public void doProcess(final byte[] bufferArray,
                          final int offset,
                          final int length,
                          final boolean addFinalFramingByte)
            throws IOException {

        // Use the precalculated output stream of the buffer
        bufferNextOS.write(bufferArray, offset, length);
    }

    @Override
    public void onPipelineReinitialization() {

        setBufferNextOS();
    }

    private void setBufferNextOS() {

        final Stage buffer = basePipeline.stageOfStageType(StageType.BUFFER);

        // The base pipeline must contain a BUFFER stage that is a BufferStage; these checks only
        // run with assertions enabled.
        assert buffer != null;
        assert buffer instanceof BufferStage;

        final BufferStage bufferStage = (BufferStage) buffer;

        bufferNextOS = bufferStage.nextOS();
    }
}
