/*
 * Input stream filter whose underlying source can be replaced through reset(InputStream), so one
 * wrapper instance can be reused.
 */
package com.sellalix.deseo.internal.pipeline.wraps;

import java.io.FilterInputStream;
import java.io.InputStream;

public class ResettableFilterInputStream extends FilterInputStream {

    public ResettableFilterInputStream(InputStream in) {
        super(in);
    }

    public void reset(InputStream in) {
        this.in = in;
    }

}
