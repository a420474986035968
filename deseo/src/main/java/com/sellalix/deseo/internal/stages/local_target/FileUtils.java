/*
 * Builds the error message used when a stage cannot open its output file, naming the file by
 * absolute path.
 */
package com.sellalix.deseo.internal.stages.local_target;

public final class FileUtils {

    static String stageCreationErrorMsg(String stageName, java.io.File file) {
        return String.format(
            "Could not create a %s stage from the output file %s.",
            stageName,
            file.getAbsolutePath()
        );
    }

    private FileUtils() {}
}
