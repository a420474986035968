/*
 * Chooses the lightest tracking filter for a pipeline's output stream. Activity tracking is needed
 * only for a remote target with a positive inactivity limit, and byte counting only when some
 * observer has a positive statistics period. With neither, the stream comes back unwrapped.
 */
package com.sellalix.deseo.internal.pipeline.wraps;

import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.pipeline.Target;
import com.sellalix.deseo.syslog.SyslogConfig;

import java.io.OutputStream;

public class OutputStreamWrapper {

    private OutputStreamWrapper() {
    }

    public static OutputStream wrapIfNecessary(OutputStream out, Pipeline pipeline, SyslogConfig config) {

        boolean needsActivityUpdating = pipeline.target() == Target.REMOTE && config.inactivityMaxTimeMillis() > 0;
        boolean needsByteCounting = config.observers().stream().anyMatch(os -> os.statisticsPeriod() > 0);

        // The combined case is tested first, so a single wrapper does both jobs instead of two
        // being nested.
        if (needsActivityUpdating && needsByteCounting) {
            return new ActivityUpdaterAndByteCounter(out, pipeline);
        }
        if (needsActivityUpdating) {
            return new ActivityUpdater(out, pipeline);
        }
        if (needsByteCounting) {
            return new ByteCounter(out, pipeline);
        }
        return out;
    }
}
