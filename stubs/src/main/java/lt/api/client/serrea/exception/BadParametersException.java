/*
 * STAND-IN for the query API client's parameter error (lt.api.client.serrea): a query sent
 * without a uri or without a query text.
 */
package lt.api.client.serrea.exception;

public class BadParametersException extends Exception {

    public BadParametersException(String msg) {
        super(msg);
    }
}
