package com.sellalix.deseo.internal.quantum;

import com.sellalix.deseo.pipeline.ElasticPipeline;
import com.sellalix.deseo.syslog.SyslogMessage;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Each acquire call both hands back the quantum a thread has finished with and obtains the next
 * one, so the first call passes null. Producers get empty quanta and consumers get filled ones.
 * close() is redeclared without throws IOException, so callers holding this type need no catch.
 */
public interface QuantumProvider extends Closeable {

	/**
	 * A method used just to acquire to produce. That is, to write data into the
	 * returned quanta. The passed producedQuantum has already been written and if
	 * it has an incomplete message, it is copied to the returned quantum or, if
	 * there is none, to the byte arrays passed as parameters.
	 * 
	 * @param producedQuantum     the produced quantum that has just been written
	 * @param incompleteBytes     the arrays where to copy the incomplete message
	 *                            from producedQuantum
	 * @param numIncompleteBytes  the array with one component where the number of
	 *                            incomplete bytes is set
	 */
	@Nullable
	Quantum acquireToProduce(@Nullable Quantum producedQuantum, byte[][] incompleteBytes, int[] numIncompleteBytes)
			throws IOException;

	/**
	 * A method used just to acquire quanta to consume from. It does two tasks, it
	 * takes back a consumedQuantum and returns a quantum that must be consumed. If
	 * this provider is closed and there is nothing left to consume, it returns null
	 * 
	 * @param consumedQuantum the quantum that has just been consumed, or null if
	 *                        there is none.
	 * @return a quantum which complete messages need to be handled.
	 */
	@Nullable
	Quantum acquireToConsume(@Nullable Quantum consumedQuantum);

	// Methods to make sure that the producer works correctly

	/**
	 * Tells if the producer can no longer obtain quanta to produce: the provider
	 * is closed, or there are no consumed quanta and no memory left
	 */
	boolean isExhaustedForProduction(int length);

	/**
	 * When the exception that breaks consumption arises, this method can be used by
	 * the producer to know to abort production
	 */
	@Nullable
	IOException consumptionBreakingException();
	
	/**
	 * Notifies to the producer that the consumption process was broken, so
	 * subsequent calls to acquire quanta or to consumptionBreakingException method
	 * let producers avoid futile work of producing data
	 */
	void consumptionWasBroken(Quantum breakingQuantum, IOException breakingException);

	/**
	 * Dumps all messages that are stored and pending for the consumer threads to
	 * consume.
	 */
	@Nonnull
	Iterator<SyslogMessage> iteratorOfMessages();

	/** The pipeline to which this provider is attached to */
	ElasticPipeline pipeline();

	// Methods to handle the closing of the quantum provider

	/**
	 * Queues the last produced quantum, if any, to be consumed and closes the
	 * provider
	 */
	void close(@Nullable Quantum lastProducedQuantum);

	/** Closes the provider */
	void close();
}
