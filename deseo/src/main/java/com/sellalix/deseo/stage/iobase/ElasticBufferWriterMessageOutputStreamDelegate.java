package com.sellalix.deseo.stage.iobase;

import com.sellalix.deseo.fallback.FallbackAgent;
import com.sellalix.deseo.internal.quantum.Quantum;
import com.sellalix.deseo.internal.quantum.QuantumProvider;
import com.sellalix.deseo.internal.quantum.QuantumProviderFactory;
import com.sellalix.deseo.internal.stages.buffer.ElasticBuffer;
import com.sellalix.deseo.observer.PipelineLifecycleEvent;
import com.sellalix.deseo.observer.PipelineStatistics;
import com.sellalix.deseo.pipeline.ElasticPipeline;
import com.sellalix.deseo.stage.StageType;
import com.sellalix.deseo.syslog.SyslogMessage;
import com.sellalix.deseo.syslog.SyslogSeverity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides a base class for operating over data generated on an {@code ElasticBuffer} stage.
 */
public abstract class ElasticBufferWriterMessageOutputStreamDelegate extends WriterMessageOutputStreamDelegate {

    /**
     * Starting capacity of the buffer for a message that has no quantum yet; it grows on demand
     * and never shrinks.
     */
    private static final int INITIAL_MSG_WITHOUT_QUANTUM_SIZE = 512;

    /**
     * The {@code QuantumProvider} used for handling memory and disk quanta, and for notifying downstream of available
     * quanta.
     */
    @Nonnull
    protected final QuantumProvider quantumProvider;

    /**
     * The quantum currently being used for writing messages <i>to</i> it. Once the quantum does not have space to hold
     * more messages, the reference to the current quantum is set to null.
     */
    @Nullable
    protected Quantum currentQuantum;

    /**
     * A container for a message being partially written and whose quantum cannot be acquired yet.
     */
    @Nonnull
    protected byte[][] messageWithoutQuantum;

    /**
     * A container for the length of the message in {@code messageWithoutQuantum}.
     */
    @Nonnull
    protected int[] messageWithoutQuantumLength;

    /**
     * A convenience reference to the {@code PipelineStatistics} object.
     */
    @Nonnull
    protected final PipelineStatistics pipelineStatistics;

    @Nonnull
    private final FallbackAgent fallbackAgent;

    /**
     * Read once from the fallback policy; when true, messages are deprocessed by the pipeline
     * before the fallback agent sees them.
     */
    private final boolean deprocessMessagesBeforeFallback;

    private final ElasticPipeline elasticPipeline;

    /**
     * The single holder wrapped around raw bytes by withMessage whenever a message is deprocessed
     * for fallback.
     */
    private final SyslogMessage messageUnderIteration;

    /**
     * True when any stage other than a BUFFER stage reports doing buffering. It is computed once
     * at construction.
     */
    protected final boolean pipelineDoesBuffering;

    /**
     * {@code true} when this stage is waiting for the quantum being flushed to be consumed. It is reset in
     * {@code flushingQuantumWasConsumed}.
     */
    protected final AtomicBoolean waitingForFlushingQuantumConsumption;

    /**
     * Class constructor setting up all the required components.
     *
     * @param stage the {@code ElasticBuffer} stage to be run.
     * @param quantumSize the size in bytes of each quantum.
     * @param maxMemoryQuanta the maximum number of quanta that should be brought to memory.
     * @param deflatingFactor the estimated deflating factor of the underlying data.
     * @param fileMaxSize the maximum size of the storage file.
     * @param filePath the {@code Path} to the storage file.
     * @param nextOS the next stage's {@code OutputStream}.
     * @param nextIS the next stage's {@code InputStream}.
     * @throws IOException if an I/O error occurs.
     */
    protected ElasticBufferWriterMessageOutputStreamDelegate(
            ElasticBuffer stage,
            int quantumSize,
            int maxMemoryQuanta,
            int deflatingFactor,
            long fileMaxSize,
            Path filePath,
            OutputStream nextOS,
            InputStream nextIS) throws IOException {
        super(nextOS, nextIS);
        // One-element arrays let acquireToProduce replace the pending buffer or change its length
        // in place, which plain fields passed by value could not.
        this.messageWithoutQuantum = new byte[][] { new byte[INITIAL_MSG_WITHOUT_QUANTUM_SIZE] };
        this.messageWithoutQuantumLength = new int[] { 0 };
        this.pipelineStatistics = stage.pipeline().statistics();
        this.elasticPipeline = stage.pipeline();
        this.deprocessMessagesBeforeFallback = this.elasticPipeline.fallbackPolicy().deprocessMessagesBeforeFallback();
        this.fallbackAgent = this.elasticPipeline.fallbackPolicy().agent();
        this.messageUnderIteration = new SyslogMessage("");
        this.waitingForFlushingQuantumConsumption = new AtomicBoolean(false);
        this.quantumProvider = QuantumProviderFactory.create(this.elasticPipeline, quantumSize, maxMemoryQuanta, deflatingFactor,
                fileMaxSize, filePath);
        // An IOException on the first acquire is treated as impossible and rethrown as
        // AssertionError, so the constructor only declares the IOException of the provider
        // factory.
        try {
            this.currentQuantum = this.quantumProvider.acquireToProduce(null,
                    this.messageWithoutQuantum,
                    this.messageWithoutQuantumLength);
        } catch (IOException ioe) {
            throw new AssertionError("Unexpected IOException when acquiring the first quantum to produce", ioe);
        }
        // With assertions on, construction requires a non-null first quantum.
        assert this.currentQuantum != null;
        this.pipelineDoesBuffering = stage.pipeline().stream()
                .anyMatch(s -> s.stageType() != StageType.BUFFER && s.doesBuffering());
    }

    @Override
    public void doMessageBegin() {
        // Only the length is reset. The array keeps its grown capacity for later messages.
        this.messageWithoutQuantumLength[0] = 0;
    }

    @Override
    public void doWrite(byte[] b) throws IOException {
        this.doWrite(b, 0, b.length);
    }

    @Override
    public void doWrite(int b) throws IOException {
        // Only the low 8 bits are written, as OutputStream.write(int) requires.
        this.doWrite(new byte[] { (byte) (b & 0xFF) }, 0, 1);
    }

    @Nonnull
    @Override
    public Iterator<SyslogMessage> iteratorOfMessages() {
        return this.quantumProvider.iteratorOfMessages();
    }

    @Override
    public void close() {
        this.quantumProvider.close();
        this.closeFallbackAgent();
    }

    /**
     * Delegates the call to the {@code quantumProvider} object.
     *
     * @param consumedQuantum the quantum object being released, or null.
     * @return the quantum to consume or null if none.
     */
    @Nullable
    public Quantum toConsume(@Nullable Quantum consumedQuantum) {
        return this.quantumProvider.acquireToConsume(consumedQuantum);
    }

    /**
     * Pass the information to {@code quantumProvider}.
     *
     * @param breakingQuantum the quantum that caused the exception.
     * @param breakingException the exception occurred while consuming one of the quanta.
     */
    public void consumptionWasBroken(Quantum breakingQuantum, IOException breakingException) {
        this.quantumProvider.consumptionWasBroken(breakingQuantum, breakingException);
    }

    /**
     * Gets a reference to the {@code QuantumProvider} used by this class.
     *
     * @return the {@code QuantumProvider} of this class.
     */
    public QuantumProvider quantumProvider() {
        return this.quantumProvider;
    }

    /**
     * Called by the downstream when a flushing quantum has been consumed.
     */
    public void flushingQuantumWasConsumed() {
        this.waitingForFlushingQuantumConsumption.set(false);
    }

    /**
     * Appends to the pending message. Capacity grows to the larger of 1.5 times its size or the
     * exact need. For example, with 512 bytes, 500 used and 100 to write, it grows to max(768,
     * 600) = 768. With 0 used and 2000 to write, it grows to 2000.
     */
    protected void enlargeMessageWithoutQuantumIfNeededAndWriteToIt(byte[] from, int off, int len) {
        int arrayLength = this.messageWithoutQuantum[0].length;
        int messageLength = this.messageWithoutQuantumLength[0];
        int remaining = arrayLength - messageLength;
        if (remaining < len) {
            int newArrayLength = Math.max(arrayLength + arrayLength / 2, messageLength + len);
            this.messageWithoutQuantum[0] = Arrays.copyOf(this.messageWithoutQuantum[0], newArrayLength);
        }
        System.arraycopy(from, off, this.messageWithoutQuantum[0], messageLength, len);
        this.messageWithoutQuantumLength[0] += len;
    }

    /**
     * Returns the fallback agent's result. When deprocessing yields null, it returns true without
     * calling the agent or counting a fallback message.
     */
    protected boolean applyFallbackPolicy(byte[] b, int off, int len) {
        if (this.deprocessMessagesBeforeFallback) {
            SyslogMessage deprocessedMsg = this.elasticPipeline
                    .deprocess(this.messageUnderIteration.withMessage(b, off, len));
            if (deprocessedMsg != null) {
                this.pipelineStatistics.incrementNumberOfFallbackMessages(1);
                return this.fallbackAgent.doFallback(deprocessedMsg, this.quantumProvider);
            }
            return true;
        } else {
            this.pipelineStatistics.incrementNumberOfFallbackMessages(1);
            return this.fallbackAgent.doFallback(b, off, len, this.quantumProvider);
        }
    }

    /**
     * A close failure is only reported to observers as a WARNING, so close() never throws from
     * here.
     */
    protected void closeFallbackAgent() {
        try {
            this.fallbackAgent.close();
        } catch (IOException ioe) {
            this.elasticPipeline.notifier().notifyObservers(SyslogSeverity.WARNING,
                    () -> new PipelineLifecycleEvent("Fallback agent could not be closed", this.elasticPipeline, ioe));
        }
    }

    /**
     * Requires currentQuantum to be null. A recorded consumption failure is thrown first, before
     * the pending message reaches the fallback. Then the fallback is applied and a new quantum is
     * requested. The result tells whether the fallback finished the message.
     */
    protected boolean applyFallbackPolicyAndAcquireNewCurrentQuantum() throws IOException {
        assert this.currentQuantum == null;
        IOException consumptionBreakingException = this.quantumProvider.consumptionBreakingException();
        if (consumptionBreakingException != null) {
            throw consumptionBreakingException;
        }
        boolean doneWithMessage = this.applyFallbackPolicy(this.messageWithoutQuantum[0], 0,
                this.messageWithoutQuantumLength[0]);
        try {
            this.currentQuantum = this.quantumProvider.acquireToProduce(null,
                    this.messageWithoutQuantum,
                    this.messageWithoutQuantumLength);
        } catch (IOException ioe) {
            // If the fallback took the message, an acquire failure is dropped and currentQuantum
            // stays null. Otherwise the failure propagates.
            if (!doneWithMessage) {
                throw ioe;
            }
        }
        return doneWithMessage;
    }
}
