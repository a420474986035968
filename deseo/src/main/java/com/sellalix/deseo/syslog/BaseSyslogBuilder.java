/*
 * Builds a "syslog:" URI string and a Syslog client from it. The constructor fixes the target: a
 * host and port give a remote URI, and a path gives a local one. Chained with* calls collect
 * stages, query parameters and an optional SyslogConfig. buildUri renders them in the order
 * scheme, location, parameters, stages, and build passes that URI and the config to Syslog.
 */
package com.sellalix.deseo.syslog;

import com.sellalix.deseo.pipeline.Target;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public abstract class BaseSyslogBuilder<B extends BaseSyslogBuilder<B>> {

    private static final String PROTOCOL = "syslog";

    /**
     * Lowercased stage names in first-added order, with no duplicates.
     */
    private final List<String> stages = new ArrayList<>();

    private final Map<String, Object> parameters = new HashMap<>();

    private final Target target;

    private String host;

    private int port;

    private Path path;

    private SyslogConfig config = null;

    protected BaseSyslogBuilder(final String host, final int port) {
        this.target = Target.REMOTE;
        this.host = host;
        this.port = port;
    }

    protected BaseSyslogBuilder(final Path path) {
        this.target = Target.LOCAL;
        this.path = path;
    }

    /**
     * Adding "Buffer" and then "buffer" keeps a single entry, "buffer".
     */
    public B withStage(final String stage) {
        final String s = stage.toLowerCase();
        if (!stages.contains(s)) {
            stages.add(s);
        }
        return self();
    }

    public B withParameter(final String param, final Object value) {
        parameters.put(param.toLowerCase(), value);
        return self();
    }

    public B withConfig(final SyslogConfig config) {
        this.config = config;
        return self();
    }

    /**
     * The default config is stored in the field, so later builds reuse it.
     */
    public Syslog build() {
        if (config == null) {
            config = new SyslogConfig.SyslogConfigBuilder().build();
        }
        return new Syslog(buildUri(), config);
    }

    public String buildUri() {
        final StringBuilder sb = new StringBuilder().append(PROTOCOL).append(":");
        switch (target) {
            case LOCAL:
                sb.append(path.toAbsolutePath());
                break;
            case REMOTE:
                sb.append("//").append(host).append(":").append(port);
                break;
            default:
                throw new AssertionError("Unexpected target type");
        }
        if (!parameters.isEmpty()) {
            final String parametersStr = parameters.entrySet().stream()
                    .filter(e -> !e.getValue().toString().isEmpty())
                    .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue().toString(), StandardCharsets.UTF_8))
                    .collect(Collectors.joining("&"));
            sb.append("?").append(parametersStr);
        }
        if (!stages.isEmpty()) {
            sb.append("#").append(String.join("/", stages));
        }
        return sb.toString();
    }

    /**
     * The cast holds when a subclass passes itself as B, as Syslog.SyslogBuilder does.
     */
    @SuppressWarnings("unchecked")
    private B self() {
        return (B) this;
    }

}
