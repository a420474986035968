package com.sellalix.deseo.stage;

import com.sellalix.deseo.internal.quantum.Quantum;

import java.io.IOException;

import javax.annotation.Nullable;

/**
 * Buffer stage whose accumulated syslogs are handed out as quanta to be consumed.
 */
public interface ElasticBufferStage extends BufferStage {
    /**
     * Returns a quantum encapsulating accumulated syslogs to be consumed.
     *
     * @param quantumSaturation Quantum related to the request. It may be null
     * @return The quantum to consume. It may be null
     */
    Quantum toConsume(@Nullable Quantum quantumSaturation);

    /**
     * Handles breakages of quantum consumption.
     *
     * @param spill  The quantum whose consumption was broken
     * @param ioe The IOException that was the cause of the failure
     */
    void consumptionWasBroken(Quantum spill, IOException ioe);

    /**
     * To notify the implementation that the quantum returned by toConsume() was consumed completely.
     */
    void flushingQuantumWasConsumed();
}
