package com.sellalix.deseo.internal.stages.buffer;

import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.stage.Stage;
import com.sellalix.deseo.stage.StageParameter;
import com.sellalix.deseo.stage.StageParameterData;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

/**
 * <h3>Parameters</h3>
 *
 * <p>
 * When a non-zero quantum size is provided, while the quantum size and the
 * memory size (if provided) parameters must be available, then the file size
 * (and the files location) parameter may be provided or not.
 * </p>
 * <ul>
 * <li>Quantum size. It is the size in bytes of each of the blocks that the
 * elastic buffer will use to transport the data. A quantum will store an
 * arbitrary number of complete messages and a part of a message (if the rest of
 * that message wasn't buffered yet). A zero quantum size makes the use of void
 * quanta: no quanta in memory will be created and only one quantum will be used
 * for aggregating a message at each time. Default: 4096 bytes.</li>
 *
 * <li>Memory size. It is the maximum size in bytes that the elastic buffer can
 * use for storing quanta in main memory. From the internal logic point of view,
 * some additional memory for structures like queues will be used thus it is
 * expected that the memory size provided does not coincide with the totality of
 * the allocated memory. The minimums apply when using filled quanta and void
 * quanta: It is mandatory that for filled quanta the memory size is zero or
 * equal/higher than the quantum size (to allow the buffer at least holding a
 * complete quantum in memory), and it is mandatory as well that for void quanta
 * the memory size is zero or 512 or higher (to allow also holding a whole
 * message in case slices of messages hold in memory). Default: 262144 bytes.
 * </li>
 *
 * <li>File size. It is the maximum size in bytes that the elastic buffer can
 * use for storing quanta in files. Files will be created for storing the data
 * distributed in their filesystems. When using filled quanta, the quantum size
 * must be strictly lower than the provided file size (to allow at least holding
 * a complete quantum in a file). Default: 0 bytes.</li>
 *
 * <li>Deflating factor. Must be 1 or higher. Default: 2.</li>
 *
 * <li>File location. It is a path to a directory that the elastic buffer will
 * use for storing files when memory is exhausted. Default: /var/lib/deseo.</li>
 * </ul>
 *
 * @see com.sellalix.deseo.internal.stages.buffer.ElasticBuffer
 */
public enum ElasticBufferParameter implements StageParameter {
	/**
	 * Minimum 0. Zero selects void quanta.
	 */
	QUANTUMSIZE("quantumsize", "quantumSize", ElasticBuffer.DEFAULT_QUANTUM_SIZE) {
		@Override
		public Object validateValue(final String value, final Pipeline pipeline) {
			return this.validateInteger(ElasticBuffer.ELASTICBUFFER_STAGE_NAME, value, 0, null);
		}
	},

	/**
	 * 4096 * 64 = 262144 bytes.
	 */
	MEMORYSIZE("memorysize", "memorySize", ElasticBuffer.DEFAULT_QUANTUM_SIZE * 64) {
		@Override
		public Object validateValue(final String value, final Pipeline pipeline) {
			return this.validateLong(ElasticBuffer.ELASTICBUFFER_STAGE_NAME, value, 0L, null);
		}
	},

	/**
	 * Zero means no file storage, so memory size must then be positive.
	 */
	FILESIZE("filesize", "fileSize", 0) {
		@Override
		public Object validateValue(final String value, final Pipeline pipeline) {
			return this.validateLong(ElasticBuffer.ELASTICBUFFER_STAGE_NAME, value, 0L, null);
		}
	},

	DEFLATINGFACTOR("deflatingfactor", "deflatingFactor", ElasticBuffer.DEFAULT_DEFLATING_FACTOR) {
		@Override
		public Object validateValue(final String value, final Pipeline pipeline) {
			// Minimum 1, with no upper bound.
			return this.validateInteger(ElasticBuffer.ELASTICBUFFER_STAGE_NAME, value, 1, null);
		}
	},

	FILESLOCATION("fileslocation", "filesLocation", ElasticBuffer.DEFAULT_FILE_LOCATION) {
		@Override
		public Object validateValue(final String value, final Pipeline pipeline) {
			try {
				// Only the path syntax is checked here. Existence and permissions are checked in
				// generalValidation, and only when file size is positive.
				return Path.of(value);
			} catch (final InvalidPathException ipe) {
				throw this.createIllegalArgumentException(ElasticBuffer.ELASTICBUFFER_STAGE_NAME, value, ipe);
			}
		}
	};

	private final StageParameterData data;

	ElasticBufferParameter(final String userName, final String stageField, final Object defaultValue) {
		this.data = new StageParameterData(userName, stageField, defaultValue);
	}

	@Override
	public StageParameterData data() {
		return this.data;
	}

	/**
	 * Checks that combine several parameters, which the single-value validators cannot do. The
	 * pipeline must contain an ElasticBuffer stage. The casts rely on the validators returning
	 * Integer and Long.
	 */
	public static void generalValidation(final Pipeline pipeline) {
		final Stage elasticBufferStage = pipeline.stage(ElasticBuffer.class);
		assert elasticBufferStage != null;

		final int quantumSize = (Integer) elasticBufferStage.parameterValue(QUANTUMSIZE);
		final long memSize = (Long) elasticBufferStage.parameterValue(MEMORYSIZE);

		// For example, void quanta with memorysize 100 are rejected; 0 and 512 are accepted.
		if (quantumSize == 0 && memSize > 0 && memSize < ElasticBuffer.DEFAULT_VOID_QUANTUM_SIZE) {
			throw new IllegalArgumentException(
					String.format(
							"When using zero-sized quanta and a `%s` parameter higher than zero (%d), the `%s` stage requires the "
									+ "latter to be equal or higher than %d",
							MEMORYSIZE.userName(), memSize, ElasticBuffer.ELASTICBUFFER_STAGE_NAME,
							ElasticBuffer.DEFAULT_VOID_QUANTUM_SIZE));
		}

		// For example, quantum size 4096 with memorysize 2048 is rejected.
		if (quantumSize > 0 && memSize > 0 && memSize < quantumSize) {
			throw new IllegalArgumentException(String.format("When using quanta with a size higher than zero (%d) and a "
					+ "`%s` parameter also higher than zero (%d), the `%s` stage requires the latter to be equal or higher than "
					+ "the quantum size", quantumSize, MEMORYSIZE.userName(), memSize,
					ElasticBuffer.ELASTICBUFFER_STAGE_NAME));
		}

		final long fileSize = (Long) elasticBufferStage.parameterValue(FILESIZE);

		// Strictly greater: filesize 4096 with quantum size 4096 is rejected. With void quanta,
		// any positive file size passes.
		if (fileSize > 0 && quantumSize >= fileSize) {
			throw new IllegalArgumentException(
					String.format(
							"`%s` stage requires '%s' parameter (%d) to be higher than '%s' parameter (%d)",
							ElasticBuffer.ELASTICBUFFER_STAGE_NAME, FILESIZE.userName(), fileSize, QUANTUMSIZE.userName(),
							quantumSize));
		}

		// At least one of memory or file storage must be available.
		if (fileSize == 0 && memSize == 0) {
			throw new IllegalArgumentException(
					String.format(
							"The `%s` stage requires `%s` parameter or `%s` parameter to be higher than zero",
							ElasticBuffer.ELASTICBUFFER_STAGE_NAME, MEMORYSIZE.userName(), FILESIZE.userName()));
		}

		if (fileSize > 0) {
			final File fileLocation = ((Path) elasticBufferStage.parameterValue(FILESLOCATION)).toFile();
			// A location that does not exist is not rejected here; only an existing one is
			// checked.
			if (fileLocation.exists()) {
				if (fileLocation.isFile()) {
					throw new IllegalArgumentException(
							String.format("`%s` parameter of `%s` stage must contain a directory. It contains a file (%s)",
									FILESLOCATION.userName(), ElasticBuffer.ELASTICBUFFER_STAGE_NAME, fileLocation));
				}

				if (!fileLocation.canRead()) {
					throw new IllegalArgumentException(String.format(
							"`%s` is not a valid location for `%s` to create files. The current user does not have reading permission on it.",
							fileLocation, ElasticBuffer.ELASTICBUFFER_STAGE_NAME));
				}

				if (!fileLocation.canWrite()) {
					throw new IllegalArgumentException(String.format(
							"`%s` is not a valid location for `%s` to create files. The current user does not have writing permission on it.",
							fileLocation, ElasticBuffer.ELASTICBUFFER_STAGE_NAME));
				}
			}
		}
	}
}
