/*
 * Describes each kind of pipeline stage: the stage classes that belong to it, the class created by
 * default, the stage types, stage classes and target it cannot be combined with, and whether
 * several stages of the kind may appear. Stage names come from each class's static name() method
 * and are matched case-insensitively. Names supplied through ExternalStageLoader are merged in
 * lazily on first lookup and take precedence over built-in names. A matched class is created
 * reflectively through its constructor taking the Pipeline, and an IllegalArgumentException from
 * that constructor is passed on with the stage name.
 */
package com.sellalix.deseo.stage;

import com.sellalix.deseo.internal.stages.buffer.Buffer;
import com.sellalix.deseo.internal.stages.buffer.ElasticBuffer;
import com.sellalix.deseo.internal.stages.compression.GZip;
import com.sellalix.deseo.internal.stages.encapsulation.NoEncapsulation;
import com.sellalix.deseo.internal.stages.encapsulation.Ntf;
import com.sellalix.deseo.internal.stages.encapsulation.Relp;
import com.sellalix.deseo.internal.stages.encryption.Tls;
import com.sellalix.deseo.internal.stages.filter.Regexp;
import com.sellalix.deseo.internal.stages.format.Bsd;
import com.sellalix.deseo.internal.stages.format.NoFormat;
import com.sellalix.deseo.internal.stages.format.NoFormatReplace;
import com.sellalix.deseo.internal.stages.format.Std;
import com.sellalix.deseo.internal.stages.local_target.File;
import com.sellalix.deseo.internal.stages.local_target.FileNcab;
import com.sellalix.deseo.internal.stages.local_target.FileNcb;
import com.sellalix.deseo.internal.stages.proxy.HttpProxy;
import com.sellalix.deseo.internal.stages.remote_target_stream.Tcp;
import com.sellalix.deseo.internal.stages.remote_target_stream.TcpNcab;
import com.sellalix.deseo.internal.stages.remote_target_stream.TcpNcb;
import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.pipeline.Target;
import com.sellalix.deseo.stage.external.ExternalStageLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public enum StageType {

    /**
     * Lists no stage classes, so only an external provider can add a recognized name for this
     * type, and defaultStageIfMandatoryOrNull returns null for it.
     */
    REMOTE_TARGET_DATAGRAM (Collections.emptyList(), null, null, null,
            Target.LOCAL, false),

    /**
     * Declared after REMOTE_TARGET_DATAGRAM because an enum constant's arguments cannot refer to a
     * constant declared later, so every incompatibility set names only earlier constants. Tcp is
     * the class defaultStageIfMandatoryOrNull creates for this type.
     */
    REMOTE_TARGET_STREAM (List.of(Tcp.class, TcpNcb.class, TcpNcab.class),
            Tcp.class, Set.of(REMOTE_TARGET_DATAGRAM), null, Target.LOCAL,
            false),

    // RELP encapsulation cannot be used with a local target.
    LOCAL_TARGET (List.of(File.class, FileNcb.class, FileNcab.class),
            File.class, Set.of(REMOTE_TARGET_DATAGRAM, REMOTE_TARGET_STREAM),
            Set.of(Relp.class), Target.REMOTE,  false),

    /**
     * With no default class, defaultStageIfMandatoryOrNull returns null for this type and for
     * every other constant passing null here.
     */
    PROXY (List.of(HttpProxy.class), null,
            Set.of(LOCAL_TARGET), null, Target.LOCAL,
            false),

    // Only one encryption stage is allowed at a time.
    ENCRYPTION (List.of(Tls.class), null,
            Set.of(LOCAL_TARGET), null, Target.LOCAL,
            false),

    // Only one compression stage is allowed at a time.
    COMPRESSION (List.of(GZip.class), null, null, null,
            null, false),

    /**
     * Buffer, the default, must also appear in the list, as the constructor's assertion checks.
     */
    BUFFER (List.of(Buffer.class, ElasticBuffer.class), Buffer.class, null, null,
            null, false),

    ENCAPSULATION (List.of(Ntf.class, Relp.class, NoEncapsulation.class), Ntf.class, null, null,
            null, false),

    FORMAT (List.of(Bsd.class, Std.class, NoFormat.class, NoFormatReplace.class), Bsd.class, null, null,
            null, false),

    // Several filters may be used in combination; keeping them in the right order is up to the user.
    FILTER (List.of(Regexp.class), null, null, null,
            null, true);

    /**
     * Keyed by the lowercase result of each class's name() method. Collectors.toMap throws
     * IllegalStateException when two classes give the same lowercase name, and that makes
     * initialization of the enum fail.
     */
    private final Map<String, Class<? extends Stage>> stagesByRecognizedNames;
    /**
     * Stays null until initializeExternalStages runs, which is why it is not final; every public
     * lookup triggers that call first.
     */
    private Map<String, Class<? extends Stage>> externalStagesByRecognizedNames;
    private final Class<? extends Stage> defaultStageIfMandatory;
    private final Set<StageType> incompatibleStageTypes;
    private final Set<Class<? extends Stage>> incompatibleStages;
    /**
     * The one target this type cannot be used with; null means no target is excluded.
     */
    private final Target incompatibleTarget;
    /**
     * When false, recognizedStagesOrNull throws as soon as a second name matches.
     */
    private final boolean severalAllowed;

    StageType (List<Class<? extends Stage>> stages,
               @Nullable Class<? extends Stage> defaultStageIfMandatory,
               @Nullable Set<StageType> incompatibleStageTypes,
               @Nullable Set<Class<? extends Stage>> incompatibleStages,
               @Nullable Target incompatibleTarget,
               boolean severalAllowed) {
        stagesByRecognizedNames = lowerCaseNames(stages);
        this.defaultStageIfMandatory = defaultStageIfMandatory;
        this.incompatibleStageTypes = incompatibleStageTypes != null ? incompatibleStageTypes : new HashSet<>();
        this.incompatibleStages = incompatibleStages != null ? incompatibleStages : new HashSet<>();
        this.incompatibleTarget = incompatibleTarget;
        this.severalAllowed = severalAllowed;
        assert defaultStageIfMandatory == null || stagesByRecognizedNames.containsValue(defaultStageIfMandatory);
    }

    /**
     * Loads the external stages before checking, so a name registered by a provider is recognized
     * too. "Tcp" and "TCP" both match the key stored as "tcp" if Tcp.name() returns that.
     */
    public boolean isRecognizedStageName(String stageName) {
        initializeExternalStages();
        String lowerCaseName = stageName.toLowerCase();
        return stagesByRecognizedNames.containsKey(lowerCaseName)
                || externalStagesByRecognizedNames.containsKey(lowerCaseName);
    }

    /**
     * Names that match nothing are skipped, so the result is an empty list, not null, when none
     * match. For FORMAT, two matching names such as the names of Bsd and Std throw
     * IllegalArgumentException, while FILTER accepts any number of matches and keeps them in input
     * order.
     */
    public List<Stage> recognizedStagesOrNull(Pipeline pl, List<String> stageNames) {
        initializeExternalStages();
        List<Stage> toReturn = new ArrayList<>();
        for (String stageName : stageNames) {
            Stage recognized = recognizedStageOrNull(pl, stageName.toLowerCase());
            if (recognized != null) {
                if (!toReturn.isEmpty() && !severalAllowed) {
                    throw new IllegalArgumentException(String.format(
                            "At least two stages ('%s', '%s') were found for stage type '%s'. " +
                                    "Only one stage per stage type is permitted.",
                            toReturn.get(0).getClass().getSimpleName(), recognized.getClass().getSimpleName(), this));
                }
                toReturn.add(recognized);
            }
        }
        return toReturn;
    }

    /**
     * Covers only built-in classes, not external ones. For a stage class whose generic superclass
     * has an enum type argument, it collects the enum constants that implement StageParameter. A
     * class whose superclass is not parameterized gets no entry, and one whose type arguments hold
     * no such enum gets an empty list.
     */
    public Map<Class<? extends Stage>, List<StageParameter>> parametersByRecognizedStageClass() {
        Map<Class<? extends Stage>, List<StageParameter>> toReturn = new HashMap<>();
        for (Class<? extends Stage> stageClass : stagesByRecognizedNames.values()) {
            Type superclass = stageClass.getGenericSuperclass();
            if (superclass instanceof ParameterizedType pt) {
                List<StageParameter> parameters = Arrays.stream(pt.getActualTypeArguments())
                        .filter(type -> type instanceof Class)
                        .filter(type -> ((Class) type).isEnum())
                        .flatMap(type -> Arrays.stream(((Class) type).getEnumConstants()))
                        .filter(object -> object instanceof StageParameter)
                        .map(object -> (StageParameter) object)
                        .collect(Collectors.toList());
                toReturn.put(stageClass, parameters);
            }
        }
        return toReturn;
    }

    /**
     * The map is searched for the default class so that the stage is built with the name it is
     * recognized under. For BUFFER that is the lowercase result of Buffer.name().
     */
    public Stage defaultStageIfMandatoryOrNull(Pipeline pipeline) {
        if (defaultStageIfMandatory == null) return null;
        Optional<Map.Entry<String, Class<? extends Stage>>> optDefStage = stagesByRecognizedNames.entrySet().stream()
                .filter(e -> e.getValue().equals(defaultStageIfMandatory)).findFirst();
        assert optDefStage.isPresent();
        Map.Entry<String, Class<? extends Stage>> defStage = optDefStage.get();
        return instantiateStage(defStage.getValue(), pipeline, defStage.getKey());
    }

    /**
     * Returns the set given to the constructor, or the empty set made there when null was given.
     */
    public Set<StageType> incompatibleStageTypes() {
        return incompatibleStageTypes;
    }

    public Set<Class<? extends Stage>> incompatibleStages() {
        return incompatibleStages;
    }

    /**
     * LOCAL_TARGET gives false for Target.REMOTE and true for Target.LOCAL. A type with a null
     * incompatible target gives true for any non-null target.
     */
    public boolean isCompatibleWith(Target target) {
        return target != incompatibleTarget;
    }

    /**
     * Any failure to find or call a public name() method is reported as an AssertionError, which
     * treats it as a programming error rather than bad input.
     */
    public static String stageName(Class<? extends Stage> stageClass)  {
        try {
            Method nameMethod = stageClass.getMethod("name");
            // name() is static, so it is invoked without an instance
            Object instance = null;
            return (String)nameMethod.invoke(instance);
        } catch (Exception e) {
            String className = stageClass.getSimpleName();
            throw newAssertionError("Couldn't get the name of a stage class. " +
                    "Does the Java class declare an String name() static method?", className, className,
                    e);
        }
    }

    /**
     * The external map is checked first, so an external stage whose lowercase name equals a
     * built-in one replaces the built-in stage.
     */
    private Stage recognizedStageOrNull(Pipeline pipeline, String stageName) {
        assert stagesByRecognizedNames != null;
        assert externalStagesByRecognizedNames != null;
        Class<? extends Stage> representingClass = externalStagesByRecognizedNames.get(stageName);
        if (representingClass == null) {
            representingClass = stagesByRecognizedNames.get(stageName);
        }
        if (representingClass != null) {
            return instantiateStage(representingClass, pipeline, stageName);
        }
        return null;
    }

    private Stage instantiateStage(Class<? extends Stage> representingClass, Pipeline pipeline, String stageName) {
        Constructor<? extends Stage> stageCtor = stageConstructor(stageName, representingClass);
        return newInstance(stageCtor, pipeline, stageName);
    }

    /**
     * The constructor need not be public to be found, but setAccessible is never called, so
     * newInstance fails with an AssertionError unless the constructor is accessible from this
     * class.
     */
    private Constructor<? extends Stage> stageConstructor(String stageName, Class<? extends Stage> representingClass) {
        try {
            return representingClass.getDeclaredConstructor(Pipeline.class);
        } catch (Exception e) {
            throw newAssertionError("Couldn't get the constructor of a stage type. " +
                            "Does the Java class representing the stage declare a constructor " +
                            "receiving a pipeline as its only parameter?",
                    stageName, representingClass.getSimpleName(), e);
        }
    }

    /**
     * Only an IllegalArgumentException thrown by the stage's own constructor becomes a user-facing
     * error naming the stage. Any other exception, including reflective access failures, becomes
     * an AssertionError.
     */
    private Stage newInstance
            (Constructor<? extends Stage> representingClassConstructor, Pipeline pipeline, String stageName) {
        try {
            return representingClassConstructor.newInstance(pipeline);
        } catch (InvocationTargetException ite) {
            Throwable cause = ite.getCause();
            if (cause instanceof IllegalArgumentException) {
                throw new IllegalArgumentException(String.format(
                        "It was not possible to create the stage '%s'.", stageName), cause);
            }
            throw newAssertionError("Couldn't construct a stage type.", stageName, representingClassConstructor.getDeclaringClass().getSimpleName(), cause);
        } catch (Exception e) {
            throw newAssertionError("Couldn't construct a stage type.", stageName, representingClassConstructor.getDeclaringClass().getSimpleName(), e);
        }
    }

    private static AssertionError newAssertionError(String context, String stageName, String representingClass, @Nullable Throwable cause) {
        return new AssertionError(String.format("%s Stage: %s Representing Class: %s", context, stageName, representingClass), cause);
    }

    /**
     * Called from the constructor, so a class that lacks a static name() method makes the enum
     * fail to initialize.
     */
    private Map<String,Class<? extends Stage>> lowerCaseNames(List<Class<? extends Stage>> stages) {
        UnaryOperator<Class<? extends Stage>> identityFunction = s -> s;
        return stages.stream()
                .collect(Collectors.toMap(s -> stageName(s).toLowerCase(), identityFunction));
    }

    // External stages are loaded lazily, on first use
    private void initializeExternalStages() {
        // Runs once per constant. Each run scans every provider, so a faulty provider fails the
        // first lookup on any stage type.
        if (externalStagesByRecognizedNames == null) {
            externalStagesByRecognizedNames = ExternalStageLoader.load(this);
        }
    }

}
