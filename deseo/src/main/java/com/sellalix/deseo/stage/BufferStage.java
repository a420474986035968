package com.sellalix.deseo.stage;

import com.sellalix.deseo.syslog.SyslogMessage;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Liquid stage that stores received syslogs.
 */
public interface BufferStage extends LiquidStage {
    /**
     * @return An iterator of this stage syslogs
     */
    @Nonnull
    Iterator<SyslogMessage> iteratorOfMessages();

    /**
     * @return OutputStream to the next stage
     */
    @Nonnull
    OutputStream nextOS();

    /**
     * @return InputStream of the next stage
     */
    @Nonnull
    InputStream nextIS();
}
