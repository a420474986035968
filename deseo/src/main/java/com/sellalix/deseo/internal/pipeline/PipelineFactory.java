/*
 * Builds a syslog pipeline from stage names and parameter values, for either a file target or a
 * host and port target. Each create call first picks a plain or elastic base pipeline from the
 * stage names. It then validates the names, fills the pipeline one StageType at a time,
 * parameterizes the stages and checks that every parameter was used. The result is wrapped by
 * PipelineDecoratorFactory. A failure while filling closes the half-built pipeline before the
 * error propagates, so a caller never receives a partly populated pipeline.
 */
package com.sellalix.deseo.internal.pipeline;

import com.sellalix.deseo.internal.observer.InternalDataNotifier;
import com.sellalix.deseo.internal.pipeline.decorator.PipelineDecoratorFactory;
import com.sellalix.deseo.internal.pipeline.reinitializer.PipelineReinitializer;
import com.sellalix.deseo.internal.pipeline.threadfactory.ConsumerThreadFactory;
import com.sellalix.deseo.pipeline.ElasticPipeline;
import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.pipeline.Target;
import com.sellalix.deseo.stage.BufferStage;
import com.sellalix.deseo.stage.ElasticBufferStage;
import com.sellalix.deseo.stage.LiquidStage;
import com.sellalix.deseo.stage.SolidStage;
import com.sellalix.deseo.stage.Stage;
import com.sellalix.deseo.stage.StageType;
import com.sellalix.deseo.syslog.SyslogConfig;
import com.sellalix.deseo.syslog.SyslogUri;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class PipelineFactory {

    private PipelineFactory() { }

    /**
     * Decoration comes last, so it always receives a pipeline that is already validated and
     * populated. The reinitializer and consumer thread factory reach the base pipeline only when
     * it is elastic.
     */
    public static Pipeline create(List<String> stageNames, Map<String, String> parameterValuesByName, File targetFile, int ordinal, PipelineReinitializer pipelineReinitializer, InternalDataNotifier notifier, ConsumerThreadFactory consumerThreadFactory, SyslogConfig config) {
        Pipeline basePipeline = createPipeline(stageNames, targetFile, ordinal, pipelineReinitializer, notifier, consumerThreadFactory, config);
        validateAndPopulatePipeline(basePipeline, stageNames, parameterValuesByName);
        return PipelineDecoratorFactory.create(basePipeline, pipelineReinitializer, notifier, config);
    }

    public static Pipeline create(List<String> stageNames, Map<String, String> parameterValuesByName, String targetHost, int targetPort, int ordinal, PipelineReinitializer pipelineReinitializer, InternalDataNotifier notifier, ConsumerThreadFactory consumerThreadFactory, SyslogConfig config) {
        Pipeline basePipeline = createPipeline(stageNames, targetHost, targetPort, ordinal, pipelineReinitializer, notifier, consumerThreadFactory, config);
        validateAndPopulatePipeline(basePipeline, stageNames, parameterValuesByName);
        return PipelineDecoratorFactory.create(basePipeline, pipelineReinitializer, notifier, config);
    }

    public static Pipeline createInvalid() {
        return new InvalidPipeline();
    }

    /**
     * The steps run in a fixed order: names are checked before any stage is built, parameters are
     * applied only once all stages exist, and the recognition check comes last because it asks
     * each stage whether it used a parameter. AssertionError is caught with Exception so that
     * failing asserts in these steps also release the pipeline. The same throwable is then
     * rethrown unchanged.
     */
    private static void validateAndPopulatePipeline(Pipeline pipeline, List<String> stageNames, Map<String, String> parameterValuesByName) {
        try {
            validateStageNames(stageNames);
            populatePipeline(pipeline, stageNames);
            parameterizePipeline(pipeline, parameterValuesByName);
            validateParameterRecognition(pipeline, parameterValuesByName);
        } catch (Exception | AssertionError e) {
            closePipeline(pipeline);
            throw e;
        }
        assert pipeline.isNotEmpty();
    }

    /**
     * Visits StageType values in their declaration order. A type with no recognized names gets its
     * default stage when one exists and fits. Otherwise each recognized stage is added with full
     * target and pipeline checks, so an incompatible requested stage throws, while an incompatible
     * default is skipped.
     */
    private static void populatePipeline(Pipeline pipeline, List<String> stageNames) {
        for (StageType stageType : StageType.values()) {
            List<Stage> recognizedStages = stageType.recognizedStagesOrNull(pipeline, stageNames);
            if (recognizedStages.isEmpty()) {
                // Mandatory, but not found. Add the default stage.
                addDefaultStageToPipelineIfCompatible(stageType, pipeline);
            } else {
                // Add all stages at the pipeline head, so that:
                //   * Stages are finally added in their declaration order.
                //   * Mandatory stages are added before default stages.
                ListIterator<Stage> it = recognizedStages.listIterator(recognizedStages.size());
                // Walking backwards means that for names ["a", "b"] of the same type, "b" is added
                // first and "a" second, which is what the comment above relies on for the final
                // declaration order.
                while (it.hasPrevious()) {
                    addStageToPipeline(it.previous(), pipeline, true);
                }
            }
        }
        // Called once, after every stage type has added its stages, so the final ordering is
        // settled only once.
        pipeline.flip();
    }

    private static void parameterizePipeline(Pipeline pipeline, Map<String, String> parameterValuesByName) {
        assert pipeline.isNotEmpty();
        // Walks from the last index down to index 0, and every stage receives the whole map, not
        // only its own entries.
        for (int i = pipeline.size(); i > 0; i--) {
            pipeline.get(i - 1).parameterize(parameterValuesByName);
        }
    }

    /**
     * checkCompatibility is false only for default stages, whose compatibility
     * addDefaultStageToPipelineIfCompatible has already verified. Both checks share one
     * StringBuilder; each check clears it first, so an exception message holds only that check's
     * findings.
     */
    private static void addStageToPipeline(Stage stage, Pipeline pipeline, boolean checkCompatibility) {
        // Assert compatibility before adding the stage
        if (checkCompatibility) {
            StringBuilder incompatibility = new StringBuilder();
            if (!isCompatibleWithTarget(stage, pipeline.target(), incompatibility))
                throw new IllegalArgumentException(incompatibility.toString());

            if (!isCompatibleWithPipeline(stage, pipeline, incompatibility))
                throw new IllegalArgumentException(incompatibility.toString());
        }

        if (stage instanceof SolidStage) {
            pipeline.addSolidStage((SolidStage) stage);

        } else if (stage instanceof LiquidStage) { // covers BufferStage
            // A BUFFER stage must implement BufferStage, and in an elastic pipeline it must also
            // implement ElasticBufferStage, because ValidElasticPipeline.bufferStage raises an
            // AssertionError otherwise.
            if (stage.stageType() == StageType.BUFFER) {
                if (!(stage instanceof BufferStage))
                    throw new IllegalArgumentException("Tried to populate a pipeline with a BUFFER stage that does not implement the BufferStage interface");

                if (pipeline instanceof ElasticPipeline && !(stage instanceof ElasticBufferStage))
                    throw new IllegalArgumentException("Tried to populate an elastic pipeline with a BUFFER stage that does not implement the ElasticBufferStage interface");
            }

            pipeline.addLiquidStage((LiquidStage) stage);

        } else {
            throw new IllegalArgumentException("Tried to populate a pipeline with a stage which is not solid nor liquid");
        }

    }

    /**
     * Add the default stage of the specified stage type, if the default stage exists and is compatible with all the stages already added in the pipeline.
     */
    private static void addDefaultStageToPipelineIfCompatible(StageType stageType, Pipeline pipeline) {
        // A default stage that fails the target check or the pipeline check is skipped silently,
        // unlike recognized stages. The throwaway StringBuilder discards the incompatibility text.
        if (stageType.isCompatibleWith(pipeline.target())) {
            Stage defStage = stageType.defaultStageIfMandatoryOrNull(pipeline);
            if (defStage != null && isCompatibleWithPipeline(defStage, pipeline, new StringBuilder()))
                addStageToPipeline(defStage, pipeline, false);
        }
    }

    /**
     * Collects every conflict instead of stopping at the first, in three passes over the stages
     * already added. The passes check whether the new stage's type bans an existing stage's type,
     * whether an existing stage's type bans the new stage's class, and whether the new stage's
     * type bans an existing stage's class. It returns true only when no pass appended text, so an
     * empty pipeline accepts any stage.
     */
    private static boolean isCompatibleWithPipeline(Stage stage, Pipeline pipeline, StringBuilder incompatibility) {
        incompatibility.delete(0, incompatibility.length());

        // Assert compatibility between stage types which are incompatible with each other
        Set<StageType> incompatibleClasses = stage.stageType().incompatibleStageTypes();
        pipeline.stream().forEach(stageAlreadyInList -> {
            if (incompatibleClasses.contains(stageAlreadyInList.stageType()))
                incompatibility.append(String.format("'%s' and '%s' are incompatible pipeline stage types.", stageAlreadyInList.stageType(), stage.stageType()));
        });
        pipeline.stream().forEach(stageAlreadyInList -> {
            Set<Class<? extends Stage>> incompatibleStages = stageAlreadyInList.stageType().incompatibleStages(); // one-directional only, either side can make it fail
            if (incompatibleStages.contains(stage.getClass()))
                incompatibility.append(String.format("`%s` stage is not compatible with `%s` stage type.", StageType.stageName(stage.getClass()), stageAlreadyInList.stageType()));
        });

        // Assert compatibility between stage types and stages which are incompatible with them
        Set<Class<? extends Stage>> incompatibleStages = stage.stageType().incompatibleStages();
        pipeline.stream().forEach(stageAlreadyInList -> {
            if (incompatibleStages.contains(stageAlreadyInList.getClass()))
                incompatibility.append(String.format("`%s` stage is not compatible with `%s` stage type.", StageType.stageName(stageAlreadyInList.getClass()), stage.stageType()));
        });

        return incompatibility.length() == 0;
    }

    private static boolean isCompatibleWithTarget(Stage stage, Target target, StringBuilder incompatibility) {
        incompatibility.delete(0, incompatibility.length());
        // Decided by the stage type alone, not by the stage instance. In the message, any target
        // other than REMOTE is worded as local.
        if (!stage.stageType().isCompatibleWith(target))
            incompatibility.append(String.format("The stage '%s' is not compatible with a %s target.", stage.getClass().getSimpleName(), (target == Target.REMOTE ? "remote" : "local")));
        return incompatibility.length() == 0;
    }

    private static void validateStageNames(List<String> stageNames) {
        // An empty list passes. A name is valid when at least one StageType recognizes it; the
        // inner loop stops at the first match, and the first unknown name aborts with an
        // IllegalArgumentException.
        for (String stageName : stageNames) {
            boolean recognized = false;
            for (StageType stageType : StageType.values()) {
                recognized = stageType.isRecognizedStageName(stageName);
                if (recognized)
                    break;
            }
            if (!recognized) {
                throw new IllegalArgumentException(String.format("'%s' does not correspond to any of the known pipeline stages.", stageName));
            }
        }
    }

    // Validates that each parameter has been used by some stage, otherwise someone is probably misusing the API
    private static void validateParameterRecognition(Pipeline pipeline, Map<String, String> parameterValuesByName) {
        // For example, with parameters {"x": "1"} and no stage answering true to
        // hasBeenParameterizedWith("x"), this throws naming 'x', and validateAndPopulatePipeline
        // then closes the pipeline. An empty map passes.
        parameterValuesByName
                .keySet()
                .forEach(parameterName -> {
                    if (pipeline.stream().noneMatch(stage -> stage.hasBeenParameterizedWith(parameterName)))
                        throw new IllegalArgumentException(String.format("The parameter '%s' was not applied to any of the created stages.", parameterName));
                });
    }

    /**
     * The IOException from close is swallowed so that the exception that triggered the cleanup is
     * the one rethrown.
     */
    private static void closePipeline(Pipeline pipeline) {
        try {
            pipeline.close();
        } catch (IOException ioe) {
        }
    }

    private static Pipeline createPipeline(List<String> stageNames, File targetFile, int ordinal, PipelineReinitializer pipelineReinitializer, InternalDataNotifier notifier, ConsumerThreadFactory consumerThreadFactory, SyslogConfig config) {
        // The elastic variant is chosen from the stage names alone, before any stage exists.
        // addStageToPipeline then requires its BUFFER stage to implement ElasticBufferStage.
        if (SyslogUri.containsElasticBufferStage(stageNames)) {
            return new ValidElasticPipeline(targetFile, ordinal, pipelineReinitializer, notifier, consumerThreadFactory, config);
        } else {
            return new ValidPipeline(targetFile, ordinal, notifier, config);
        }
    }

    /**
     * The same choice for a host and port target; the plain ValidPipeline receives neither the
     * reinitializer nor the consumer thread factory.
     */
    private static Pipeline createPipeline(List<String> stageNames, String targetHost, int targetPort, int ordinal, PipelineReinitializer pipelineReinitializer, InternalDataNotifier notifier, ConsumerThreadFactory consumerThreadFactory, SyslogConfig config) {
        if (SyslogUri.containsElasticBufferStage(stageNames)) {
            return new ValidElasticPipeline(targetHost, targetPort, ordinal, pipelineReinitializer, notifier, consumerThreadFactory, config);
        } else {
            return new ValidPipeline(targetHost, targetPort, ordinal, notifier, config);
        }
    }
}
