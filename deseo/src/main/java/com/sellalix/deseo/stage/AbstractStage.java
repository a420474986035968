package com.sellalix.deseo.stage;

import com.sellalix.deseo.pipeline.Pipeline;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Parameters are the constants of enum T; each names a field of the concrete subclass, which
 * parameterize() fills by reflection.
 */
abstract public class AbstractStage<T extends Enum<T> & StageParameter> implements Stage {
    protected final Pipeline pipeline;
    protected final String stageName;
    private final Class<T> parameterEnumClass;
    private final StageType stageType;
    private final Set<String> recognizedParameterNames;
    protected OutputStream outputStream;
    protected InputStream inputStream;

    /**
     * Constructor.
     *
     * @param pipeline      Pipeline to which this stage is part of (not null)
     * @param stageName     Name of the stage (not null)
     * @param stageType     Type of the stage (not null)
     * @param parameterEnumClass Enumeration class for the given stage parameters
     */
    protected AbstractStage(Pipeline pipeline,
                            String stageName,
                            StageType stageType,
                            Class<T> parameterEnumClass)
    {
        checkObjectIsNotNull(pipeline, "pipeline");
        checkObjectIsNotNull(stageName, "stage name");
        checkObjectIsNotNull(stageType, "stage type");
        checkObjectIsNotNull(parameterEnumClass, "parameter enumeration class");

        this.pipeline = pipeline;
        this.stageType = stageType;
        // Stored lowercased, so qualified keys use the lowercase name: stage "Foo" with parameter
        // "size" is looked up as "foo.size".
        this.stageName = stageName.toLowerCase();
        this.parameterEnumClass = parameterEnumClass;
        // Holds the map keys actually used by parameterize(), qualified or plain as given.
        recognizedParameterNames = new HashSet<>();
    }

    @FunctionalInterface
    public interface OutputStreamSupplier {
        OutputStream get() throws IOException;
    }

    @FunctionalInterface
    public interface InputStreamSupplier {
        InputStream get() throws IOException;
    }

    /**
     * Creates a properly configured OutputStream taking as parameters the OutputStream to the next stage, and
     * the InputStream that comes from it.
     *
     * @param nextOS OutputStream to the next stage
     * @param nextIS InputStream of the next stage
     *
     * @throws IOException (in case of any I/O error configuring the object)
     */
    @Nonnull
    protected abstract OutputStream constructOutputStream(@Nullable OutputStream nextOS,
                                                          @Nullable InputStream nextIS) throws IOException;

    /**
     * Method for overriding by the subclasses that need to return a value different of the one received as arg.
     * By default it wraps the given stream in one whose close() does nothing.
     *
     * @param next     InputStream of the next stage
     */
    @Nonnull
    protected InputStream constructInputStream(@Nullable InputStream next) throws IOException {
        // The default needs a non-null next stream; stages that receive null must override this.
        assert next != null;
        // close() does nothing, so closing this stage leaves the next stage's stream open for that
        // stage to close.
        return new FilterInputStream(next) {
            @Override
            public void close() {
                /*
                 * Do not close the wrapped InputStream.
                 */
            }
        };
    }

    /**
     * {@inheritDoc}
     * <p>
     * Override it to add further initialization, and call it at the beginning.
     */
    @Override
    public void initialize(@Nullable OutputStream nextOS, @Nullable InputStream nextIS) throws IOException {
        // Output stream is built before the input stream.
        outputStream = constructOutputStream(nextOS, nextIS);
        inputStream = constructInputStream(nextIS);
    }

    /**
     * {@inheritDoc}
     *
     * @throws AssertionError (if assertions are enabled and the caller thread calls this method before initialize())
     */
    @Override
    public OutputStream outputStream() {
        assert outputStream != null: "outputStream() called before initialize()";
        return outputStream;
    }

    /**
     * {@inheritDoc}
     *
     * @throws AssertionError (if assertions are enabled and the caller thread calls this method before initialize())
     */
    @Override
    public InputStream inputStream() {
        assert inputStream != null: "inputStream() called before initialize()";
        return inputStream;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public StageType stageType() {
        return stageType;
    }

    /**
     * {@inheritDoc}
     *
     * @throws IllegalArgumentException (if it was not possible to parameterize the stage)
     */
    @Override
    public void parameterize(Map<String, String> parameterValuesByName) {
        checkObjectIsNotNull(parameterValuesByName, "parameter values map");

        // Empty for NoParameter, so the loop is skipped and only general validation runs.
        T[] parameters = parameterEnumClass.getEnumConstants();

        Object parameterValue = null;

        for (T e : parameters) {
            assert e != null;

            try {
                parameterValue = parameterValue(stageName, e, pipeline, parameterValuesByName);
            }
            catch (IllegalArgumentException iae) {
                throwParameterizationException(iae);
            }

            assert parameterValue != null: stageName + " " + e;

            // Fields are set one at a time, so a later failure leaves earlier fields already set.
            setFieldValue(parameterAssociatedField(e), parameterValue, e);
        }

        // Runs only after every parameter has been bound to its field.
        try {
            invokeGeneralValidation(pipeline);
        }
        catch (IllegalArgumentException iae) {
            throwParameterizationException(iae);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasBeenParameterizedWith(String name) {
        assert recognizedParameterNames != null;
        return recognizedParameterNames.contains(name);
    }

    /**
     * {@inheritDoc}
     *
     * @throws AssertionError           (if this {@code Stage} had not a real concept of configuration parameter
     *                                  associated to the parameter given)
     */
    @Override
    public Object parameterValue(StageParameter parameter) {
        // Only constants of this stage's own enum match; any other parameter ends in an
        // AssertionError.
        final StageParameter foundParam =
                Arrays.stream(parameterEnumClass.getEnumConstants()).
                        filter(parameter::equals).
                        findFirst().
                        orElse(null);

        return parameterValue(foundParam, parameter.userName());
    }

    /**
     * {@inheritDoc}
     *
     * @throws AssertionError           (if this {@code Stage} had not a real concept of configuration parameter
     *                                  associated to the parameter given)
     */
    @Override
    public Object parameterValue(String parameterName) {
        // Matches the unqualified user name, case sensitive.
        final StageParameter foundParam =
                Arrays.stream(parameterEnumClass.getEnumConstants()).
                        filter(p -> Objects.equals(p.userName(), parameterName)).
                        findFirst().
                        orElse(null);

        return parameterValue(foundParam, parameterName);
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String initializationInfo() {
        return "";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean doesBuffering() {
        return false;
    }

    /**
     * Closes all the accumulated streams.
     *
     * @throws IOException (if an I/O error occurred)
     */
    @Override
    public void close() throws IOException {
        closeStreams();
    }

    /**
     * Closes all the accumulated streams, being the IOException thrown by this method, just the first one
     * that has occurred.
     *
     * @throws IOException (the first one that occurred)
     */
    @Override
    public void closeWhenBroken() throws IOException {
        // Same as close(): the first IOException is thrown, and both streams are still closed.
        close();
    }

    public Pipeline pipeline() {
        return pipeline;
    }

    protected void setStreams(@Nonnull OutputStream outputStream, @Nonnull InputStream inputStream) {
        this.outputStream = outputStream;
        this.inputStream = inputStream;
    }

    /**
     * The output supplier runs first; if it throws, inputStream keeps its previous value.
     */
    protected void setStreams(OutputStreamSupplier osSupplier, InputStreamSupplier isSupplier)
                                                                                          throws IOException
    {
        outputStream = osSupplier.get();
        inputStream = isSupplier.get();
    }

    private Object parameterValue(String stageName,
                                  StageParameter parameter,
                                  Pipeline pipeline,
                                  Map<String, String> parameterValuesByName) {
        // Precedence is qualified name, then plain name, then default. With both "foo.size" and
        // "size" given, only "foo.size" is used and recorded.
        assert parameter.userName() != null: parameter;

        /*
         * First check if there was given a qualified name, i.e. formed using stage qualifier.
         */
        final String qualifiedName = stageName + "." + parameter.userName();

        if (parameterValuesByName.containsKey(qualifiedName)) {
            final String qualifiedValue = parameterValuesByName.get(qualifiedName);
            assert qualifiedValue != null: qualifiedName;

            recognizedParameterNames.add(qualifiedName);

            return parameter.validateValue(qualifiedValue, pipeline);
        }

        /*
         * Then check if there was given a "normal" name only.
         */
        final String unqualifiedName = parameter.userName();

        if (parameterValuesByName.containsKey(unqualifiedName)) {
            final String unqualifiedValue = parameterValuesByName.get(unqualifiedName);
            assert unqualifiedValue != null: unqualifiedName;

            recognizedParameterNames.add(unqualifiedName);

            return parameter.validateValue(unqualifiedValue, pipeline);
        }

        /*
         * Then try to use the default value, if there exists one.
         */
        final Object defaultValue = parameter.defaultValue();
        if (defaultValue != null) {
            // The default goes through toString() and validateValue(), so it must have a text form
            // that validation accepts.
            return parameter.validateValue(parameter.defaultValue().toString(), pipeline);
        }

        /*
         * No value has been given to this parameter.
         */
        throw new IllegalArgumentException("No value was given to parameter '" + parameter.userName() +
                                           "' of stage '" + stageName + "'");
    }

    private Field parameterAssociatedField(StageParameter parameter) {
        final String associatedFieldName = parameter.associatedStageField();
        assert associatedFieldName != null: parameter;

        try {
            // getDeclaredField looks only in the runtime class, so the field must be declared in
            // the concrete stage, not in a superclass.
            return getClass().getDeclaredField(associatedFieldName);
        }
        catch (Exception e) {
            throw new AssertionError(fieldAccessExcMsg("access the field associated to", parameter.userName()), e);
        }
    }

    private void setFieldValue(Field field, Object value, StageParameter parameter) {
        // Lets private fields of the subclass be set.
        field.setAccessible(true);
        try {
            field.set(this, value);
        }
        catch (Exception e) {
            throw new AssertionError(fieldAccessExcMsg("set the value of", parameter.userName()), e);
        }
    }

    private Object fieldValue(Field field, StageParameter parameter) {
        field.setAccessible(true);
        try {
            return field.get(this);
        }
        catch (Exception e) {
            throw new AssertionError(fieldAccessExcMsg("get the value of", parameter.userName()), e);
        }
    }

    private String fieldAccessExcMsg(String action, String parameterName) {
        return String.format("It was not possible to %s '%s' parameter of '%s' stage", action, parameterName,
                             stageName);
    }

    private void checkObjectIsNotNull(Object object, String objectName) {
        if (object == null) {
            throw new IllegalArgumentException(String.format("Tried to create an Stage object from a null %s.",
                                                             objectName));
        }
    }

    /**
     * Null streams are skipped, and the second stream is closed even if the first fails. Only the
     * first IOException is thrown. Both fields are nulled in every case, so a repeat call closes
     * nothing.
     */
    protected void closeStreams() throws IOException {
        try {
            final List<IOException> exceptions = new LinkedList<>();

            Stream.of(outputStream, inputStream).
                    filter(Objects::nonNull).
                    forEach(closeable -> {
                        try {
                            closeable.close();
                        }
                        catch (IOException ioe) {
                            exceptions.add(ioe);
                        }
                    });

            if (!exceptions.isEmpty()) {
                throw exceptions.get(0);
            }
        }
        finally {
            outputStream = null;
            inputStream = null;
        }
    }

    private void invokeGeneralValidation(Pipeline pipeline) {
        Method gvStaticMethod = null;

        try {
            // getMethod finds only public methods, static ones included; an enum without one skips
            // general validation.
            gvStaticMethod = parameterEnumClass.getMethod("generalValidation", Pipeline.class);
        }
        catch (NoSuchMethodException ignored) {
        }

        if (gvStaticMethod != null) {
            try {
                // Static method, so there is no target instance.
                gvStaticMethod.invoke(null, pipeline);
            }
            catch (InvocationTargetException ite) {
                // Runtime exceptions such as IllegalArgumentException pass through unwrapped so
                // parameterize() can wrap them; checked ones become an AssertionError.
                if (ite.getCause() instanceof RuntimeException) {
                    throw (RuntimeException) ite.getCause();
                }

                throwGeneralValidationError(ite.getCause());
            }
            catch (Exception e) {
                throwGeneralValidationError(e);
            }
        }
    }

    private void throwGeneralValidationError(Throwable t) {
        throw new AssertionError(String.format("Couldn't invoke the static general " + "validation method for stage " +
                                               "'%s'.", stageName), t);
    }

    private void throwParameterizationException(IllegalArgumentException iae) {
        throw new IllegalArgumentException(String.format("It was not possible to parameterize the stage '%s'.",
                                                         stageName), iae);
    }

    /**
     * A null parameter means no constant matched the lookup.
     */
    private Object parameterValue(@Nullable StageParameter parameter, String parameterName) {
        if (parameter != null) {
            return fieldValue(parameterAssociatedField(parameter), parameter);
        }
        else {
            throw new AssertionError(fieldAccessExcMsg("find", parameterName));
        }
    }
}
