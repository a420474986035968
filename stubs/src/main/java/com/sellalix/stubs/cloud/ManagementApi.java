/*
 * STAND-IN part: the management API of the cloud stand-in (see CloudStandIn). Checks the HMAC
 * headers, keeps relays, rules and output configs in memory, answers errors as {"cid","code","msg"}
 * with ResponseCode codes and serves the config tar built by ConfigTar.
 */
package com.sellalix.stubs.cloud;

import com.sellalix.maduro.api.common.enums.Compression;
import com.sellalix.maduro.api.common.enums.RelayStatus;
import com.sellalix.maduro.api.common.enums.SourceFacility;
import com.sellalix.maduro.api.common.enums.SourceLevel;
import com.sellalix.maduro.api.common.response.ResponseCode;
import com.sellalix.maduro.api.common.vo.DeleteRuleVO;
import com.sellalix.maduro.api.common.vo.OutputConfigVO;
import com.sellalix.maduro.api.common.vo.RelayVO;
import com.sellalix.maduro.api.common.vo.RuleVO;
import com.sellalix.maduro.api.common.vo.old.StatusSyncRequest;
import com.sellalix.maduro.api.common.vo.old.Target;
import com.sellalix.madurocom.exception.ErrorResponse;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.validation.Validation;
import javax.validation.Validator;

class ManagementApi implements HttpHandler {

    static final int MB = OutputConfigVO.MEGABYTE;

    static final class Relay {
        final String name;
        final Instant created = Instant.now();
        Instant updated = created;
        RelayStatus status;
        String version;
        String address;
        boolean localSyslogForwarding;
        boolean allowsImpersonation;
        List<RuleVO> rules = new ArrayList<>();
        OutputConfigVO output = new OutputConfigVO(null, null, 1024.0 * MB, 1024.0 * MB, 30, 128 * 1024, true, Compression.NONE);
        int nextRuleId = 1;
        boolean newCert = true;

        Relay(String name, RelayStatus status) {
            this.name = name;
            this.status = status;
        }
    }

    static final class ApiError extends RuntimeException {
        final int http;
        final ResponseCode code;

        ApiError(int http, ResponseCode code, String msg) {
            super(msg);
            this.http = http;
            this.code = code;
        }
    }

    private final String apiKey;
    private final String apiSecret;
    private final Map<String, Relay> relays = new LinkedHashMap<>();
    private final List<String> calls = new ArrayList<>();
    private final ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final Validator validator = Validation.buildDefaultValidatorFactory().getValidator();
    private final ConfigTar configTar = new ConfigTar();

    ManagementApi(String apiKey, String apiSecret) {
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
    }

    synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    synchronized RelayStatus status(String name) {
        Relay r = relays.get(name);
        return r == null ? null : r.status;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        int status = 200;
        String type = "application/json";
        byte[] out;
        try {
            Object result;
            synchronized (this) {
                calls.add(method + " " + path);
                checkSignature(ex, body);
                result = route(method, path.substring(1).split("/"), params(ex.getRequestURI().getRawQuery()), body);
            }
            if (result instanceof byte[] tar) {
                type = "application/octet-stream";
                out = tar;
            } else {
                out = result == null ? new byte[0] : mapper.writeValueAsBytes(result);
            }
        } catch (ApiError e) {
            status = e.http;
            out = error(e.code, e.getMessage());
        } catch (JsonProcessingException | IllegalArgumentException e) {
            status = 400;
            out = error(ResponseCode.INPUT_PARSING_ERROR, "Invalid request: " + e.getMessage());
        } catch (Exception e) {
            status = 500;
            out = error(ResponseCode.INTERNAL_ERROR, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private byte[] error(ResponseCode code, String msg) throws JsonProcessingException {
        return mapper.writeValueAsBytes(ErrorResponse.builder().cid(UUID.randomUUID().toString()).code(code.getCode()).msg(msg).build());
    }

    /** sign = hex HMAC-SHA256 of the secret over key + body + timestamp. */
    private void checkSignature(HttpExchange ex, byte[] body) throws Exception {
        String key = ex.getRequestHeaders().getFirst("x-logtrust-domain-apikey");
        String ts = ex.getRequestHeaders().getFirst("x-logtrust-timestamp");
        String sign = ex.getRequestHeaders().getFirst("x-logtrust-sign");
        if (key == null || ts == null || sign == null) {
            throw new ApiError(401, ResponseCode.GENERIC, "Missing authentication headers");
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(apiSecret.getBytes(), "HmacSHA256"));
        byte[] expected = HexFormat.of().formatHex(mac.doFinal((key + new String(body) + ts).getBytes())).getBytes();
        if (!apiKey.equals(key) || !MessageDigest.isEqual(expected, sign.getBytes())) {
            throw new ApiError(401, ResponseCode.GENERIC, "Invalid signature");
        }
    }

    private Object route(String method, String[] p, Map<String, String> q, byte[] body) throws Exception {
        String call = method + " " + String.join("/", p);
        if (call.equals("GET relays")) {
            return relays.values().stream().map(this::vo).toList();
        }
        if (p[0].equals("relays") && p.length > 1) {
            return relays(method, p, q, body);
        }
        if (call.equals("PUT relay")) {
            Relay r = managed(q);
            if (!RelayStatus.isPendingChanges(r.status.getStatus())) {
                throw new ApiError(400, ResponseCode.ERROR_NO_PENDING_CONFIGURATION, "Relay " + r.name + " has no pending configuration");
            }
            r.version = q.get("version");
            byte[] tar = configTar.build(r.name, r.rules, r.output, r.newCert);
            r.newCert = false;
            return tar;
        }
        switch (call) {
            case "POST relay/setup" -> {
                String name = required(q, "hwdId");
                Relay r = relays.get(name);
                if (r != null && !Boolean.parseBoolean(q.get("overrideIfExists"))) {
                    throw new ApiError(409, ResponseCode.ERROR_EXISTING_RELAY, "Relay " + name + " already exists");
                }
                if (r == null) {
                    r = new Relay(name, RelayStatus.APPLYING_CONFIG);
                    relays.put(name, r);
                }
                r.address = q.get("relayAddress");
                r.version = q.get("version");
                r.allowsImpersonation = Boolean.parseBoolean(q.get("allowsImpersonation"));
                return changed(r, RelayStatus.APPLYING_CONFIG).status;
            }
            case "POST relay/check" -> {
                Relay r = relays.get(required(q, "hwdId"));
                return r == null ? RelayStatus.UNKNOWN : r.status;
            }
            case "POST relay/exist" -> {
                return relays.containsKey(required(q, "hwdId"));
            }
            case "POST relay/sync" -> {
                StatusSyncRequest req = mapper.readValue(body, StatusSyncRequest.class);
                return sync(managed(Map.of("hwdId", Objects.requireNonNullElse(req.relayId(), ""))), req).status;
            }
            case "POST relay/mirror" -> {
                Relay source = relays.get(q.get("hwdId"));
                Relay mirror = relays.get(q.get("mirror"));
                if (source == null || mirror == null || source == mirror) {
                    throw new ApiError(400, ResponseCode.ERROR_MIRRORING_RELAY, "Cannot mirror relay " + q.get("hwdId") + " into " + q.get("mirror"));
                }
                copyConfig(source, mirror);
                return null;
            }
            case "POST relay/correctTarget" -> {
                Relay r = managed(q);
                Target t = mapper.readValue(body, Target.class);
                OutputConfigVO o = r.output;
                OutputConfigVO corrected = new OutputConfigVO(null, null,
                        t.memoryBuffLimit() != null ? t.memoryBuffLimit().doubleValue() : o.memoryBufferSize(),
                        t.diskBuffLimit() != null ? t.diskBuffLimit().doubleValue() : o.diskBufferSize(),
                        t.timeout() != null ? t.timeout() : o.socketTimeout(),
                        t.sndBufferSize() != null ? t.sndBufferSize().intValue() : o.socketBufferSize(),
                        t.keepAlive() != null ? t.keepAlive() : o.socketKeepAlive(),
                        t.compression() != null ? t.compression() : o.compression());
                r.output = valid(corrected, ResponseCode.ERROR_CORRECT_TARGET);
                r.updated = Instant.now();
                return null;
            }
            case "GET relay/localSyslogForwarding" -> {
                return managed(q).localSyslogForwarding;
            }
            case "PUT relay/localSyslogForwarding" -> {
                managed(q).localSyslogForwarding = mapper.readValue(body, Boolean.class);
                return null;
            }
            default -> throw new ApiError(404, ResponseCode.GENERIC, "No endpoint " + method + " /" + String.join("/", p));
        }
    }

    private Object relays(String method, String[] p, Map<String, String> q, byte[] body) throws Exception {
        String sub = p.length > 2 ? p[2] : "";
        String call = method + " " + sub + (p.length > 3 ? "/id" : "");
        if (call.equals("PUT clone")) {
            Relay source = named(required(q, "source"));
            if (relays.containsKey(p[1])) {
                throw new ApiError(409, ResponseCode.ERROR_EXISTING_RELAY, "Relay " + p[1] + " already exists");
            }
            Relay clone = new Relay(p[1], RelayStatus.INACTIVE);
            relays.put(clone.name, clone);
            copyConfig(source, clone);
            clone.status = RelayStatus.INACTIVE;
            return null;
        }
        Relay r = named(p[1]);
        switch (call) {
            case "GET " -> {
                return vo(r);
            }
            case "DELETE " -> relays.remove(r.name);
            case "PUT activate" -> changed(r, RelayStatus.APPLYING_CONFIG);
            case "PUT deactivate" -> changed(r, RelayStatus.INACTIVE);
            case "PUT renewCert" -> {
                r.newCert = true;
                changed(r, RelayStatus.APPLYING_CONFIG_GEN_CERT);
            }
            case "PUT sync" -> sync(r, mapper.readValue(body, StatusSyncRequest.class));
            case "PUT localSyslogFwd" -> r.localSyslogForwarding = mapper.readValue(body, Boolean.class);
            case "GET output" -> {
                return r.output;
            }
            case "PUT output" -> {
                r.output = valid(mapper.readValue(body, OutputConfigVO.class), ResponseCode.INVALID_OUTPUT_CONFIG_PARAM);
                pending(r);
            }
            case "GET rules" -> {
                return rulesOut(r.rules);
            }
            case "POST rules" -> {
                List<RuleVO> added = mapper.convertValue(rulesIn(mapper.readTree(body)), new TypeReference<List<RuleVO>>() { });
                List<RuleVO> rules = Boolean.parseBoolean(q.get("override")) ? new ArrayList<>() : new ArrayList<>(r.rules);
                for (RuleVO rule : added) {
                    rules.add(stored(r, rules, valid(rule, ResponseCode.VALIDATION_ERROR), r.nextRuleId++, Instant.now()));
                }
                r.rules = rules;
                pending(r);
            }
            case "PUT rules", "PUT rules/id" -> {
                RuleVO rule = valid(mapper.convertValue(rulesIn(mapper.readTree(body)), RuleVO.class), ResponseCode.VALIDATION_ERROR);
                Integer id = p.length > 3 ? Integer.valueOf(p[3]) : rule.id();
                if (id == null) {
                    throw new ApiError(400, ResponseCode.INVALID_RELAY_RULE_ID, "The rule has no id");
                }
                RuleVO old = r.rules.stream().filter(x -> id.equals(x.id())).findFirst()
                        .orElseThrow(() -> new ApiError(404, ResponseCode.RULE_NOT_FOUND, "No rule with id " + id));
                List<RuleVO> rules = new ArrayList<>(r.rules);
                int at = rules.indexOf(old);
                rules.remove(at);
                rules.add(at, stored(r, rules, rule, id, old.creationDate()));
                r.rules = rules;
                pending(r);
            }
            case "DELETE rules" -> {
                DeleteRuleVO del = valid(mapper.readValue(body, DeleteRuleVO.class), ResponseCode.VALIDATION_ERROR);
                if (!r.rules.removeIf(x -> x.name().equals(del.name()))) {
                    throw new ApiError(404, ResponseCode.RULE_NOT_FOUND, "No rule named " + del.name());
                }
                pending(r);
            }
            default -> throw new ApiError(404, ResponseCode.GENERIC, "No endpoint " + method + " /" + String.join("/", p));
        }
        return null;
    }

    private RuleVO stored(Relay r, List<RuleVO> others, RuleVO rule, int id, Instant created) {
        if (others.stream().anyMatch(x -> x.name().equals(rule.name()))) {
            throw new ApiError(400, ResponseCode.INVALID_RELAY_RULE_NAME, "A rule named " + rule.name() + " already exists");
        }
        int order = rule.order() != null ? rule.order() : others.size() + 1;
        return new RuleVO(id, order, rule.name(), rule.description(), null, created, Instant.now(), rule.source(), rule.target());
    }

    private <T> T valid(T vo, ResponseCode code) {
        var violations = validator.validate(vo);
        if (!violations.isEmpty()) {
            throw new ApiError(400, code, violations.stream()
                    .map(v -> v.getPropertyPath() + ": " + v.getMessage()).sorted().collect(Collectors.joining("; ")));
        }
        return vo;
    }

    private Relay sync(Relay r, StatusSyncRequest req) {
        if (req.status() == null) {
            throw new ApiError(400, ResponseCode.VALIDATION_ERROR, "status is required");
        }
        return changed(r, req.status());
    }

    private Relay changed(Relay r, RelayStatus status) {
        r.status = status;
        r.updated = Instant.now();
        return r;
    }

    /** A changed configuration of a deployed relay waits to be downloaded. */
    private void pending(Relay r) {
        r.updated = Instant.now();
        if (r.status == RelayStatus.ACTIVE || r.status == RelayStatus.ERROR) {
            r.status = RelayStatus.APPLYING_CONFIG;
        }
    }

    private void copyConfig(Relay from, Relay to) {
        to.rules = new ArrayList<>(from.rules);
        to.output = from.output;
        to.nextRuleId = from.nextRuleId;
        changed(to, RelayStatus.APPLYING_CONFIG);
    }

    private Relay named(String name) {
        Relay r = relays.get(name);
        if (r == null) {
            throw new ApiError(404, ResponseCode.RELAY_NOT_FOUND, "Relay " + name + " not found");
        }
        return r;
    }

    private Relay managed(Map<String, String> q) {
        Relay r = relays.get(required(q, "hwdId"));
        if (r == null) {
            throw new ApiError(404, ResponseCode.ERROR_NOT_EXISTING_RELAY, "Relay " + q.get("hwdId") + " does not exist");
        }
        return r;
    }

    private static String required(Map<String, String> q, String name) {
        String v = q.get(name);
        if (v == null || v.isEmpty()) {
            throw new ApiError(400, ResponseCode.VALIDATION_ERROR, name + " is required");
        }
        return v;
    }

    private RelayVO vo(Relay r) {
        return new RelayVO(null, r.name, r.created, r.updated, r.version, r.status, r.localSyslogForwarding, null, r.allowsImpersonation);
    }

    /** Rule level and facility go out in their object form {"key","value"}. */
    private JsonNode rulesOut(List<RuleVO> rules) {
        JsonNode tree = mapper.valueToTree(rules);
        for (JsonNode rule : tree) {
            ObjectNode source = (ObjectNode) rule.get("source");
            if (source.hasNonNull("level")) {
                SourceLevel l = SourceLevel.fromString(source.get("level").asText());
                source.putObject("level").put("key", l.getKey()).put("value", l.getValue());
            }
            if (source.hasNonNull("facility")) {
                SourceFacility f = SourceFacility.fromString(source.get("facility").asText());
                source.putObject("facility").put("key", f.getKey()).put("value", f.getValue());
            }
        }
        return tree;
    }

    /** Rule level and facility are taken as a name or in the object form. */
    private JsonNode rulesIn(JsonNode tree) {
        for (JsonNode rule : tree.isArray() ? tree : List.of(tree)) {
            JsonNode source = rule.get("source");
            if (source instanceof ObjectNode s) {
                for (String f : List.of("level", "facility")) {
                    if (s.path(f).isTextual()) {
                        String key = s.get(f).asText();
                        s.putObject(f).put("key", key);
                    }
                }
            }
        }
        return tree;
    }

    private static Map<String, String> params(String rawQuery) {
        Map<String, String> q = new HashMap<>();
        if (rawQuery != null) {
            for (String kv : rawQuery.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) {
                    q.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }
}
