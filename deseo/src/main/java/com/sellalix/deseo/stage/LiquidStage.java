package com.sellalix.deseo.stage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nullable;

/**
 * Stage whose streams can be rebuilt with reinitialize() after being closed.
 */
public interface LiquidStage extends Stage {
    /**
     * Reinitializes the stage streams so it can be used again.
     *
     * @param nextOS Next stage's OutputStream
     * @param nextIS Next stage's InputStream
     *
     * @throws IOException (in case of any I/O error configuring the streams)
     */
    void reinitialize(@Nullable OutputStream nextOS, @Nullable InputStream nextIS) throws IOException;

    /**
     * To be called when there will not be more input syslogs to this stage.
     */
    void finish() throws IOException;

    void flush() throws IOException;
}
