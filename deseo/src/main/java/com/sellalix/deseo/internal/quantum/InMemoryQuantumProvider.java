package com.sellalix.deseo.internal.quantum;

import com.sellalix.deseo.general.FlattenedIterator;
import com.sellalix.deseo.observer.PipelineStatistics;
import com.sellalix.deseo.pipeline.ElasticPipeline;
import com.sellalix.deseo.syslog.SyslogMessage;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Bounded pool of quanta passed from producers to consumers. The acquire, close and breaking
 * methods are synchronized on this instance. Consumers wait on its monitor until a quantum is
 * queued or the provider closes.
 */
public class InMemoryQuantumProvider implements QuantumProvider {
	private int numAliveQuanta;
	private final int quantumSize;
	/**
	 * Maximum number of bytes stored as quanta. Once reached, acquireToProduce
	 * returns null until memory is consumed and returned with a call to
	 * acquireToConsume.
	 */
	private final long maxMemory;
	/**
	 * Number of idle quanta kept for reuse, recomputed as numAliveQuanta / deflatingFactor + 1, so
	 * deflatingFactor must not be zero. E.g. 10 alive quanta with factor 4 keep 3.
	 */
	private int enoughConsumedQuanta;
	private final Supplier<Quantum> quantumFactory;
	/**
	 * Quanta which have already been consumed. They can be re-used as if they were
	 * new
	 */
	private final Fifo<Quantum> consumedQuanta;
	/** Quanta in which data is present and fit to be consumed */
	private final Fifo<Quantum> toBeConsumedQuanta;
	/** When consumption is broken by an exception, this is it */
	@Nullable
	private IOException consumptionBreakingException = null;
	@Nullable
	private Quantum consumptionBreakingQuantum = null;
	private final int deflatingFactor;
	private final ElasticPipeline pipeline;
	private boolean closed;
	/**
	 * Memory held by all alive quanta and memory held by quanta waiting to be
	 * consumed
	 */
	private final AtomicLong currentTotalMemory;
	private final AtomicLong currentMemoryToBeConsumed;

	public InMemoryQuantumProvider(int maxQuanta, int quantumSize, Supplier<Quantum> quantumFactory, int deflatingFactor,
			ElasticPipeline pipeline) {
		assert maxQuanta >= 1;
		assert quantumSize > 0;
		numAliveQuanta = 0;
		this.quantumSize = quantumSize;
		// Computed in long so that a large count times size cannot overflow int.
		maxMemory = (long) maxQuanta * (long) quantumSize;
		enoughConsumedQuanta = 1;
		this.quantumFactory = quantumFactory;
		consumedQuanta = new Fifo<>(Quantum.class, maxQuanta);
		this.deflatingFactor = deflatingFactor;
		this.pipeline = pipeline;
		toBeConsumedQuanta = new Fifo<>(Quantum.class, maxQuanta);
		closed = false;
		currentTotalMemory = new AtomicLong(0);
		currentMemoryToBeConsumed = new AtomicLong(0);
	}

	@Override
	@Nullable
	public synchronized Quantum acquireToProduce(@Nullable Quantum producedQuantum, byte[][] incompleteBytes,
			int[] numIncompleteBytes) throws IOException {
		// acquire a quantum for producing data.
		if (consumptionBreakingException != null) {
			// see if there is some exception breaking consumption. Producers can make good
			// use of that exception to stop producing data.
			throw consumptionBreakingException;
		} else {
			if (producedQuantum != null) {
				// the incomplete message of the produced quantum is copied to the new
				// quantum or, if there is none, to the passed arrays
				int newlyAllocatedBytes = producedQuantum.newlyAllocatedBytes();
				// The bytes newly allocated by the produced quantum count toward the limit before
				// they are added to currentTotalMemory below.
				Quantum toReturn = consumedQuantumOrNewOrNull(newlyAllocatedBytes);
				if (toReturn == null) {
					// With no quantum to hand out, the incomplete tail goes to the caller's arrays
					// so it is not lost.
					producedQuantum.copyIncompleteMessageTo(incompleteBytes, numIncompleteBytes);
				} else {
					producedQuantum.copyIncompleteMessageTo(toReturn);
				}
				currentTotalMemory.addAndGet(newlyAllocatedBytes);
				currentMemoryToBeConsumed.addAndGet(producedQuantum.dataCapacity());
				addQuantumToBeConsumed(producedQuantum);
				notify();
				return toReturn;
			} else {
				return consumedQuantumOrNewOrNull(0);
			}
		}
	}

	@Override
	@Nullable
	public synchronized Quantum acquireToConsume(@Nullable Quantum consumedQuantum) {
		if (consumedQuantum != null) {
			int quantumCapacity = consumedQuantum.dataCapacity();
			try {

				// The quantum is recycled only while the idle pool is within its target and the
				// quantum has not grown past quantumSize. Otherwise it is dropped, its memory
				// released and the target recomputed.
				if (consumedQuanta.size() <= enoughConsumedQuanta && quantumCapacity <= quantumSize) {
					consumedQuanta.add(consumedQuantum);
				} else {
					numAliveQuanta--;
					currentTotalMemory.addAndGet(-quantumCapacity);
					enoughConsumedQuanta = (numAliveQuanta / deflatingFactor + 1);
				}
			} finally {
				// In finally so the pending-memory count drops even if queueing the quantum
				// throws.
				currentMemoryToBeConsumed.addAndGet(-quantumCapacity);
			}
			PipelineStatistics consumerStatistics = pipeline.statistics();
			pipeline.notifier().notifyObservers(consumerStatistics);
			consumerStatistics.reset();
			notify();
		}
		Quantum toReturn;
		// Loop because wait may return without a queued quantum. Queued quanta are still handed
		// out after close, and null comes only once the queue is empty.
		while ((toReturn = removeQuantumToBeConsumed()) == null) {
			if (closed) {
				return null;
			} else {
				try {
					wait();
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
					throw new AssertionError("Consumer threads are not meant to be interrupted", ie);
				}
			}
		}
		return toReturn;
	}

	@Override
	public synchronized boolean isExhaustedForProduction(int length) {
		return closed || (consumedQuanta.size() == 0 && currentTotalMemory.get() >= maxMemory);
	}

	@Nullable
	@Override
	public synchronized IOException consumptionBreakingException() {
		return consumptionBreakingException;
	}

	@Override
	public synchronized void consumptionWasBroken(Quantum breakingQuantum, IOException breakingException) {
		assert consumptionBreakingException == null;
		assert consumptionBreakingQuantum == null;
		consumptionBreakingQuantum = breakingQuantum;
		consumptionBreakingException = breakingException;
		notify();
	}

	@Override
	@Nonnull
	public Iterator<SyslogMessage> iteratorOfMessages() {
		return new Iterator<SyslogMessage>() {
			private final SyslogMessage msgUnderIteration = new SyslogMessage("");
			private final Iterator<Quantum> quantumIterator = iteratorOfToBeConsumedQuanta();
			private Iterator<SyslogMessage> currentMsgs = nextNonEmptyIteratorOfMessages(msgUnderIteration);

			@Override
			public boolean hasNext() {
				if (currentMsgs == null) {
					return false;
				} else if (currentMsgs.hasNext()) {
					return true;
				} else {
					currentMsgs = nextNonEmptyIteratorOfMessages(msgUnderIteration);
					return hasNext();
				}
			}

			@Override
			public SyslogMessage next() {
				return currentMsgs.next();
			}

			private Iterator<SyslogMessage> nextNonEmptyIteratorOfMessages(SyslogMessage msgUnderIteration) {
				while (quantumIterator.hasNext()) {
					Quantum currentQuantum = quantumIterator.next();
					Iterator<SyslogMessage> currentMsgs = currentQuantum.iteratorOfMessages(msgUnderIteration);
					if (currentMsgs.hasNext()) {
						return currentMsgs;
					} else {
						continue;
					}
				}
				return null;
			}
		};
	}

	@Override
	public ElasticPipeline pipeline() {
		return pipeline;
	}

	/**
	 * Puts the last produced quantum to consume in the queue. This is needed in
	 * case the producer needs to close the quantum provider with data unconsumed
	 * (the last partial quantum)
	 */
	@Override
	public synchronized void close(@Nullable Quantum lastProducedQuantum) {
		if (lastProducedQuantum != null) {
			currentMemoryToBeConsumed.addAndGet(lastProducedQuantum.dataCapacity());
			addQuantumToBeConsumed(lastProducedQuantum);
		}
		close();
	}

	/**
	 * After close, acquire methods return null once there is nothing left to
	 * consume
	 */
	@Override
	public synchronized void close() {
		closed = true;
		// notifyAll so every waiting consumer wakes, rechecks the queue and can return null.
		notifyAll();
	}

	/**
	 * Returns a consumed quantum, a new one if memory allows it, or null when closed
	 * or out of memory
	 */
	@Nullable
	private Quantum consumedQuantumOrNewOrNull(int newlyAllocatedBytes) {
		if (closed) {
			return null;
		}
		Quantum toReturn = consumedQuanta.remove();
		if (toReturn == null) {
			// Strict comparison: a new quantum is made only while total memory stays below
			// maxMemory.
			if (currentTotalMemory.get() + newlyAllocatedBytes < maxMemory) {
				numAliveQuanta++;
				enoughConsumedQuanta = (numAliveQuanta / deflatingFactor + 1);
				toReturn = quantumFactory.get();
			}
		} else {
			toReturn.reset();
		}
		return toReturn;

	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Iterator<Quantum> iteratorOfToBeConsumedQuanta() {

		if (consumptionBreakingQuantum != null) {
			Iterator<Quantum> breakingQuantumIterator = List.of(consumptionBreakingQuantum).iterator();
			return new FlattenedIterator<>(List.of(breakingQuantumIterator, toBeConsumedQuanta.iteratorOfElements()));
		} else {
			return toBeConsumedQuanta.iteratorOfElements();
		}
	}

	private void addQuantumToBeConsumed(Quantum q) {
		toBeConsumedQuanta.add(q);
		pipeline.statistics().updateMemoryUsePercentage(
				Math.min(currentMemoryToBeConsumed.get() * 100f / maxMemory, 100f));
	}

	@Nullable
	private Quantum removeQuantumToBeConsumed() {
		Quantum theQ = toBeConsumedQuanta.remove();
		if (theQ != null) {
			// Reported as 0 once the queue empties, even though the counter still includes quanta
			// held by consumers until they are returned.
			pipeline.statistics().updateMemoryUsePercentage(toBeConsumedQuanta.size() > 0
					? Math.min(currentMemoryToBeConsumed.get() * 100f / maxMemory, 100f) : 0);
		}
		return theQ;
	}

}
