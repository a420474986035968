/*
 * Outcome of a query: rows found, no rows yet, or failure.
 */
package com.sellalix.maduro.server.util;

public enum SendQueryTaskResponse {
    OK,
    NO_RESULT,
    NOT_OK
}
