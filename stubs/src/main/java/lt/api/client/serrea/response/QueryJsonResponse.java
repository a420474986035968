/*
 * STAND-IN for the query API client's JSON result (lt.api.client.serrea): the reply
 * {"status":0,"object":[...]} of the query endpoint, its rows in getData().getObject().
 */
package lt.api.client.serrea.response;

import java.util.List;
import java.util.Map;

public class QueryJsonResponse extends BasicResponse {

    private final Data data;

    public QueryJsonResponse(int status, String body, Data data) {
        super(status, body);
        this.data = data;
    }

    @Override
    public boolean isOk() {
        return data.getStatus() == 0;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private int status;
        private List<Map<String, Object>> object;

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public List<Map<String, Object>> getObject() {
            return object;
        }

        public void setObject(List<Map<String, Object>> object) {
            this.object = object;
        }
    }
}
