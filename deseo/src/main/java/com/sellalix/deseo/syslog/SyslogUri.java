package com.sellalix.deseo.syslog;

import com.sellalix.deseo.pipeline.Target;
import com.sellalix.deseo.stage.Stage;
import com.sellalix.deseo.stage.StageParameter;
import com.sellalix.deseo.stage.StageType;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * {@code SyslogUri} is a thin wrapper around the {@link URI} class that validates and splits syslog
 * {@link String} uris into their basic components to initialize and build syslog {@link Pipeline}
 * objects (and generate an appropriate {@link Stage} chain).
 * <p>
 * A {@code SyslogUri} {@link String} must have the following form:
 * <pre>
 *     syslog:{target}?{parameters}#{stages}
 * </pre>
 * where:
 * <pre>
 *     {target} is the host an port or the file path.
 *     {parameters} is the list of parameters to assign to each stage.
 *     {stages} the list of IO stages to use to build a syslog pipeline.
 * </pre>
 * The following are valid {@code SyslogUri} values.
 * <pre>{@code
 *     syslog:/home/linux/dir1/syslog.log
 *     syslog:/home/linux/dir1/syslog.log?param1=value1
 *     syslog:/home/linux/dir1/syslog.log?param1=value1&param2=value2
 *     syslog:/home/linux/dir1/syslog.log?param1=value1&param2=value2#stage1
 *     syslog:/home/linux/dir1/syslog.log?param1=value1&param2=value2#stage1/stage2
 *     syslog:/home/linux/dir1/syslog.log?param1=value1&param2=value2#stage1/stage2/stage3
 *     syslog://logs.example:8888
 * }</pre>
 * The following are examples of invalid {@code SyslogUri} values (and why they are not allowed):
 * <pre>{@code
 *     Missing 'syslog:' prefix               --> logs.example:8888
 *     Missing target                         --> syslog://
 *     No parameters not followed by #        --> syslog:/home/linux/dir1/syslog.log?#
 *     No stages not followed by path         --> syslog:/home/linux/dir1/syslog.log?param1=value1&param2=value2#stage1//stage2
 *     Target with blank spaces               --> syslog:path/to/log log.log
 *     Special chars not URL-encoded or '%'   --> syslog:path/to/log/log_[.log
 *     Parameter keys not URL-encoded or '%'  --> syslog:/log/log.log?pa_[ram-1=value-1&param2=value2
 * }</pre>
 */
public class SyslogUri {

    private final String uri;
    private String host;
    private int port;
    private String path;
    private String stages;
    private String parameters;

    //Constants
    private static final String SYSLOG = "syslog:";
    /**
     * Keys allow word characters, '.' and '%'. Values cannot contain '?', '&', '#' or '=', so
     * those characters must be URL-encoded inside a value.
     */
    private final static String PARAMETER = "([\\w.%]+)=([^?&#=]+)";
    private final static String STAGE = "[\\w.%]+";
    private final static String STAGES_STR = "stages";
    private final static String PARAMETERS_STR = "parameters";
    private static final String NO_TARGET_MSG = String.format("No target has been specified after '%s'.", SYSLOG);

    //Validation patterns
    private static final Pattern startsWithSyslogPattern = Pattern.compile(String.format("(?i)^%s.*", SYSLOG));
    /**
     * Everything before the first '?' or '#' is the target. Stages after '#' may not contain '?',
     * so "syslog:/a.log#s1?x=1" fails, which enforces parameters before stages.
     */
    private static final Pattern pipelineIsAfterParametersPattern = Pattern.compile(String.format("^[^?#]+(?:\\?(?<%s>[^#]*))?(?:#(?<%s>[^?]*))?$", PARAMETERS_STR, STAGES_STR));
    /**
     * Requires at least one key=value pair, so a bare '?' with nothing after it is rejected.
     */
    private static final Pattern expectedParameterFormatPattern = Pattern.compile(String.format("^(?:(%s)&)*(%s)$", PARAMETER, PARAMETER));
    /**
     * Stage names must be separated by single slashes: "s1//s2", a trailing slash or an empty list
     * after '#' all fail.
     */
    private static final Pattern expectedStageFormatPattern = Pattern.compile(String.format("^(?:(?:(%s)\\/)*)?(%s)$", STAGE, STAGE));

    //Extraction patterns
    private static final Pattern stagePattern = Pattern.compile(STAGE);
    private static final Pattern paramPattern = Pattern.compile(PARAMETER);

    protected static final String MASK = "******";

    public SyslogUri(@Nonnull String uri) {
        this.uri = uri;
        // Format validation runs first and fills in stages and parameters; only then is the string
        // parsed as a URI for the target.
        validate(uri);
        extractTarget(uri);
    }

    /**
     * Returns the {@code String} representation of this {@code SyslogUri}.
     */
    public String uri() {
        return uri;
    }

    /**
     * Returns the {@code String} representation of this {@code SyslogUri} with all secret params masked.
     */
    public String maskedUri() {

        // Rebuilds the URI from its parsed parts, so parameters come out in map iteration order
        // rather than the input order, with secret values replaced by MASK.
        final Syslog.SyslogBuilder syslogBuilder;

        if (target() == Target.REMOTE) {
            syslogBuilder = new Syslog.SyslogBuilder(host(), port());
        } else {
            syslogBuilder = new Syslog.SyslogBuilder(file());
        }

        //Stages
        for (String stageName : stages()) {
            syslogBuilder.withStage(stageName);
        }

        //Parameters
        for (Map.Entry<String, String> e : maskedParametersByName().entrySet()) {
            syslogBuilder.withParameter(e.getKey(), e.getValue());
        }

        return syslogBuilder.buildUri();
    }

    /**
     * Gets the target type of this {@code SyslogUri}, i.e. {@link Target#REMOTE}
     * or {@link Target#LOCAL}.
     *
     * @return the {@code Target} of this {@code SyslogUri}
     */
    public Target target() {
        // extractTarget rejects URIs with neither a host nor a path, or with both, so exactly one
        // is set here.
        assert (host != null || path != null);
        if (host != null) return Target.REMOTE;
        return Target.LOCAL;
    }

    /**
     * Returns the host name part of this {@code SyslogUri}, if its {@link Target}
     * is {@code REMOTE}, and {@code null} otherwise.
     *
     * @return the remote host name of this {@code SyslogUri}, if anny, and {@code null} otherwise.
     */
    public String host() {
        return host;
    }

    /**
     * Returns the port number of this {@code SyslogUri}, if its {@link Target}
     * is {@code REMOTE}, and {@code 0} otherwise.
     *
     * @return the port number of this {@code SyslogUri}, if anny, and {@code 0} otherwise.
     */
    public int port() {
        return port;
    }

    /**
     * Returns the Pathname of this {@code SyslogUri}, if its {@link Target}
     * is {@code LOCAL}, and {@code null} otherwise.
     *
     * @return the Pathname of this {@code SyslogUri}, if anny, and {@code null} otherwise.
     */
    public File file() {
        if (path != null) return new File(path);
        return null;
    }

    /**
     * Returns the list of stages represented by this {@code SyslogUri}.
     *
     * @return the (possibly empty) list of names of the stages represented by this {@code SyslogUri}.
     */
    public List<String> stages() {
        List<String> toReturn = new LinkedList<>();
        if (stages != null) {
            // Re-parses the raw stages text on every call and returns a new list each time.
            Matcher stage = stagePattern.matcher(stages);
            while (stage.find()) {
                toReturn.add(stage.group());
            }
        }
        return toReturn;
    }

    /**
     * Determines whether the stages represented by this {@code SyslogUri} contain the
     * {@code Elastic Buffer} pipeline stage.
     *
     * @return {@code true} if the stages represented by this {@code SyslogUri} contain the
     * {@code Elastic Buffer} pipeline stage, and {@code false} otherwise.
     */
    public boolean containsElasticBufferStage() {
        return containsElasticBufferStage(stages());
    }

    /**
     * Returns the map of parameters represented by this {@code SyslogUri}.
     *
     * @return the (possibly empty) {@link Map} of parameter names and values represented by this {@code SyslogUri}.
     */
    public Map<String, String> parameterValuesByName() {
        Map<String, String> toReturn = new HashMap<>();
        if (parameters != null) {
            Matcher param = paramPattern.matcher(parameters);
            while (param.find()) {
                // Values are URL-decoded as UTF-8, so '+' becomes a space; keys are kept as
                // written. A repeated key keeps its last value: "a=1&a=2" gives a=2.
                toReturn.put(param.group(1), URLDecoder.decode(param.group(2), StandardCharsets.UTF_8));
            }
        }

        return toReturn;
    }

    /**
     * Gets a list of stages and determines whether the {@code Elastic Buffer} stage is among them.
     *
     * @param stageNames the {@link List} of {@link Stage} names to check.
     * @return {@code true} if the specified {@link List} contains the {@code Elastic Buffer} pipeline stage,
     * and {@code false} otherwise.
     */
    public static boolean containsElasticBufferStage(List<String> stageNames) {
        // Stage names are matched case-insensitively, so "elasticbuffer" and "ELASTICBUFFER" both
        // count.
        String elasticStageName = "ElasticBuffer".toLowerCase();
        for (String stageName : stageNames) {
            if (stageName.toLowerCase().equals(elasticStageName)) {
                return true;
            }
        }

        return false;
    }

    private void validate(String uriSpec) {

        //Must start with 'syslog:'
        if (!startsWithSyslogPattern.matcher(uriSpec).matches()) {
            throw new IllegalArgumentException(exceptionBaseMessage(uriSpec) +
                String.format("The URI does not start with '%s'.", SYSLOG));
        }

        //Pipeline and parameters should be defined in the proper order
        Matcher pipelineIsAfterParameters = pipelineIsAfterParametersPattern.matcher(uriSpec);
        if (!pipelineIsAfterParameters.matches()) {
            throw new IllegalArgumentException(exceptionBaseMessage(uriSpec) +
                "Pipeline (#) must be defined after the parameters list (?), and not before.");
        }
        stages = pipelineIsAfterParameters.group(STAGES_STR);

        //if there is not a '#' then stages == null
        if (stages != null) {
            //Stages should be properly defined (stage1/stage2...)
            Matcher expectedStageFormat = expectedStageFormatPattern.matcher(stages);
            if (!expectedStageFormat.matches()) {
                throw new IllegalArgumentException(exceptionBaseMessage(uriSpec) +
                    "The list of stages (#) is not of the form 'stage1/stage2.../stagen'");
            }
        }

        parameters = pipelineIsAfterParameters.group(PARAMETERS_STR);

        //If there is not a '?', then parameters == null
        if (parameters != null) {
            //Parameters should be properly defined (key1=value1&key2=value2..&keyn=valuen)
            Matcher expectedParameterFormat = expectedParameterFormatPattern.matcher(parameters);
            if (!expectedParameterFormat.matches()) {
                throw new IllegalArgumentException(exceptionBaseMessage(uriSpec) +
                    "The parameters list (?) is not of the form 'key1=value1&key2=value2...&keyn=valuen'");
            }
        }
    }

    private void extractTarget(String uriSpec) {
        try {
            URI u = new URI(uriSpec);
            host = u.getHost();
            port = u.getPort();
            path = u.getPath();
            if (path != null && path.isEmpty()) {
                path = null;
            }
        } catch (URISyntaxException use) {
            //Raised when the 'syslog:' prefix is not followed by anything
            if (use.getMessage().contains("Expected scheme-specific part")) {
                throw new IllegalArgumentException(exceptionBaseMessage(uriSpec) + NO_TARGET_MSG, use);
            }

            //In any other cause, rethrow
            throw new IllegalArgumentException(exceptionBaseMessage(uriSpec), use);
        }

        //If there is no host and no path, there is no target
        if (host == null && path == null) {
            throw new IllegalArgumentException(exceptionBaseMessage(uriSpec) + NO_TARGET_MSG);
        }

        //If there is a host AND a path, they can't be used together
        if (host != null && path != null) {
            throw new IllegalArgumentException(exceptionBaseMessage(uriSpec) +
                String.format("The URI includes a host ('%s') and a path ('%s') at the same time, which is not permitted.", host, path));
        }
    }

    private String exceptionBaseMessage(String uriSpec) {
        return String.format("It was not possible to create a Pipeline from URI '%s'. ", uriSpec);
    }

    private Map<String, String> maskedParametersByName() {
        Map<String, String> toReturn = parameterValuesByName();

        // Every secret parameter of every stage type is checked, whether or not that stage appears
        // in this URI.
        for (StageType stageType : StageType.values()) {
             for (Map.Entry<Class<? extends Stage>, List<StageParameter>> e : stageType.parametersByRecognizedStageClass().entrySet()) {
                 for (StageParameter p : e.getValue()) {
                     if (p.data().isSecret()) {
                         // Every key matching the bare parameter name or the "<stage>.<param>"
                         // form, in any case, is masked.
                         String bareName = p.userName().toLowerCase();
                         String qualifiedName = (StageType.stageName(e.getKey()) + "." + p.userName()).toLowerCase();
                         for (Map.Entry<String, String> param : toReturn.entrySet()) {
                             String lowerKey = param.getKey().toLowerCase();
                             if (lowerKey.equals(bareName) || lowerKey.equals(qualifiedName)) {
                                 param.setValue(MASK);
                             }
                         }
                     }
                 }
             }
        }

        return toReturn;
    }
}
