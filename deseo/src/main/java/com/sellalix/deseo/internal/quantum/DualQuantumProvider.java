package com.sellalix.deseo.internal.quantum;

import com.sellalix.deseo.fallback.FallbackAgent;
import com.sellalix.deseo.general.FlattenedIterator;
import com.sellalix.deseo.observer.PipelineLifecycleEvent;
import com.sellalix.deseo.observer.PipelineStatistics;
import com.sellalix.deseo.pipeline.ElasticPipeline;
import com.sellalix.deseo.syslog.SyslogMessage;
import com.sellalix.deseo.syslog.SyslogSeverity;

import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A QuantumProvider that handles in-memory quanta and disk quanta at a
 * time.
 * <p>
 * This class is thread-safe.
 * <p>
 * This class assumes that the user code it accesses handles its own
 * exceptions. If not, {@link ConsumerThread} or {@link ProducerThread} will
 * regard an uncaught exception from this class code as one new type of possible
 * exception.
 */
public class DualQuantumProvider
implements QuantumProvider, DiskQuantumContext {

	/**
	 * The size of the file header. It must be a nonnegative number.
	 */
	public static final int HEADER_SIZE = 64;

	private static final int FILE_VERSION = 1;

	/**
	 * The file header starts with a 4-byte field with the version of the file.
	 * This is the file offset of that version.
	 */
	public static final int FILE_VERSION_POSITION = 0;

	/**
	 * After the 4-byte field of the file version
	 * follows an 8-byte field containing the offset of to the next
	 * available place to write a byte into the disk buffer file,
	 * relative to the file header. It is the offset of that field.
	 */
	public static final int WRITE_POINTER_POSITION = FILE_VERSION_POSITION + Integer.BYTES;

	/**
	 * After the 8-byte field of the write pointer
	 * follows an 8-byte field containing the offset of the next
	 * byte to read from the disk buffer file,
	 * relative to the file header. It is the offset of that field.
	 */
	public static final int READ_POINTER_POSITION = WRITE_POINTER_POSITION + Long.BYTES;

	private final Fifo<Quantum> consumedDiskQuanta;
	private final Fifo<Quantum> consumedMemoryQuanta;
	private final Fifo<Quantum> toBeConsumedQuanta; // a quantum may be both toBeConsumed and consumed

	private int numAliveMemoryQuanta; // both consumed and toBeConsumed
	private final int quantumSize;
	private final long maxMemory;
	private int enoughConsumedMemoryQuanta; // between 1 and numAliveMemoryQuanta
	private final int deflatingFactor; // from 1 to Integer.MAX_VALUE

	private final ElasticPipeline pipeline;
	private final FallbackAgent fallbackAgent;

	private @Nullable IOException consumptionBreakingException = null;
	private @Nullable Quantum consumptionBreakingQuantum = null;
	private Path filePath;


	private final Supplier<Quantum> memoryQuantumFactory;
	private final Function<DiskQuantumContext, Quantum> diskQuantumFactory;

	private @Nonnull FileChannel fileChannel;
	private final long fileMaxSize; 		// HEADER_SIZE + fileDataMaxSize
	private final long fileDataMaxSize; 	// without the header
	private long fileFreeSize; 		// fileDataMaxSize when the file holds no data and 0 when it is full;
									// the pointers are equal in both cases
	private final MappedByteBuffer headerBuffer;
	private final QuantumFlushInfo flushInfo;
	private final Buffers sharedBuffers;

	@Nullable
	private Quantum unflushedLastProducedQuantum; // the last produced quantum could not be flushed to disk

	// Waiting threads are notified when this becomes true, when a quantum is
	// produced or consumed, or when the consumption of a quantum breaks.
	private boolean closed;

	// Statistics-gathering variables:
	private final AtomicLong currentTotalMemory;
	private final AtomicLong currentMemoryToBeConsumed;

	/**
	 * Constructs an object that relies on {@link Quantum}s to buffer data
	 * between producer and consumer threads that share the same pipeline.
	 *
	 * @param maxMemoryQuanta the maximum number of memory quanta that are
	 * allowed in memory at a time. It should be greater than zero.
	 * @param quantumSize the size in bytes of each quantum produced and
	 * consumed.
	 * @param memoryQuantumFactory a reference to the method that constructs
	 * new in-memory quanta.
	 * @param diskQuantumFactory a reference to the method that constructs
	 * new disk quanta.
	 * @param alreadyInDiskQuantumFactory a reference to the method that constructs
	 * an iterator of disk quanta and initializes them with the content of
	 * the file at filePath, which might have content that should be consumed,
	 * i.e., if it existed before this object was constructed. If there was new
	 * content initialized from a file, such an iterator is returned, and the
	 * consumer here will consume quanta from that. Otherwise, an iterator without
	 * any quanta.
	 * @param deflatingFactor the number of alive memory quanta per consumed
	 * memory quantum kept for reuse; surplus consumed memory quanta are dropped.
	 * Methods like {@link #consumedMemoryQuantumOrNewOrNull(int)} do their
	 * bookkeeping over that number.
	 * @param pipeline the pipeline this provider belongs to
	 * @param filePath a file path for a prospective disk buffer, which is
	 * opened if possible.
	 * @param fileMaxSize the maximum number of bytes that the disk file holding
	 * buffered data can have, i.e., without including the file's header, if
	 * any is needed.
	 * @param sharedBuffers the buffers used when reading or writing
	 * this context's file.
	 *
	 * @throws IOException if the file path cannot be opened or cannot
	 * be mapped to a new buffer.
	 */
	public DualQuantumProvider(
			int maxMemoryQuanta, int quantumSize,
			Supplier<Quantum> memoryQuantumFactory,
			Function<DiskQuantumContext, Quantum> diskQuantumFactory,
			Function<DiskQuantumContext, Iterator<DiskQuantum>> alreadyInDiskQuantumFactory,
			int deflatingFactor,
			ElasticPipeline pipeline,
			Path filePath,
			long fileMaxSize,
			Buffers sharedBuffers
	) throws IOException {
		assert maxMemoryQuanta >= 0;
		assert quantumSize > 0;

		this.quantumSize = quantumSize;
		this.consumedMemoryQuanta = new Fifo<>(Quantum.class, 1);
		this.consumedDiskQuanta = new Fifo<>(Quantum.class, 1);
		this.toBeConsumedQuanta = new Fifo<>(Quantum.class, 1);
		this.numAliveMemoryQuanta = 0;
		// The cast comes before the multiplication, so a large quantum count times quantumSize
		// cannot overflow int.
		this.maxMemory = (long) maxMemoryQuanta * quantumSize;
		this.enoughConsumedMemoryQuanta = 1;
		this.memoryQuantumFactory = memoryQuantumFactory;
		this.diskQuantumFactory = diskQuantumFactory;
		this.deflatingFactor = deflatingFactor;
		this.pipeline = pipeline;
		// The fallback agent is fetched once here and closed in disposeResources.
		this.fallbackAgent = pipeline.fallbackPolicy().agent();
		this.closed = false;

		this.filePath = filePath;
		this.fileChannel = openFileChannel();
		this.headerBuffer = mapFileHeader();

		this.flushInfo = new QuantumFlushInfo();
		this.sharedBuffers = sharedBuffers;

		this.unflushedLastProducedQuantum = null;

		this.currentTotalMemory = new AtomicLong(0);
		this.currentMemoryToBeConsumed = new AtomicLong(0);

		this.closed = false; // although that is the default value; for those not familiar with Java

		Iterator<DiskQuantum> quantaAlreadyInDisk = alreadyInDiskQuantumFactory.apply(this);

		// Existing quanta mean the old file may hold unread data, so its sizes and pointers are
		// used.
		if (quantaAlreadyInDisk.hasNext()) {
			/*
			 * Obey the already existing buffer file, even if different from this
			 * new size, because new data might be needed.
			 */
			this.fileDataMaxSize = calculateFileDataMaxSize(fileMaxSize);
			this.fileMaxSize = HEADER_SIZE + this.fileDataMaxSize;
			// Must follow the assignment of fileDataMaxSize, which fileFreeSize reads.
			this.fileFreeSize = initialFileFreeSize(); // it is a function of fileMaxSize

			// Null entries from the iterator are skipped.
			quantaAlreadyInDisk.forEachRemaining(q -> {
				if (q != null) addQuantumToBeConsumed(q);
			});
		} else {
			// A fresh file gets a version and both pointers at 0, so the whole data area is free.
			this.fileDataMaxSize = fileMaxSize;
			this.fileMaxSize = fileMaxSize + HEADER_SIZE;
			headerBuffer.putInt(FILE_VERSION_POSITION, FILE_VERSION);
			headerBuffer.putLong(WRITE_POINTER_POSITION, 0);
			headerBuffer.putLong(READ_POINTER_POSITION, 0);
			// TODO: verificar que headerBuffer ya prendió algunos bits (y cortar, enviar aviso, etcétera).
			this.fileFreeSize = this.fileDataMaxSize;
		}
	}

	@Override
	@Nullable
	public synchronized Quantum acquireToProduce(
			@Nullable Quantum producedQuantum,
			byte[][] incompleteBytes,
			int[] numIncompleteBytes
	) throws IOException {
		// Once consumption has broken, every later production call rethrows the same exception.
		if (consumptionBreakingException != null) {
			throw consumptionBreakingException;
		}
		if (producedQuantum != null) {
			// Always copy fragments, whether ignored (with numFlushedBytes == 0) or not.
			boolean flushable = producedQuantum.isFlushable(flushInfo);
			int numFlushedBytes = 0;

			if (flushable) {
				numFlushedBytes = flushIfAndWhenPossible(producedQuantum, flushInfo);

				if (numFlushedBytes > 0) { // so the quantum was flushed
					fileFreeSize = advanceWritePointer(numFlushedBytes);
				}
			}

			int newlyAllocatedBytes = producedQuantum.newlyAllocatedBytes();
			Quantum toReturn = nextQuantumToProduce(newlyAllocatedBytes);
			// The incomplete fragment is copied in every branch, even when the quantum goes back
			// to the reuse pool below.
			producedQuantum.copyIncompleteMessageTo(toReturn);

			// Memory quanta are always queued. Disk quanta are queued only if bytes reached the
			// file.
			if (!flushable) { // so it is a memory quantum
				currentTotalMemory.addAndGet(newlyAllocatedBytes);
				currentMemoryToBeConsumed.addAndGet(producedQuantum.dataCapacity());
				addQuantumToBeConsumed(producedQuantum);
				notify();
			} else if (numFlushedBytes > 0) {
				addQuantumToBeConsumed(producedQuantum);
				notify();
			} else { // nothing was flushed, so the quantum can be reused
				consumedDiskQuanta.add(producedQuantum);
			}

			return toReturn;
		} else {
			// With no produced quantum there is nothing to flush, count or copy, so no bytes are
			// charged against memory.
			return nextQuantumToProduce(0);
		}
	}

	@Nullable
	@Override
	public synchronized Quantum acquireToConsume(@Nullable Quantum consumedQuantum) {
		if (consumedQuantum != null) {
			if (consumedQuantum.isFlushable()) {
				consumedDiskQuanta.add(consumedQuantum);

				fileFreeSize = advanceReadPointer(consumedQuantum.bytesOffset() + consumedQuantum.bytesLength());

				// When there is no more data to consume, truncate the file.
				if (fileFreeSize == fileDataMaxSize) {
					// Equal pointers after a read mean every written byte was consumed, so the
					// data area can be dropped.
					truncateFile();
				}
			} else {
				// Also, update currentTotalMemory and currentMemoryToBeConsumed.
				int quantumCapacity = consumedQuantum.dataCapacity();
				try {
					// The pool is checked before adding, so it can hold up to
					// enoughConsumedMemoryQuanta + 1 quanta. A quantum whose capacity grew past
					// quantumSize is never pooled, so its memory is released.
					if (consumedMemoryQuanta.size() <= enoughConsumedMemoryQuanta && quantumCapacity <= quantumSize) {
						consumedMemoryQuanta.add(consumedQuantum);
					} else {
						numAliveMemoryQuanta--; // update bookkeeping
						currentTotalMemory.addAndGet(-quantumCapacity);
						// With 10 alive quanta and a deflating factor of 4, the pool limit becomes
						// 10 / 4 + 1 = 3.
						enoughConsumedMemoryQuanta = (numAliveMemoryQuanta / deflatingFactor) + 1;
					}
				} finally {
					// The to-be-consumed counter drops whether the quantum is pooled or discarded,
					// even if adding to the pool throws.
					currentMemoryToBeConsumed.addAndGet(-quantumCapacity);
				}
			}

			// Statistics are reset after each notification, so every report covers only what
			// happened since the previous consumed quantum.
			PipelineStatistics consumerStatistics = pipeline.statistics();
			pipeline.notifier().notifyObservers(consumerStatistics);
			consumerStatistics.reset();
			notify();
		}

		Quantum toReturn;
		// A consumer blocks until a quantum is queued or the provider is closed. Only once the
		// queue is empty and the provider closed are the resources disposed and null returned.
		while ((toReturn = removeQuantumToBeConsumed()) == null) {
			if (closed) {
				disposeResources();
				PipelineStatistics statistics = pipeline.statistics();
				statistics.updateMemoryUsePercentage(0);
				statistics.updateDiskUsePercentage(0);
				pipeline.notifier().notifyObservers(statistics);
				return null;
			}
			try {
				wait(); // wait for close, or a quantum to be processed/consumed
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
				// The interrupt status is restored before failing, so callers further up still see
				// it.
				throw new AssertionError("Consumer threads are not meant to be interrupted", ie);
			}				
		}
		return toReturn;
	}

	@Override
	public synchronized boolean isExhaustedForProduction(int length) {
		// Only a length that fits the data area at all can exhaust production. With a data area of
		// 1000 and 200 bytes free, length 300 gives true and length 1500 gives false.
		return length <= fileDataMaxSize && (closed || fileFreeSize < length);
	}

	@Override
	@Nullable
	public synchronized IOException consumptionBreakingException() {
		return consumptionBreakingException;
	}

	@Override
	public synchronized void consumptionWasBroken(
			Quantum breakingQuantum,
			IOException breakingException
	) {
		assert consumptionBreakingException == null;
		assert consumptionBreakingQuantum == null;
		// The broken file is kept under a random sibling name. filePath follows the move, so
		// disposeResources later deletes the renamed file.
		String newFileName = filePath.getFileName().toString() + "-" + UUID.randomUUID();
		try {
			// A failed rename only warns. The breaking quantum and exception are still recorded
			// below.
			filePath = Files.move(filePath, filePath.resolveSibling(newFileName));
		} catch (Exception e) {
			pipeline.notifier().notifyObservers(
					SyslogSeverity.WARNING,
					() -> new PipelineLifecycleEvent(
							"Could not rename a file whose consumption was broken",
							pipeline, e
					)
			);
		}
		consumptionBreakingQuantum = breakingQuantum;
		consumptionBreakingException = breakingException;
		notify();
	}

	// TODO: this iterator does not remove the elements: it is not an actual queue!
	@Override
	@Nonnull
	public Iterator<SyslogMessage> iteratorOfMessages() {
		return new Iterator<SyslogMessage>() {
			// One message object is passed to every quantum's iterator.
			private final SyslogMessage msgUnderIteration = new SyslogMessage("");
			private final Iterator<Quantum> quantumIterator = iteratorOfToBeConsumedQuanta();
			private Iterator<SyslogMessage> currentMsgs = nextNonEmptyIteratorOfMessages(msgUnderIteration);
				// null means no SyslogMessage

			@Override
			public boolean hasNext() {
				boolean toReturn;
				if (currentMsgs == null) {
					toReturn = false;
				} else if (currentMsgs.hasNext()) {
					toReturn = true;
				} else {
					currentMsgs = nextNonEmptyIteratorOfMessages(msgUnderIteration);
					toReturn = hasNext();
				}

				// After a broken consumption, exhausting this iterator also closes the channel,
				// deletes the file and closes the fallback agent.
				if (!toReturn && consumptionBreakingException != null) {
					disposeResources();
				}
				return toReturn;
			}

			@Override
			public SyslogMessage next() {
				// hasNext() has already been called!
				return currentMsgs.next();
			}

			private Iterator<SyslogMessage> nextNonEmptyIteratorOfMessages(SyslogMessage msgUnderIteration) {
				Iterator<SyslogMessage> currentMsgs = null;
				while (quantumIterator.hasNext()) {
					Quantum currentQuantum = quantumIterator.next();
					currentMsgs = currentQuantum.iteratorOfMessages(msgUnderIteration);
					if (currentMsgs.hasNext()) {
						return currentMsgs;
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

	@Override
	public synchronized void close(@Nullable Quantum lastProducedQuantum) {
		if (lastProducedQuantum != null) {
			// The quantum is not used anymore, so any ignored syslog message fragment is not copied.
			if (lastProducedQuantum.isFlushable(flushInfo)) {
				// False means the flush threw. The quantum is kept so iteratorOfMessages can still
				// reach its messages.
				if (!handleLastFlushableQuantum(lastProducedQuantum, flushInfo)) {
					unflushedLastProducedQuantum = lastProducedQuantum;
				}
			} else {
				currentMemoryToBeConsumed.addAndGet(lastProducedQuantum.dataCapacity());
				addQuantumToBeConsumed(lastProducedQuantum);
			}
			pipeline.notifier().notifyObservers(pipeline.statistics());
		}
		close();
	}

	@Override
	public synchronized void close() {
		closed = true;
		// notifyAll, not notify, so every waiting consumer sees closed and can return.
		notifyAll();
	}

	@Override
	@Nonnull
	public FileChannel fileChannel() {
		return fileChannel;
	}

	@Override
	public synchronized void reopenFileChannelIfClosed() throws IOException {
		if (!fileChannel.isOpen()) {
			fileChannel = openFileChannel();
		}
	}

	@Override
	public long fileMaxSize() {
		return fileMaxSize;
	}

	@Override
	public int fileHeaderSize() {
		return HEADER_SIZE;
	}

	@Override
	@Nonnull
	public Buffers buffers() {
		return sharedBuffers;
	}

	@Override
	public void notifyEvent(SyslogSeverity severity, String message, @Nullable Exception exception) {
		pipeline.notifier().notifyObservers(
				severity,
				() -> new PipelineLifecycleEvent(message, pipeline, exception)
		);
	}

	@Override
	public void notifyLostMessages(int numberOfLostMessages) {	
		pipeline.statistics().incrementNumberOfLostMessages(numberOfLostMessages);
	}

	/**
	 * No need to synchronize this method, since it is private and it is
	 * called from a synchronized method.
	 *  
	 * @return a reused or new memory quantum, or null if this provider is
	 * closed or the memory limit would be exceeded.
	 */
	@Nullable
	private Quantum consumedMemoryQuantumOrNewOrNull(int newlyAllocatedBytes) {
		if (closed) {
			return null;
		} else {
			Quantum toReturn = consumedMemoryQuanta.remove();
			if (toReturn == null) {
				// The check is strict, so the sum must stay below maxMemory. A null result makes
				// nextQuantumToProduce fall back to a disk quantum.
				if (currentTotalMemory.get() + newlyAllocatedBytes < maxMemory) {
					numAliveMemoryQuanta++;
					// Same pool-limit formula as when a quantum is dropped, now counting the new
					// quantum.
					enoughConsumedMemoryQuanta = (numAliveMemoryQuanta / deflatingFactor) + 1;
					toReturn = memoryQuantumFactory.get();
				}
			} else {
				// A reused quantum is reset before it is handed to the producer.
				toReturn.reset();
			}
			return toReturn;
		}
	}


	/**
	 * No need to synchronize this method, since it is private and it is
	 * called from a synchronized method.
	 * 
	 * @return a reused or new disk quantum.
	 */
	private Quantum consumedDiskQuantumOrNew() {
		// A pooled disk quantum is preferred over constructing a new one.
		Quantum toReturn = consumedDiskQuanta.remove();
		if (toReturn == null) {
			toReturn = diskQuantumFactory.apply(this);
		} else {
			toReturn.reset();
		}
		return toReturn;
	}


	/**
	 * Must be called only from {@link #acquireToProduce(Quantum, byte[][], int[])}.
	 */
	private Quantum nextQuantumToProduce(int newlyAllocatedBytes) {
		// Prefer a memory quantum; otherwise, use a disk quantum.
		Quantum toReturn = consumedMemoryQuantumOrNewOrNull(newlyAllocatedBytes);
		if (toReturn == null) {
			toReturn = consumedDiskQuantumOrNew();
		}
		return toReturn;
	}


	/**
	 * Must be called only from {@link #close(Quantum)}.
	 */
	private boolean handleLastFlushableQuantum(Quantum q, QuantumFlushInfo info) {
		assert q.isFlushable();
		int numFlushedBytes;
		try {
			numFlushedBytes = flushIfAndWhenPossible(q, info);
		} catch (IOException ioe) {
			return false;
		}
		if (numFlushedBytes > 0) {
			fileFreeSize = advanceWritePointer(numFlushedBytes);
			addQuantumToBeConsumed(q);
		} else {
			consumedDiskQuanta.add(q);
		}
		return true;
	}


	/**
	 * No need to synchronize this method, since it is private and it is called from a synchronized method.
	 * 
	 * @return the number of bytes written or zero if nothing was written into the file.
	 */
	private int flushIfAndWhenPossible(Quantum q, QuantumFlushInfo info) throws IOException {
		assert q.isFlushable();
		if (fileFreeSize >= info.totalSize()) {
			// Header pointers are relative to the data area, so the header size is added to get
			// the file offset: write pointer 500 becomes file offset 564.
			info.withStartingPosition(headerBuffer.getLong(WRITE_POINTER_POSITION) + HEADER_SIZE);
			return q.flush(info);
		} else {
			int totalSize = info.totalSize();
			PipelineStatistics statistics = pipeline.statistics();
			statistics.incrementNumberOfFallbackMessages(q.numCompleteMessages());
			statistics.updateDiskUsePercentage(100);

			// The spill is counted and disk use reported as 100% before the fallback is tried,
			// whether or not the agent takes the quantum.
			if (!fallbackAgent.doFallback(q, totalSize, this)) {
				if (consumptionBreakingException == null) {
					if (totalSize <= fileDataMaxSize) {
						// The fallback agent did not take the quantum, but it fits in the file:
						// write it anyway.
						info.withStartingPosition(headerBuffer.getLong(WRITE_POINTER_POSITION) + HEADER_SIZE);
						return q.flush(info);
					} else {
						// Only a single message can exceed the whole data area, so exactly one
						// message is counted as lost.
						assert q.numCompleteMessages() == 1;
						statistics.incrementNumberOfLostMessages(1); // it is only one message
					}
				} else {
					// A broken consumption takes precedence over writing or losing the quantum.
					throw consumptionBreakingException;
				}
			}

			return 0;
		}
	}

	/**
	 * No need to synchronize this method, since it is private and
	 * it is called from a synchronized method; meanwhile, the method
	 * reading the file pointer only from synchronized methods.
	 * <p>
	 * Access to a long or double variable is not atomic (see the JLS 17.7), so
	 * use proper synchronization.
	 * 
	 * @param numBytesWritten the number of bytes just written into the file.
	 */
	private long advanceWritePointer(int numBytesWritten) {
		long writePointer = headerBuffer.getLong(WRITE_POINTER_POSITION);
		long readPointer = headerBuffer.getLong(READ_POINTER_POSITION);
		// The write pointer wraps at the end of the data area, so the file is used as a ring
		// buffer. With fileDataMaxSize 1000, a pointer at 900 and 150 bytes written, the new
		// pointer is 50.
		long newWritePointer = (writePointer + numBytesWritten) % fileDataMaxSize;
		headerBuffer.putLong(WRITE_POINTER_POSITION, newWritePointer);

		return fileFreeSize(newWritePointer, readPointer, true);
	}

	/**
	 * No need to synchronize this method, since it is private and
	 * it is called from a synchronized method; meanwhile, the method
	 * reading the file pointer only from synchronized methods.
	 * <p>
	 * Access to a long or double variable is not atomic (see the JLS 17.7), so
	 * use proper synchronization.
	 * 
	 * @param numBytesRead the number of bytes just consumed from the file.
	 */
	private long advanceReadPointer(int numBytesRead) {
		long writePointer = headerBuffer.getLong(WRITE_POINTER_POSITION);
		long readPointer = headerBuffer.getLong(READ_POINTER_POSITION);
		long newReadPointer = (readPointer + numBytesRead) % fileDataMaxSize;
		headerBuffer.putLong(READ_POINTER_POSITION, newReadPointer);

		return fileFreeSize(writePointer, newReadPointer, false);
	}

	private long fileFreeSize(long writePointer, long readPointer, boolean afterWriting) {
		// Must be in accordance with fileFreeSize description above.
		long toReturn;
		// Equal pointers are ambiguous, so the caller says which case it is: after writing they
		// mean a full file, after reading an empty one. With a data area of 1000, write 300 and
		// read 100 leave 1000 - 300 + 100 = 800 free; write 50 and read 100 leave 50 free.
		if (writePointer > readPointer) { // e.g.: readPointer is zero
			toReturn = fileDataMaxSize - writePointer + readPointer;
		} else if (writePointer < readPointer) {
			toReturn = readPointer - writePointer;
		} else if (afterWriting) {
			toReturn = 0;
		} else {
			toReturn = fileDataMaxSize;
		}

		// Disk use is the non-free share: 250 free of 1000 reports 75%.
		pipeline.statistics().updateDiskUsePercentage(100.0F - toReturn * 100.0F / fileDataMaxSize);

		return toReturn;
	}

	/**
	 * No need to synchronize this method, since it is private and
	 * it is called from a synchronized method; meanwhile, the method
	 * reading the file pointer only from synchronized methods.
	 * <p>
	 * Access to a long or double variable is not atomic (see the JLS 17.7), so
	 * use proper synchronization.
	 */
	private long initialFileFreeSize() {
		long writePointer = headerBuffer.getLong(WRITE_POINTER_POSITION);
		long readPointer = headerBuffer.getLong(READ_POINTER_POSITION);

		// Equal header pointers in a reopened file count as full here, so the free size starts at
		// 0 in that case.
		return fileFreeSize(writePointer, readPointer, true);
	}

	/**
	 * No need to synchronize this method, since it is private and
	 * it is called from a synchronized method; meanwhile, the method
	 * reading the file pointer only from synchronized methods.
	 * 
	 * @return an iterator over the quantum whose consumption broke, if any,
	 * the quanta still to be consumed, and the last produced quantum that
	 * could not be flushed, if any.
	 */
	private Iterator<Quantum> iteratorOfToBeConsumedQuanta() {
		// Order: the quantum whose consumption broke, then the queued quanta, then the last
		// produced quantum that could not be flushed.
		List<Iterator<Quantum>> iteratorsList = new ArrayList<>(3);
		if (consumptionBreakingQuantum != null) {
			iteratorsList.add(List.of(consumptionBreakingQuantum).iterator());
		}
		iteratorsList.add(toBeConsumedQuanta.iteratorOfElements());
		// Skips the unflushed quantum when it is the breaking one, so it is not iterated twice.
		if (unflushedLastProducedQuantum != null && unflushedLastProducedQuantum != consumptionBreakingQuantum) {
			iteratorsList.add(List.of(unflushedLastProducedQuantum).iterator());
		}
		return new FlattenedIterator<>(iteratorsList);
	}

	/**
	 * No need to synchronize this method, since it is private and it is called
	 * from a synchronized method.
	 * <p>
	 * The file is truncated to its header, both pointers are set to the start
	 * of the data and the consumed disk quanta are cleared.
	 */
	private void truncateFile() {
		boolean wasInterrupted = false;
		while (true) {
			try {
				// On ClosedChannelException the channel is reopened and truncation is retried. Any
				// other failure leaves the pointers and free size as they were.
				fileChannel.truncate(HEADER_SIZE);
				if (wasInterrupted) {
					Thread.currentThread().interrupt();
				}
				break;
			} catch (ClosedChannelException cce) {
				// The channel may have been closed by an interrupt.
				wasInterrupted |= Thread.interrupted();
				try {
					reopenFileChannelIfClosed();
				} catch (IOException ioe) {
					if (wasInterrupted) {
						Thread.currentThread().interrupt();
					}
					pipeline.notifier().notifyObservers(
							SyslogSeverity.ERROR,
							() -> new PipelineLifecycleEvent(
									"Disk buffer file could not be truncated because the file channel was closed. "
										+ "The file channel could not be reopened",
									pipeline, ioe
							)
					);
					return; // this is not so serious! next calls are going to attempt to close or to consume anyway
				}
			} catch (IOException ioe) { // not serious at all!
				pipeline.notifier().notifyObservers(
						SyslogSeverity.WARNING,
						() -> new PipelineLifecycleEvent(
								"Disk buffer file could not be truncated",
								pipeline, ioe
						)
				);
				return; // this is not so serious! next calls are going to attempt to close or to consume anyway
			}
		}

		// The pointers are reset only after a successful truncate, so the header never points past
		// the end of a shorter file.
		headerBuffer.putLong(WRITE_POINTER_POSITION, 0);
		headerBuffer.putLong(READ_POINTER_POSITION, 0);
		this.fileFreeSize = fileDataMaxSize;
		// Pooled disk quanta are discarded together with the file data.
		consumedDiskQuanta.clear();
	}

	/**
	 * Maps the file header into memory, reopening the file channel if it
	 * was closed.
	 * 
	 * @throws IOException if the header cannot be mapped or the channel
	 * cannot be reopened.
	 */
	private MappedByteBuffer mapFileHeader() throws IOException {
		assert fileChannel != null && fileChannel.isOpen();

		MappedByteBuffer headerBuffer;
		boolean wasInterrupted = false;
		while(true) {
			try {
				// The mapping covers only the header. A mapping stays valid after its channel is
				// closed, so headerBuffer keeps working across reopenFileChannelIfClosed.
				headerBuffer = fileChannel.map(FileChannel.MapMode.READ_WRITE, FILE_VERSION_POSITION, HEADER_SIZE);
				if (wasInterrupted) {
					Thread.currentThread().interrupt();
				}
				break;
			} catch (ClosedChannelException cce) {
				// The interrupt flag is cleared so the retry is not closed again by the same
				// interrupt. It is restored once the retry succeeds.
				wasInterrupted |= Thread.interrupted();
				reopenFileChannelIfClosed();
			}
		}

		return headerBuffer;
	}

	/**
	 * Closes the file channel, deletes the disk buffer file and closes the
	 * fallback agent.
	 */
	private void disposeResources() {
		try {
			fileChannel.close();
		} catch (IOException ioe) {
			pipeline.notifier().notifyObservers(
					SyslogSeverity.WARNING,
					() -> new PipelineLifecycleEvent(
							"Disk buffer channel could not be closed",
							pipeline, ioe
					)
			);
		}
		try {
			Files.deleteIfExists(filePath);
		} catch (Exception e) {
			pipeline.notifier().notifyObservers(
					SyslogSeverity.WARNING,
					() -> new PipelineLifecycleEvent(
							"Disk buffer could not be deleted",
							pipeline, e
					)
			);
		}

		try {
			fallbackAgent.close();
		} catch (IOException ioe) {
			pipeline.notifier().notifyObservers(
					SyslogSeverity.WARNING,
					() -> new PipelineLifecycleEvent(
							"Fallback agent could not be closed",
							pipeline, ioe
					)
			);
		}
	}

	private FileChannel openFileChannel() throws IOException {
		// CREATE makes a missing file. The READ_WRITE header mapping then grows it to the header
		// size.
		return FileChannel.open(filePath, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.READ);
	}

	/**
	 * No need to synchronize this method, since it is private and it is called
	 * from a synchronized method. Thus, reading the file size only in the same
	 * synchronized methods.
	 * 
	 * @return this file maximum size discounting the header buffer
	 */
	private long calculateFileDataMaxSize(long fileMaxSize) throws IOException {
		long totalSize = fileMaxSize + HEADER_SIZE;
		long writePointer = headerBuffer.getLong(WRITE_POINTER_POSITION);
		long readPointer = headerBuffer.getLong(READ_POINTER_POSITION);
		long existingFileSize = fileChannel().size();

		// Equal pointers also take this branch. With a requested size of 1000, an existing
		// 564-byte file, write 100 and read 300, the data size stays 564 - 64 = 500, so the
		// wrapped data keeps its layout.
		if (totalSize != existingFileSize && writePointer <= readPointer) {
			// The existing file has another size and its data wraps around: keep its size.
			return existingFileSize - HEADER_SIZE;
		} else if (existingFileSize < totalSize && writePointer >= fileMaxSize) {
			// The write pointer lies beyond the requested size: keep the written data reachable.
			return writePointer + 1;
		} else {
			return fileMaxSize;
		}
	}


	private void addQuantumToBeConsumed(Quantum q) {
		if (!q.isFlushable()) {
			// Memory use is capped at 100%, since a grown quantum can push the counter past
			// maxMemory.
			pipeline.statistics().updateMemoryUsePercentage(
					Math.min(currentMemoryToBeConsumed.get() * 100f / maxMemory, 100)
			);
		}
		toBeConsumedQuanta.add(q);
	}

	@Nullable
	private Quantum removeQuantumToBeConsumed() {
		Quantum toReturn = toBeConsumedQuanta.remove();
		if (toReturn != null && !toReturn.isFlushable()) {
			pipeline.statistics().updateMemoryUsePercentage(
				toBeConsumedQuanta.size() > 0 ?
						Math.min(currentMemoryToBeConsumed.get() * 100f / maxMemory, 100)
						: 0
			);
		}
		return toReturn;
	}

}
