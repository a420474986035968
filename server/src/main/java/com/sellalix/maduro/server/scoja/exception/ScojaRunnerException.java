/*
 * Unchecked exception carrying a message, a wrapped cause, or both; the Scoja worker throws it
 * when startup fails.
 */
package com.sellalix.maduro.server.scoja.exception;

public class ScojaRunnerException extends RuntimeException {

    public ScojaRunnerException(String msg) {
        super(msg);
    }

    public ScojaRunnerException(Exception e, String msg) {
        super(msg, e);
    }

    public ScojaRunnerException(Exception e) {
        super(e);
    }
}
