/*
 * STAND-IN part: the query API of the cloud stand-in (see CloudStandIn), answering over the lines
 * the Collector stored.
 *
 * Contract (also given to the query client stand-in, lt.api.client.serrea):
 *   POST <any path>, header x-logtrust-domain-apikey: <apiKey> (else 401),
 *   body {"query": "from <table> where <field>=\"<value>\"", "from": <epoch s>, "to": <epoch s>}
 *   ("from" defaults to 0, "to" to now; an event received at t ms matches from*1000 <= t < (to+1)*1000).
 *   Reply 200 {"status":0,"object":[{"eventdate":<ms>,"message":"<line>","<field>":"<value>",...}]},
 *   400/401 {"status":<http status>,"error":"<why>"}; Content-Type application/json.
 *   A line is in <table> when the syslog tag "<table>:" appears in it as a word; its fields are the
 *   key=value / key="value" pairs after that tag, e.g.
 *   "<134>Dec 17 04:00:00 host syslog.relay.monitor: id=5f3c relayId=relay-1 test-send 1".
 */
package com.sellalix.stubs.cloud;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class QueryHandler implements HttpHandler {

    private static final Pattern QUERY = Pattern.compile("\\s*from\\s+(\\S+)\\s+where\\s+(\\w+)\\s*=\\s*\"([^\"]*)\"\\s*");
    private static final Pattern FIELD = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|(\\S*))");

    private final ObjectMapper mapper = new ObjectMapper();
    private final String apiKey;
    private final Collector collector;

    QueryHandler(String apiKey, Collector collector) {
        this.apiKey = apiKey;
        this.collector = collector;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        ObjectNode reply = mapper.createObjectNode();
        int status = 200;
        try {
            JsonNode body = mapper.readTree(ex.getRequestBody().readAllBytes());
            Matcher q = body == null ? null : QUERY.matcher(body.path("query").asText());
            if (!apiKey.equals(ex.getRequestHeaders().getFirst("x-logtrust-domain-apikey"))) {
                status = 401;
                reply.put("status", status).put("error", "missing or wrong api key");
            } else if (q == null || !q.matches()) {
                status = 400;
                reply.put("status", status).put("error", "expected: from <table> where <field>=\"<value>\"");
            } else {
                long from = body.path("from").asLong(0) * 1000;
                long to = (body.path("to").asLong(System.currentTimeMillis() / 1000) + 1) * 1000;
                reply.put("status", 0).set("object", rows(q.group(1), q.group(2), q.group(3), from, to));
            }
        } catch (IOException e) {
            status = 400;
            reply.put("status", status).put("error", "bad request: " + e.getMessage());
        }
        byte[] out = mapper.writeValueAsBytes(reply);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private ArrayNode rows(String table, String field, String value, long from, long to) {
        Pattern tag = Pattern.compile("(?:^|\\s)" + Pattern.quote(table) + ":(?:\\s|$)");
        ArrayNode rows = mapper.createArrayNode();
        for (Collector.Event e : collector.events()) {
            Matcher t = tag.matcher(e.line());
            if (e.millis() < from || e.millis() >= to || !t.find()) {
                continue;
            }
            ObjectNode row = mapper.createObjectNode().put("eventdate", e.millis()).put("message", e.line());
            Matcher f = FIELD.matcher(e.line().substring(t.end()));
            while (f.find()) {
                row.put(f.group(1), f.group(2) != null ? f.group(2) : f.group(3));
            }
            if (value.equals(row.path(field).asText(null))) {
                rows.add(row);
            }
        }
        return rows;
    }
}
