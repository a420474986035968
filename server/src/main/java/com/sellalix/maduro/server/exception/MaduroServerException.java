/*
 * Unchecked exception for server failures, built from a message, a wrapped cause, or both; the two
 * cause-and-message forms differ only in parameter order.
 */
package com.sellalix.maduro.server.exception;

public class MaduroServerException extends RuntimeException {
    public MaduroServerException(String msg) {
        super(msg);
    }

    public MaduroServerException(Exception e) {
        super(e);
    }

    public MaduroServerException(Exception e, String msg) {
        super(msg, e);
    }

    public MaduroServerException(String msg, Throwable t) {
        super(msg, t);
    }
}
