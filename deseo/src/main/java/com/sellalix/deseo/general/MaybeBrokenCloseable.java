package com.sellalix.deseo.general;

import java.io.Closeable;
import java.io.IOException;

/**
 * These closeable types may or may be not broken (e.g., due to a network glitch, a hardware failure...). As they may be broken, their close may actually itself fail or hang. This interface
 * captures that special behavior.
 *
 */
public interface MaybeBrokenCloseable extends Closeable
{
    /**
     * Closes this object when it is known or suspected to be broken.
     *
     * @throws IOException If closing fails.
     */
    void closeWhenBroken() throws IOException;
}
