package com.sellalix.maduro.server.util;

import com.sellalix.maduro.server.MaduroContext;

/**
 * Observer of status and configuration changes.
 */
public interface Observer {

    /**
     * Both updates default to no-ops, so implementers override only the change they care about.
     */
    default void updateStatus(MaduroContext context) {
        // Empty method
    }

    default void updateConfig(MaduroContext context) {
        // Empty method
    }
}
