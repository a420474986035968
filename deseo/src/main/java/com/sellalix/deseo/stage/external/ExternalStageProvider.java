/*
 * A ServiceLoader service that contributes one named stage class to one StageType.
 */
package com.sellalix.deseo.stage.external;

import com.sellalix.deseo.stage.Stage;
import com.sellalix.deseo.stage.StageType;

import javax.annotation.Nonnull;

public interface ExternalStageProvider {

    @Nonnull
    StageType stageType();

    @Nonnull
    String name();

    @Nonnull
    Class<? extends Stage> representingClass();

}
