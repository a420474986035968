/*
 * Reads a timeout parameter as a long of at least 1 and checks it against the "tcpsotimeout" value
 * of the pipeline's remote target stream stage.
 */
package com.sellalix.deseo.internal.utils;

import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.stage.Stage;
import com.sellalix.deseo.stage.StageParameter;
import com.sellalix.deseo.stage.StageType;

public class TimeoutValidator {
  private TimeoutValidator() {}

  public static Object validateValue(
      StageParameter parameter, String stageName, String value, Pipeline pipeline) {

    Long toReturn = parameter.validateLong(stageName, value, 1L, null);
    Stage target = pipeline.stageOfStageType(StageType.REMOTE_TARGET_STREAM);
    assert target != null;

    var soTimeout = (int) target.parameterValue("tcpsotimeout");
    // Accepted only when that socket timeout is non-zero and not above the value, e.g.
    // tcpsotimeout 5000 allows 5000 or 6000 but rejects 4000.
    if (soTimeout != 0 && soTimeout <= toReturn) {
      return toReturn;
    }

    throw new IllegalArgumentException(
        String.format(
            "`%s` stage requires parameter '%s' to be above '0', and lower or equal to '%s'.",
            stageName, "tcpsotimeout", parameter.userName()));
  }
}
