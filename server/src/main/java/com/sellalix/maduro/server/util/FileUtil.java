/*
 * Path helper that adds a trailing platform separator unless already present; null is returned
 * unchanged.
 */
package com.sellalix.maduro.server.util;

import java.io.File;

public class FileUtil {

    private FileUtil() {
    }

    public static String appendSeparator(String path) {
        return (path == null || path.endsWith(File.separator)) ? path : path + File.separator;
    }

}
