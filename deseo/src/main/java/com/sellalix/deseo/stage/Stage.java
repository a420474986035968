package com.sellalix.deseo.stage;

import com.sellalix.deseo.general.MaybeBrokenCloseable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface Stage extends MaybeBrokenCloseable {
    /**
     * Constructs the stage streams.
     *
     * @param nextOS OutputStream to the next stage
     * @param nextIS InputStream of the next stage
     *
     * @throws IOException (in case of any I/O error configuring the object)
     */
    void initialize(@Nullable OutputStream nextOS, @Nullable InputStream nextIS) throws IOException;

    /**
     * Available only after initialize(); AbstractStage asserts it is non-null.
     */
    OutputStream outputStream();

    InputStream inputStream();

    @Nonnull
    StageType stageType();

    /**
     * Keys may be "stagename.param" or plain "param", and the qualified form wins. Throws
     * IllegalArgumentException when a value is missing or invalid.
     */
    void parameterize(Map<String, String> parameterValuesByName);

    /**
     * @param name Parameter name, qualified or not
     *
     * @return Whether a value was given for the parameter with the given name
     */
    boolean hasBeenParameterizedWith(String name);

    /**
     * Should be called once this stage has been properly parameterized. That is, after {@code parameterize()}.
     *
     * @param parameter Not {@code null}
     *
     * @return Value for the given {@code StageParameter}.
     */
    Object parameterValue(StageParameter parameter);

    /**
     * Should be called once this stage has been properly parameterized. That is, after {@code parameterize()}.
     *
     * @param parameterName Does not include stage qualifier
     *
     * @return Value for the given {@code StageParameter} name. It is case sensitive
     */
    Object parameterValue(String parameterName);

    /**
     * @return Text that can be useful as information about this stage. Not null
     */
    @Nonnull
    String initializationInfo();

    /**
     * AbstractStage returns false; buffering stages override it.
     */
    boolean doesBuffering();
}
