/*
 * Thin wrappers over the SLF4J MDC that set and clear the per-thread keys identifying one
 * operation. logOperation and cleanLoggingContext are used as a pair around the operation.
 */
package com.sellalix.maduro.server.logging;

import java.util.UUID;

import org.slf4j.MDC;

public class LoggingUtils {

    public static void addKeyValueToMDC(String key, String value) {
        MDC.put(key,value);
    }

    public static String getKeyFromMDC(String key) {
        return MDC.get(key);
    }

    public static void removeKeyFromMDC(String key) {
        MDC.remove(key);
    }

    public static void logOperation(String hwdId ,String opName) {
        // Keeps the last twelve characters of a random UUID, its final hex group: for example,
        // 123e4567-e89b-12d3-a456-426614174000 gives 426614174000.
        String cid = UUID.randomUUID().toString().substring(24);
        // A null operation name is stored as null instead of throwing on toLowerCase.
        String opNameLowerCase = (opName != null)? opName.toLowerCase() : null;

        addKeyValueToMDC(LogKeys.OPERATION_NAME, opNameLowerCase);
        addKeyValueToMDC(LogKeys.CORRELATION_ID, cid);
        addKeyValueToMDC(LogKeys.RELAY_ID, hwdId);
    }

    public static void cleanLoggingContext(){
        removeKeyFromMDC(LogKeys.CORRELATION_ID);
        removeKeyFromMDC(LogKeys.OPERATION_NAME);
        removeKeyFromMDC(LogKeys.RELAY_ID);
    }
}
