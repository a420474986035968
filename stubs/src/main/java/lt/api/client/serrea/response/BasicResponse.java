/*
 * STAND-IN for the query API client's plain reply (lt.api.client.serrea): the HTTP status and
 * body of a reply that carried no query result.
 */
package lt.api.client.serrea.response;

public class BasicResponse {

    private final int status;
    private final String body;

    public BasicResponse(int status, String body) {
        this.status = status;
        this.body = body;
    }

    public boolean isOk() {
        return false;
    }

    @Override
    public String toString() {
        return "status=" + status + " body=" + body;
    }
}
