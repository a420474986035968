/*
 * Declares the buffer stage's only parameter, buffersize, mapped to the stage field bufferSize
 * with the stage's default size. Its value is checked by validateInteger with 0 and null as the
 * bounds.
 */
package com.sellalix.deseo.internal.stages.buffer;

import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.stage.StageParameter;
import com.sellalix.deseo.stage.StageParameterData;

/**
 * Parameters for the buffer stage.
 *
 */
public enum BufferParameter implements StageParameter {

	/**
	 * Size of the pipeline buffer.
	 */
	BUFFERSIZE("buffersize", "bufferSize", Buffer.DEFAULT_BUFFER_SIZE) {
		@Override
		public Object validateValue(final String value, final Pipeline pipeline) {
			// The user string is checked as an integer against the bounds 0 and null.
			return validateInteger("Buffer", value, 0, null);
		}
	};

	private StageParameterData data;

	BufferParameter(final String userName, final String stageField, final Object defaultValue) {
		// Each constant builds its StageParameterData once, and data() returns that same instance.
		data = new StageParameterData(userName, stageField, defaultValue);
	}

	@Override
	public StageParameterData data() {
		return data;
	}
}
