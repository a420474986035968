/*
 * Builds the quantum provider for a pipeline. When maxFileSize is positive, it makes sure the
 * backing directory exists and allocates the buffers that disk quanta share. It then returns a
 * DualQuantumProvider that pairs memory quanta with disk quanta stored in a file named after the
 * pipeline; otherwise it returns an InMemoryQuantumProvider. A quantum size of zero selects
 * single-message quanta with a 512-byte starting size, and a positive size selects
 * multiple-message quanta. The disk variant also gets a recovery function that reads the file
 * header and walks the quanta already stored between the read and write pointers, so data left in
 * the file can be replayed.
 */
package com.sellalix.deseo.internal.quantum;

import com.sellalix.deseo.internal.utils.ArrayBackedByteBuffer;
import com.sellalix.deseo.internal.utils.ByteCountFormatter;
import com.sellalix.deseo.internal.utils.DirectByteBuffer;
import com.sellalix.deseo.observer.PipelineLifecycleEvent;
import com.sellalix.deseo.pipeline.ElasticPipeline;
import com.sellalix.deseo.syslog.SyslogSeverity;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Iterator;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Factory to create {@link QuantumProvider} instances.
 *
 */
public class QuantumProviderFactory {

	/**
	 * Appended by fileNameFor to the pipeline's flattened name to form the backing file name.
	 */
	static final String DISK_BUFFER_FILE_EXTENSION = ".buffer";

	/**
	 * Creates a quantum provider.
	 *
	 * @param pipeline      the pipeline
	 * @param quantumSize   min size of a quantum, or 0 to handle message per message
	 * @param maxMemoryQuanta max number of memory quanta
	 * @param deflatingFactor factor to transform number of chars to number of bytes necessary
	 *                        to include these chars in the transfer protocol
	 * @param filePath      path of the file
	 * @param maxFileSize   max size of the file in bytes, or 0 if no disk buffer is to be used
	 */
	public static QuantumProvider create(final ElasticPipeline pipeline, final int quantumSize,
	                                     final int maxMemoryQuanta, final int deflatingFactor, final long maxFileSize,
	                                     final Path filePath) throws IOException {

		// At least one of the two storages must have room; like every assert here, this is only
		// checked when assertions are enabled.
		assert maxMemoryQuanta > 0 || maxFileSize > 0 :
				"Tried to create a quantum provider with memory and file sizes of zero";

		// A non-positive quantumSize becomes 512 for the providers' size argument, while the
		// factories below still receive the original value so they can choose the single-message
		// quanta.
		final int qsize = quantumSize > 0 ? quantumSize : 512;

		if (maxFileSize > 0) {

			// The quantum must be strictly smaller than the file that will hold it.
			assert quantumSize < maxFileSize :
					"Tried to create a quantum provider from a file equal or shorter than the quantum size" ;

			// filePath names the directory; the backing file inside it is resolved when the
			// provider is built.
			final File directory = filePath.toFile();
			if (directory.exists()) {
				assert directory.isDirectory() :
						"Tried to create a quantum provider from a location which corresponds to an existing file";
			} else {
				// A directory that cannot be created always fails with an AssertionError, whether
				// or not assertions are enabled.
				if (!directory.mkdirs()) {
					throw new AssertionError("It was not possible to create directories to hold " +
							"the disk quanta backing file");
				}
			}

			// Created once per provider and handed to it. The write buffer takes the quantum size,
			// or 512 when that is zero.
			final DiskQuantumContext.Buffers sharedBuffers = new DiskQuantumContext.Buffers(
					quantumSize > 0 ? new DirectByteBuffer(quantumSize) :
							                   new DirectByteBuffer(512),
					//just a readInt and a writeInt file headers
					new DirectByteBuffer(8),
					new ArrayBackedByteBuffer(1));

			return new DualQuantumProvider(
					//the supplier of memory quanta
					maxMemoryQuanta, qsize, memoryQuantumFactory(quantumSize),
					//the suppliers of disk quanta
					diskQuantumFactory(quantumSize), alreadyInDiskQuantumFactory(quantumSize, pipeline),
					deflatingFactor, pipeline, filePath.resolve(fileNameFor(pipeline)), maxFileSize,
					sharedBuffers);
		} else {
			return new InMemoryQuantumProvider(
					//the supplier of those memory quanta
					maxMemoryQuanta, qsize, memoryQuantumFactory(quantumSize),
					deflatingFactor, pipeline);
		}
	}

	/**
	 * Gets the default file name for a pipeline's backing file.
	 *
	 * @param pipeline pipeline
	 * @return the default file name for a pipeline
	 */
	public static String fileNameFor(final ElasticPipeline pipeline) {
		return pipeline.fullName().replace(File.separator, "@") + DISK_BUFFER_FILE_EXTENSION;
	}

	/**
	 * Zero selects single-message quanta that start at 512 bytes and grow on write.
	 */
	private static Supplier<Quantum> memoryQuantumFactory(final int quantumSize) {
		return quantumSize > 0 ? () -> new MultipleMessageMemoryQuantum(quantumSize) :
				       () -> new SingleMessageMemoryQuantum(512);
	}

	/**
	 * Keeps disk quanta of the same kind, single or multiple message, as the memory quanta chosen
	 * above.
	 */
	private static Function<DiskQuantumContext, Quantum> diskQuantumFactory(final int quantumSize) {
		return quantumSize > 0 ? MultipleMessageDiskQuantum::new : SingleMessageDiskQuantum::new;
	}

	/**
	 * A failure is reported as a warning and yields 0, which makes recovery return no quanta.
	 */
	private static long fileSize(final FileChannel fileChannel, final ElasticPipeline pipeline) {
		try {
			return fileChannel.size();
		} catch (final IOException ioe) {
			pipeline.notifier().notifyObservers(SyslogSeverity.WARNING,
					() -> new PipelineLifecycleEvent("Disk buffer size could not be retrieved", pipeline, ioe));
			return 0;
		}
	}

	/**
	 * Returns the number of bytes read into the header buffer; a failure is reported and yields 0,
	 * which the caller treats as nothing to recover.
	 */
	private static int readFileHeader(final FileChannel fileChannel, final ByteBuffer buffer,
	                                  final ElasticPipeline pipeline) {
		try {
			return fileChannel.read(buffer, 0);
		} catch (final IOException ioe) {
			pipeline.notifier().notifyObservers(SyslogSeverity.WARNING,
					() -> new PipelineLifecycleEvent("Disk buffer header could not be read", pipeline, ioe));
			return 0;
		}
	}

	/**
	 * The returned function reads a header holding an int version at offset 0, the write pointer
	 * as a long at 4 and the read pointer as a long at 12. Both pointers are relative to the data
	 * area after the header and wrap modulo its size.
	 */
	@SuppressWarnings("NumericCastThatLosesPrecision")
	private static Function<DiskQuantumContext, Iterator<DiskQuantum>> alreadyInDiskQuantumFactory(
			final int quantumSize, final ElasticPipeline pipeline) {

		return context -> {

			final FileChannel fileChannel = context.fileChannel();
			final int fileHeaderSize = context.fileHeaderSize();
			final long fileTotalSize = fileSize(fileChannel, pipeline);
			final ByteBuffer header = ByteBuffer.allocate(fileHeaderSize);
			// A file no larger than its header, or an unreadable header, means there is nothing
			// stored to recover.
			if ((fileTotalSize <= fileHeaderSize) ||
			    (readFileHeader(fileChannel, header, pipeline) == 0)) {
				return Collections.emptyIterator();
			}

			// Only the version 1 header layout is understood.
			final int fileVersion = header.getInt(0);
			assert fileVersion == 1;

			return new Iterator<>() {

				private final ByteBuffer intBuffer = ByteBuffer.allocate(Integer.BYTES);
				private boolean exceptionWhileReading = false;
				private final long bytesToCover;
				private long coveredBytes = 0;
				private final long readPointer;
				private final long fileDataSize = fileTotalSize - fileHeaderSize;
				{
					final long writePointer = header.getLong(4);
					readPointer = header.getLong(12);
					// The stored span runs from the read pointer to the write pointer, wrapping
					// past the end. With 1000 data bytes, read 900 and write 100, it is 1000 - 900
					// + 100 = 200 bytes; equal pointers are taken as a full file.
					if (readPointer < writePointer) {
						bytesToCover = writePointer - readPointer;
					} else if (writePointer < readPointer) {
						bytesToCover = fileDataSize - readPointer + writePointer;
					} else {
						bytesToCover = fileDataSize;
					}
				}

				@Override
				public boolean hasNext() {
					// Iteration stops after a read error or once the covered bytes reach the
					// stored span.
					return !exceptionWhileReading && coveredBytes < bytesToCover;
				}

				@Override
				public DiskQuantum next() {

					final int numMsgs;
					final int quantumDataSize;
					try {
						// Each stored quantum starts with its message count. The int at offset
						// numMsgs × 4 is read as the data size, so a single message has its count
						// at 0 and its size at 4. The long cast keeps the offset from overflowing
						// int.
						numMsgs = readInt(readPointer + coveredBytes);
						quantumDataSize = readInt(readPointer + coveredBytes + (numMsgs * (long) Integer.BYTES));
					} catch (final IOException ioe) {
						final String errorMsg = String.format("Disk buffer could not be fully recovered. " +
								"Recovered bytes: %s. Non recovered bytes: %s",
								ByteCountFormatter.formatByteCountBinary(coveredBytes),
								ByteCountFormatter.formatByteCountBinary(bytesToCover - coveredBytes));
						pipeline.notifier().notifyObservers(SyslogSeverity.WARNING,
								() -> new PipelineLifecycleEvent(errorMsg, pipeline, ioe));
						// The null returned here ends the iteration, because hasNext now returns
						// false.
						exceptionWhileReading = true;
						return null;
					}

					// With 1000 data bytes, read pointer 900 and 150 bytes covered, the quantum
					// starts at (1050 % 1000) = 50 bytes after the header.
					final long positionInFile = fileHeaderSize + (readPointer + coveredBytes) % fileDataSize;
					// Covers the count, the ints that follow it and the data; 3 messages with 200
					// data bytes take 4 × 4 + 200 = 216 bytes.
					final int sizeInDisk = (numMsgs + 1) * Integer.BYTES + quantumDataSize;
					coveredBytes += sizeInDisk;

					if (quantumSize > 0) {
						return new MultipleMessageDiskQuantum(context, positionInFile, sizeInDisk);
					} else {
						// Single-message quanta are stored with a count of 1.
						assert numMsgs == 1;
						return new SingleMessageDiskQuantum(context, positionInFile, sizeInDisk);
					}
				}

				private int readInt(final long relativePosition) throws IOException {

					// Clearing before every read lets the shared 4-byte buffer be refilled from
					// its start; the absolute getInt(0) ignores its position.
					intBuffer.clear();
					fileChannel.read(intBuffer, fileHeaderSize + relativePosition % fileDataSize);
					return intBuffer.getInt(0);
				}
			};
		};
	}
}
