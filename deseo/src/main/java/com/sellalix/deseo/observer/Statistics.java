package com.sellalix.deseo.observer;

/**
 * Instances of this interfaces are notified by {@link InternalDataNotifier}s that collect statistics.
 *
 */
public interface Statistics extends InternalData {
	/**
	 * Creates a new statistics object of the same class of this one.
	 * 
	 * @return The new object.
	 */
	Statistics createOneOfMyType();

	/**
	 * The passed {@link Statistics} object is added to this one and the original is mutated.
	 * 
	 * @param other The {@link Statistics} object whose values are added to the original one.
	 * 
	 * @return A reference to this {@link Statistics} object.  
	 */
	Statistics accumulate(Statistics other);

	/**
	 * Finalizes the accumulation of this object.
	 */
	void finish();

	/**
	 * Determines whether the object is finished.
	 * 
	 * @return <code>true</code> if the object is finished, <code>false</code> otherwise.
	 */
	boolean isFinished();

	/**
	 * Returns the accumulation key of this object, to determine if another object can be accumulated onto it.
	 * 
	 * @return The accumulation key of this object.
	 */
	String accumulationKey();
}
