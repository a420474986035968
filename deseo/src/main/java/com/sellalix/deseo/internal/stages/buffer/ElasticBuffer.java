/*
 * Buffer stage of an elastic pipeline that hands all its real work to one delegate, built on the
 * first stream construction. constructOutputStream picks the filled-quanta delegate when
 * quantumSize is positive and the void-quanta delegate otherwise. It sizes the in-memory quantum
 * budget from memorySize and wraps the delegate in a WriterMessageOutputStream. Every later call
 * (message iteration, flushing, consumption callbacks, next-stream lookups) forwards to that
 * delegate, so constructOutputStream must run before any of them. A broken consumption first
 * publishes the pipeline statistics to observers and only then reaches the delegate.
 */
package com.sellalix.deseo.internal.stages.buffer;

import com.sellalix.deseo.internal.quantum.Quantum;
import com.sellalix.deseo.observer.PipelineStatistics;
import com.sellalix.deseo.pipeline.ElasticPipeline;
import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.stage.AbstractLiquidStage;
import com.sellalix.deseo.stage.ElasticBufferStage;
import com.sellalix.deseo.stage.StageType;
import com.sellalix.deseo.stage.iobase.ElasticBufferWriterMessageOutputStreamDelegate;
import com.sellalix.deseo.stage.iobase.WriterMessageOutputStream;
import com.sellalix.deseo.syslog.SyslogMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ElasticBuffer extends AbstractLiquidStage<ElasticBufferParameter> implements ElasticBufferStage {
	public static final String ELASTICBUFFER_STAGE_NAME = "ElasticBuffer";

	// 4 KiB.
	static final int DEFAULT_QUANTUM_SIZE = 4096;

	public static final int DEFAULT_DEFLATING_FACTOR = 2;

	public static final Path DEFAULT_FILE_LOCATION = Path.of("/var/lib/deseo");

	public static final int DEFAULT_VOID_QUANTUM_SIZE = 512;

	/**
	 * Sizing settings read when the delegate is built. Their names match the stage-field names
	 * declared in ElasticBufferParameter, and a quantumSize of zero selects void quanta.
	 */
	protected int quantumSize;
	protected long memorySize;
	protected int deflatingFactor;
	protected long fileSize;
	protected Path filesLocation;

	@Nonnull
	private final ElasticPipeline elasticPipeline;

	/**
	 * Null until the first constructOutputStream call, then reused for the life of the stage;
	 * methods that forward to it fail if called before that.
	 */
	protected ElasticBufferWriterMessageOutputStreamDelegate delegate;

	/**
	 * Only an ElasticPipeline is accepted, so pipeline() and the statistics notification in
	 * consumptionWasBroken can use the narrowed type without casting.
	 */
	public ElasticBuffer(final Pipeline pipeline) {
		super(pipeline, name(), StageType.BUFFER, ElasticBufferParameter.class);
		if (pipeline instanceof ElasticPipeline) {
			this.elasticPipeline = (ElasticPipeline) pipeline;
		} else {
			// Any other pipeline type stops construction with an AssertionError rather than an
			// exception callers would usually catch.
			throw new AssertionError("Tried to create an elastic buffer from a non-elastic pipeline");
		}
	}

	public static String name() {
		return ELASTICBUFFER_STAGE_NAME;
	}

	public int quantumSize() {
		return quantumSize;
	}

	@Override
	public void reinitialize(@Nullable final OutputStream nextOS, @Nullable final InputStream nextIS)
			throws IOException {
		assert nextOS != null;
		assert nextIS != null;

		this.delegate.setNextStreams(nextOS, nextIS);
	}

	@Nonnull
	@Override
	public Iterator<SyslogMessage> iteratorOfMessages() {
		return this.delegate.iteratorOfMessages();
	}

	@Override
	public void flush() throws IOException {
		this.delegate.flush();
	}

	@Nonnull
	@Override
	protected OutputStream constructOutputStream(@Nullable final OutputStream nextOS,
			@Nullable final InputStream nextIS) throws IOException {
		// -- Start checking preconditions.
		assert nextOS != null;
		assert nextIS != null;

		// -- Start returning the desired OutputStream.
		if (this.delegate == null) {
			if (this.quantumSize > 0) {
				assert this.memorySize == 0 || this.memorySize >= this.quantumSize;
				// Number of whole quanta that fit in memorySize, e.g. 262144 / 4096 = 64. A
				// memorySize of zero gives zero quanta in memory, and the count is capped at
				// Integer.MAX_VALUE before being passed on.
				long maxMemQuanta = this.memorySize / this.quantumSize;

				this.delegate = new ElasticBufferDelegate(this, this.quantumSize,
						(maxMemQuanta > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) maxMemQuanta,
						this.deflatingFactor, this.fileSize, this.filesLocation, nextOS, nextIS);
			} else {
				assert this.memorySize == 0 || this.memorySize >= DEFAULT_VOID_QUANTUM_SIZE;
				// Void quanta are budgeted at 512 bytes each, so 262144 bytes give 512 quanta,
				// while a memorySize of zero again gives zero.
				long maxMemQuanta = this.memorySize / DEFAULT_VOID_QUANTUM_SIZE;

				this.delegate = new ElasticVoidBufferDelegate(this,
						(maxMemQuanta > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) maxMemQuanta,
						this.deflatingFactor, this.fileSize, this.filesLocation, nextOS, nextIS);
			}
		} else {
			// A rebuilt stream keeps the existing delegate and only points it at the new next
			// streams.
			this.delegate.setNextStreams(nextOS, nextIS);
		}
		return new WriterMessageOutputStream(this.delegate);
	}

	@Override
	public Quantum toConsume(@Nullable final Quantum previousConsumedQuantum) {
		return this.delegate.toConsume(previousConsumedQuantum);
	}

	@Override
	public void consumptionWasBroken(final Quantum breakingQuantum, final IOException breakingException) {
		// Notify observers of the current PipelineStatistics before delegating the
		// break of the consumption.
		final PipelineStatistics consumerStatistics = this.elasticPipeline.statistics();
		this.elasticPipeline.notifier().notifyObservers(consumerStatistics);
		this.delegate.consumptionWasBroken(breakingQuantum, breakingException);
	}

	@Override
	public void flushingQuantumWasConsumed() {
		this.delegate.flushingQuantumWasConsumed();
	}

	@Override
	public ElasticPipeline pipeline() {
		return this.elasticPipeline;
	}

	@Override
	public OutputStream outputStream() {
		return this.outputStream;
	}

	@Override
	public InputStream inputStream() {
		return this.inputStream;
	}

	@Override
	@Nonnull
	public OutputStream nextOS() {
		return this.delegate.nextOS();
	}

	@Override
	@Nonnull
	public InputStream nextIS() {
		return this.delegate.nextIS();
	}

	@Override
	public boolean doesBuffering() {
		// Only filled quanta count as buffering; a quantumSize of zero reports false here.
		return this.quantumSize() > 0;
	}
}
