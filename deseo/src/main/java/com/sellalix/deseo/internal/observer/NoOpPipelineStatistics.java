/*
 * Statistics for a pipeline whose notifier has no observer with a positive statistics period;
 * counting calls and resets are ignored.
 */
package com.sellalix.deseo.internal.observer;

import com.sellalix.deseo.observer.PipelineStatistics;
import com.sellalix.deseo.observer.Statistics;
import com.sellalix.deseo.pipeline.Pipeline;

public class NoOpPipelineStatistics extends PipelineStatistics {
    public NoOpPipelineStatistics(Pipeline pipeline) {
        super(pipeline);
    }

    @Override
    public void reset() { }
    @Override
    public void incrementNumberOfMessages(int increment) { }
    @Override
    public void incrementNumberOfBytes(int increment) { }
    @Override
    public Statistics createOneOfMyType() {
        // The copy is again a no-op bound to the same pipeline, so derived statistics stay inert
        // too.
        return new NoOpPipelineStatistics(pipeline);
    }

}
