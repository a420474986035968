/*
 * Prepares a RelayConfig for the chosen cloud, registers the relay through MaduroApiCaller and
 * then stores the result locally. setUp first fills in the cloud's collector, serrea and
 * maduro-api endpoints from the injected properties, then stamps the local host address, then
 * calls createNewRelay. createNewRelay calls doSetup and only then calls persistConfig, which
 * writes the config file, applies it and updates the shared MaduroContext, in that order. If
 * doSetup throws, nothing is written or applied and the context is left unchanged.
 */
package com.sellalix.maduro.server.relay;

import com.sellalix.maduro.api.client.exception.MaduroApiException;
import com.sellalix.maduro.api.common.enums.RelayStatus;
import com.sellalix.maduro.server.MaduroContext;
import com.sellalix.maduro.server.config.properties.RelayPropertiesManager;
import com.sellalix.maduro.server.version.ApplicationVersion;
import com.sellalix.madurocom.relay.dto.payload.RelayConfig;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Update Relay Config Service
 *
 */
@Component
public class SetUpService {
    /**
     * Each cloud has four injected values: collector host, collector port, serrea URI and
     * maduro-api URI; applyRcEnv picks one set according to rc.getCloud().
     */
    @Value("${awsapac.collector.host}")
    private String awsApacCol;

    @Value("${awsapac.collector.port}")
    private int awsApacPort;

    @Value("${awsca.collector.host}")
    private String awsCaCol;

    @Value("${awsca.collector.port}")
    private int awsCaPort;

    @Value("${awseu.collector.host}")
    private String awsEuCol;

    @Value("${awseu.collector.port}")
    private int awsEuPort;

    @Value("${awsus.collector.host}")
    private String awsUsCol;

    @Value("${awsus.collector.port}")
    private int awsUsPort;

    @Value("${awsus3.collector.host}")
    private String awsUs3Col;

    @Value("${awsus3.collector.port}")
    private int awsUs3Port;

    @Value("${stg.collector.host}")
    private String stgCol;

    @Value("${stg.collector.port}")
    private int stgPort;

    @Value("${int.collector.host}")
    private String intCol;

    @Value("${int.collector.port}")
    private int intPort;

    @Value("${awsapac.serrea.uri}")
    private String awsApacSerreaUri;

    @Value("${awsca.serrea.uri}")
    private String awsCaSerreaUri;

    @Value("${awseu.serrea.uri}")
    private String awsEuSerreaUri;

    @Value("${awsus.serrea.uri}")
    private String awsUsSerreaUri;

    @Value("${awsus3.serrea.uri}")
    private String awsUs3SerreaUri;

    @Value("${stg.serrea.uri}")
    private String stgSerreaUri;

    @Value("${int.serrea.uri}")
    private String intSerreaUri;

    @Value("${awsapac.maduro.api.uri}")
    private String awsApacMaduroApiUri;

    @Value("${awsca.maduro.api.uri}")
    private String awsCaMaduroApiUri;

    @Value("${awsus.maduro.api.uri}")
    private String awsUsMaduroApiUri;

    @Value("${awsus3.maduro.api.uri}")
    private String awsUs3MaduroApiUri;

    @Value("${awseu.maduro.api.uri}")
    private String awsEuMaduroApiUri;

    @Value("${stg.maduro.api.uri}")
    private String stgMaduroApiUri;

    @Value("${int.maduro.api.uri}")
    private String intMaduroApiUri;

    /**
     * persistConfig uses relayProps, relayConfigUtil and context; doSetup goes through
     * maduroApiCaller, and appVersion supplies the version sent with it.
     */
    private final MaduroApiCaller maduroApiCaller;
    private final RelayConfigFileUtil relayConfigUtil;
    private final MaduroContext context;
    private final RelayPropertiesManager relayProps;
    private final ApplicationVersion appVersion;
    private static final Logger log = LoggerFactory.getLogger(SetUpService.class);

    @Autowired
    public SetUpService(MaduroApiCaller maduroApiCaller,
                        RelayConfigFileUtil relayConfigUtil,
                        MaduroContext context,
                        RelayPropertiesManager relayProps, ApplicationVersion appVersion) {
        this.maduroApiCaller = maduroApiCaller;
        this.relayConfigUtil = relayConfigUtil;
        this.context = context;
        this.relayProps = relayProps;
        this.appVersion = appVersion;
    }

    /**
     * Setups the relay by applying the RelayConfig parameters and calling the createNewRelay method
     * @param rc A RelayConfig object
     * @return RelayStatus
     * @throws MaduroApiException if an error occurs when setting up
     */
    public RelayStatus setUp(RelayConfig rc) throws MaduroApiException {
        // This must run before createNewRelay, because doSetup reads rc.getMaduroApiUri(), which
        // is set here; for example, an AWS_EU config with an empty collector endpoint gets
        // awsEuCol, awsEuPort, awsEuSerreaUri and awsEuMaduroApiUri.
        applyRcEnv(rc);
        String relayAddress = null;
        try {
            // getHostAddress returns the local host's IP address as text.
            relayAddress = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            // On failure relayAddress stays null, and setup still goes on with a null address.
            log.warn("Can't get local host address", e);
        }
        // The address is always overwritten here, so any address already set in rc is replaced,
        // even by null.
        rc.setAddress(relayAddress);
        return createNewRelay(rc);
    }

    /**
     * Calls the doSetup method of the MaduroApiCaller object and persist the relay config by calling persistConfig
     *
     * @param rc A RelayConfig object
     * @return RelayStatus
     * @throws MaduroApiException if an error occurs during doSetup or persistConfig
     */
    private RelayStatus createNewRelay(RelayConfig rc) throws MaduroApiException {
        // Any MaduroApiException propagates from here, so persistConfig below is skipped and no
        // local state changes.
        RelayStatus relayStatus = maduroApiCaller.doSetup(rc.getApiKey(), rc.getApiSecret(), rc.getName(), rc.getAddress(), appVersion.version(), rc.getMaduroApiUri(),
                rc.getProxyAddress(), rc.getProxyPort(), rc.getProxyUsername(), rc.getProxyPassword(), rc.isAllowsImpersonation(), rc.isOverride());
        // Persisting only after doSetup has returned keeps the local file and context from
        // recording a relay that was never registered.
        persistConfig(rc, relayStatus);
        return relayStatus;
    }

    /**
     * Persist the informaion stored in the configurarion.
     * Method for writing the given configuration to file.
     * Method for applying the relay configuration.
     * Method for updating the context.
     *
     * @param rc A RelayConfig object
     * @param relayStatus A RelayStatus object
     */
    private void persistConfig(RelayConfig rc, RelayStatus relayStatus) {
        // The file is written first, then the config is applied, and the context is updated last
        // with the returned status and the relay name.
        relayProps.writeRelayConfigToFile(rc);
        relayConfigUtil.applyConfig(rc);
        context.update(relayStatus, rc.getName());
    }

    /**
     * Sets the values for the variables depending on the Cloud env parameter
     *
     * @param rc A RelayConfig object
     */
    private void applyRcEnv(RelayConfig rc) {
        // A null or empty endpoint both count as missing; when the caller gives an endpoint, its
        // endpoint and port are kept, but for every listed cloud the serrea and maduro-api URIs
        // are still overwritten.
        boolean noDedicatedCollector = rc.getCollectorEndpoint() == null || rc.getCollectorEndpoint().isEmpty();
        // Switching on a null cloud throws NullPointerException before any field is set.
        switch (rc.getCloud()) {
            case AWS_APAC:
                if (noDedicatedCollector) {
                    rc.setCollectorEndpoint(awsApacCol);
                    rc.setPort(awsApacPort);
                }
                rc.setSerreaUri(awsApacSerreaUri);
                rc.setMaduroApiUri(awsApacMaduroApiUri);
                break;
            case AWS_CA:
                if (noDedicatedCollector) {
                    rc.setCollectorEndpoint(awsCaCol);
                    rc.setPort(awsCaPort);
                }
                rc.setSerreaUri(awsCaSerreaUri);
                rc.setMaduroApiUri(awsCaMaduroApiUri);
                break;
            case AWS_EU:
                if (noDedicatedCollector) {
                    rc.setCollectorEndpoint(awsEuCol);
                    rc.setPort(awsEuPort);
                }
                rc.setSerreaUri(awsEuSerreaUri);
                rc.setMaduroApiUri(awsEuMaduroApiUri);
                break;
            case AWS_US:
                if (noDedicatedCollector) {
                    rc.setCollectorEndpoint(awsUsCol);
                    rc.setPort(awsUsPort);
                }
                rc.setSerreaUri(awsUsSerreaUri);
                rc.setMaduroApiUri(awsUsMaduroApiUri);
                break;
            case AWS_US3:
                if (noDedicatedCollector) {
                    rc.setCollectorEndpoint(awsUs3Col);
                    rc.setPort(awsUs3Port);
                }
                rc.setSerreaUri(awsUs3SerreaUri);
                rc.setMaduroApiUri(awsUs3MaduroApiUri);
                break;
            case STAGE:
                if (noDedicatedCollector) {
                    rc.setCollectorEndpoint(stgCol);
                    rc.setPort(stgPort);
                }
                rc.setSerreaUri(stgSerreaUri);
                rc.setMaduroApiUri(stgMaduroApiUri);
                break;
            case INT:
                if (noDedicatedCollector) {
                    rc.setCollectorEndpoint(intCol);
                    rc.setPort(intPort);
                }
                rc.setSerreaUri(intSerreaUri);
                rc.setMaduroApiUri(intMaduroApiUri);
                break;
            // MANUAL also keeps the given maduroApiUri, so doSetup uses whatever the caller
            // supplied.
            case MANUAL:
                // collectorEndpoint, port and serreaUri are left as given
                break;
            // An unlisted cloud is only logged; setUp then continues with the config's fields as
            // they were.
            default:
                log.error("The cloud {} is not compatible with this Relay version", rc.getCloud());
                break;
        }
    }


}
