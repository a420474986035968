/*
 * Filter stage that keeps or drops syslog messages by a regular expression. constructOutputStream
 * builds a RegexpDelegate from the stage's pattern and fullMatch settings and wraps it in a
 * FilterMessageOutputStream. deprocess forwards to that same delegate, so the stream must be built
 * before deprocess is called.
 */
package com.sellalix.deseo.internal.stages.filter;

import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.stage.AbstractSolidStage;
import com.sellalix.deseo.stage.StageType;
import com.sellalix.deseo.stage.iobase.FilterMessageOutputStream;
import com.sellalix.deseo.stage.iobase.FilterMessageOutputStreamDelegate;
import com.sellalix.deseo.syslog.SyslogMessage;

import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Regexp extends AbstractSolidStage<RegexpParameter> {

    static final String REGEXP_STAGE_NAME = "Regexp";

    private FilterMessageOutputStreamDelegate delegate;

    /**
     * These names match the stageField strings in RegexpParameter. Both values are read once, when
     * the delegate is built, so later changes here do not reach an existing delegate.
     */
    String pattern;
    boolean fullMatch;



    public Regexp(Pipeline pipeline) {
        super(pipeline, name(), StageType.FILTER, RegexpParameter.class);
    }

    public static String name() { return REGEXP_STAGE_NAME; }


    @Override
    @Nonnull
    public SyslogMessage deprocess(SyslogMessage message) {
        return delegate.deprocess(message);
    }

    @Override
    @Nonnull
    protected OutputStream constructOutputStream(@Nullable OutputStream nextOS, @Nullable InputStream nextIS) {
        assert nextOS != null;
        assert nextIS != null;
        this.delegate = new RegexpDelegate(this, nextOS, nextIS);
        return new FilterMessageOutputStream(this.delegate);
    }
}
