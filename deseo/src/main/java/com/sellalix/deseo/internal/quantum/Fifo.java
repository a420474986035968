package com.sellalix.deseo.internal.quantum;

import java.lang.reflect.Array;
import java.util.Iterator;

import javax.annotation.Nullable;

/**
 * Circular buffer addressed by ever-growing read and write counters taken modulo capacity, with
 * size equal to their difference plus one. It doubles when full and rebases both counters to zero
 * once one of them reaches resetAt.
 */
public class Fifo<T> {
	private T[] data;
	private int numReads;
	// we will start writing at position 0 so it must be one less than numReads
	private int numWrites;
	private int capacity;
	int initialCapacity;
	private final Class<T> clazz;
	private final int resetAt;

	public Fifo(Class<T> clazz, int initialCapacity) {
		this(clazz, initialCapacity, Integer.MAX_VALUE - 1);
	}

	public Fifo(Class<T> clazz, int initialCapacity, int resetAt) {
		assert initialCapacity >= 1;
		assert resetAt >= 1;
		data = (T[]) Array.newInstance(clazz, initialCapacity);
		this.initialCapacity = initialCapacity;
		this.clazz = clazz;
		numReads = 0;
		numWrites = -1;
		capacity = initialCapacity;
		this.resetAt = resetAt;
	}

	public void clear() {
		data = (T[]) Array.newInstance(clazz, initialCapacity);
		capacity = initialCapacity;
		numReads = 0;
		numWrites = -1;
	}

	/** Number of elements currently stored in the circular buffer */
	public int size() {

		return numWrites - numReads + 1;
	}

	/**
	 * Adds one element to the tail of the circular buffer. If the buffer has
	 * reached its maximum size, it doubles its capacity before adding the element
	 */
	public void add(T element) {
		if (size() != capacity) {
			// Rebasing happens before the increment, so numWrites never goes past resetAt. With
			// the default limit it never overflows.
			if (numWrites == resetAt) {
				reset();
			}
			numWrites++;
			data[numWrites % capacity] = element;
		} else {
			// double capacity and reorder data before calling add again
			doubleCapacity();
			// After doubling there are free slots, so this call stores the element directly.
			add(element);
		}
	}

	/**
	 * Removes the element at the head of the buffer. If buffer was empty, null is
	 * returned
	 */
	@Nullable
	public T remove() {
		if (numWrites >= numReads) {
			if (numReads == resetAt) {
				reset();
			}
			int readIndex = numReads % capacity;
			T toReturn = data[readIndex];
			// Clearing the slot drops the buffer's reference to the removed element.
			data[readIndex] = null;
			numReads++;

			return toReturn;
		} else {
			return null;
		}
	}

	/**
	 * Iterator of elements of the FIFO, from less recent to most recent
	 */
	public Iterator<T> iteratorOfElements() {
		return new Iterator<T>() {
			int numIterated = numReads;

			@Override
			public boolean hasNext() {
				return numWrites >= numIterated;
			}

			@Override
			public T next() {
				T toReturn = data[numIterated % capacity];
				numIterated++;
				return toReturn;
			}
		};
	}

	/**
	 * Makes numReads=0 and numWrites equal to an empty FIFO to avoid numReads and
	 * numWrites reaching MAX_INT
	 */
	private void reset() {

		if (numWrites >= numReads) {
			// if necessary recover array data
			int nonRead = size();
			T[] auxiliary = (T[]) Array.newInstance(clazz, nonRead);
			for (int i = 0; i < nonRead; i++) {
				auxiliary[i] = data[(numReads + i) % capacity];
			}
			numReads = 0;
			numWrites = -1;
			for (int i = 0; i < nonRead; i++) {
				add(auxiliary[i]);
			}
		} else {
			numReads = 0;
			numWrites = -1;
		}

	}

	/**
	 * Doubles the current capacity of the FIFO
	 */
	private void doubleCapacity() {
		assert size() == capacity;
		T[] newData = (T[]) Array.newInstance(clazz, capacity * 2);
		// When the buffer is full, the next write slot is the oldest element's slot. E.g. capacity
		// 4, numReads 2, numWrites 5: slots 2,3 and then 0,1 are copied, which puts the oldest
		// element at index 0.
		int nextWritePos = (numWrites + 1) % capacity;
		System.arraycopy(data, nextWritePos, newData, 0, capacity - nextWritePos);
		System.arraycopy(data, 0, newData, capacity - nextWritePos, nextWritePos);
		numReads = 0;
		numWrites = capacity - 1;
		capacity *= 2;
		data = newData;
	}

}
