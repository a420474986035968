/*
 * Caps the output memory buffer of a relay with a single target so it fits in the JVM heap, and
 * checks at startup that the heap leaves room for a minimum buffer. Registering with the context
 * in the constructor makes updateConfig run as an observer callback. When the sole target is
 * flagged as updated and its limit exceeds the available memory, the capped target is reported
 * through the API caller and written back into the targets array.
 */
package com.sellalix.maduro.server.relay;

import com.sellalix.maduro.api.client.exception.MaduroApiException;
import com.sellalix.maduro.api.common.vo.old.Target;
import com.sellalix.maduro.server.MaduroContext;
import com.sellalix.maduro.server.config.properties.RelayPropertiesManager;
import com.sellalix.maduro.server.exception.MaduroServerException;
import com.sellalix.maduro.server.util.Observer;

import java.lang.management.ManagementFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CorrectiveService implements Observer {

    private final MaduroApiCaller maduroApiCaller;
    private final RelayPropertiesManager relayProps;

    private static final int MADURO_REQUIRED_MEMORY_MB = 128;
    private static final int OUTPUT_MINIMUM_BUFFER_SIZE_MB = 128;
    private static final int LEN_HOPS = 1;
    private static final Logger log = LoggerFactory.getLogger(CorrectiveService.class);

    @Autowired
    public CorrectiveService(MaduroApiCaller maduroApiCaller, MaduroContext context,
        RelayPropertiesManager relayProps) {
        this.maduroApiCaller = maduroApiCaller;
        this.relayProps = relayProps;
        context.addObserver(this);
    }

    @Override
    public void updateConfig(MaduroContext context) {
        Target[] targets = context.getTargets();
        long availableMemoryForOutputBuffer = availableMemoryForOutputBuffer();
        // Only acts on exactly one non-null target whose updated flag is set; zero or several
        // targets are left as they are.
        if (isThereOneOutput(targets) && availableMemoryForOutputBuffer < targets[0].memoryBuffLimit()) {
            log.info("Configured memory buffer size ({} bytes) is bigger than the maximum allowed. Setting the value to the maximum allowed ({} bytes) based on the process heap size and the current relay config", targets[0].memoryBuffLimit(), availableMemoryForOutputBuffer);
            var newTarget = targets[0].toBuilder();
            newTarget.memoryBuffLimit(availableMemoryForOutputBuffer);
            fixOutputMemoryBuffer(newTarget.build());
            // The copy sent to the API keeps the updated flag; the stored copy has it cleared, so
            // the next observer call finds isThereOneOutput false and does not correct it again.
            newTarget.updated(false);
            targets[0] = newTarget.build();
        }
    }

    public static void checkEnoughHeapMemoryForOutputBuffer() {
        // Needs at least 128 MiB: since the available amount is 0.75 of max heap minus 128 MiB,
        // the max heap must be at least about 341.3 MiB, e.g. a 512 MiB heap leaves 384 − 128 =
        // 256 MiB and passes.
        if (availableMemoryForOutputBuffer() < (OUTPUT_MINIMUM_BUFFER_SIZE_MB * 1024L * 1024L)) {
            log.error("The relay cannot start. Insufficient memory configured. The relay needs at least 128 MB for memory buffering. Please increase the process heap size.");
            throw new IllegalStateException("The relay needs at least 128 MB for memory buffering");
        }
    }

    private void fixOutputMemoryBuffer(Target target) {
        try {
            maduroApiCaller.doCorrectTargetConfig(relayProps.getHwdId(), target);
        } catch (MaduroApiException e) {
            // A code of 0 is rethrown as MaduroServerException; any other code is logged, and
            // updateConfig still stores the capped value locally.
            if (e.getCode() == 0) {
                throw new MaduroServerException(e, e.getMessage());
            }
            log.error("Error correcting target config {} for relay {}. {}", e.getCode(), relayProps.getHwdId(), e.getMessage());
        }
    }

    private static long availableMemoryForOutputBuffer() {
        // Available = round((0.75 × max heap − 128 MiB) / LEN_HOPS); with a 1 GiB max heap and
        // LEN_HOPS 1 this is 768 − 128 = 640 MiB, returned in bytes.
        long jvmXmx = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax();
        return Math.round((0.75 * jvmXmx - MADURO_REQUIRED_MEMORY_MB * 1024L * 1024L) / (double) LEN_HOPS);
    }

    private boolean isThereOneOutput(Target[] targets) {
        return targets != null && targets.length == 1 && targets[0] != null && targets[0].updated();
    }
}
