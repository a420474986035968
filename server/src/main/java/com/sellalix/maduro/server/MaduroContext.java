/*
 * Holds the relay's shared runtime state: status, hardware id, listening ports per transport
 * protocol and send targets. It notifies registered observers when that state changes. Status
 * observers fire only when a non-null status differs from the current one, while config observers
 * fire on every updateConfig call. It also reports whether an initial API endpoint is configured
 * and whether the relay runs in a container, which disables local syslog forwarding.
 */
package com.sellalix.maduro.server;

import com.sellalix.maduro.api.common.enums.RelayStatus;
import com.sellalix.maduro.api.common.vo.old.Target;
import com.sellalix.maduro.server.config.properties.RelayPropertiesManager;
import com.sellalix.maduro.server.util.Observable;
import com.sellalix.maduro.server.util.Observer;
import com.sellalix.maduro.server.util.TransportLayerProtocol;
import com.sellalix.madurocom.net.command.CommandType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class MaduroContext implements  Observable {

  /**
   * The existence of this file alone marks the environment as containerized.
   */
  private static final Path DOCKER_FLAG_PATH = Path.of("/opt/devo/ng-relay/.docker");

  private RelayStatus status;
  private String hwdId;
  private final List<Observer> observers;
  /**
   * Preloaded with empty read-only sets for TCP and UDP, so getPorts never returns a missing entry
   * for those two protocols.
   */
  private final Map<TransportLayerProtocol, Set<Integer>> ports = new EnumMap<>(TransportLayerProtocol.class);
  private Target[] targets;

  private final RelayPropertiesManager relayProps;

  public MaduroContext(RelayPropertiesManager relayProps) {
    this.status = RelayStatus.UNKNOWN;
    this.observers = new ArrayList<>();
    this.ports.put(TransportLayerProtocol.TCP, Collections.unmodifiableSet(new HashSet<>()));
    this.ports.put(TransportLayerProtocol.UDP, Collections.unmodifiableSet(new HashSet<>()));
    // The hardware id is set only when the property has text; otherwise it stays null until
    // setHwdId receives a non-blank value.
    if (StringUtils.hasText(relayProps.getHwdId())) {
      this.hwdId = relayProps.getHwdId();
    }
    this.relayProps = relayProps;
  }

  public synchronized RelayStatus getStatus() {
    return status;
  }

  public synchronized String getHwdId() {
    return hwdId;
  }

  public synchronized void update(RelayStatus status) {
    this.setStatus(status);
  }

  /**
   * The id is applied before the status, so observers notified of a status change already see the
   * new id.
   */
  public synchronized void update(RelayStatus status, String hwdId) {
    this.setHwdId(hwdId);
    this.setStatus(status);
  }

  /**
   * Not synchronized itself, because it is called only from the synchronized update methods.
   * Observers therefore run while the monitor is held. A null or unchanged status causes no
   * notification.
   */
  private void setStatus(RelayStatus status) {
    if(status != null && status != this.status) {
      this.status = status;
      this.notifyStatusChanged();
    }
  }

  /**
   * Targets are replaced only by a non-empty array, and ports only by a non-null map. Observers
   * are notified even when neither value changed.
   */
  public synchronized void updateConfig(Target[] targets, Map<TransportLayerProtocol, Set<Integer>> ports) {
    if(targets != null && targets.length > 0) {
      this.targets = targets;
    }

    if(ports != null) {
      this.setPorts(ports);
    }

    this.notifyConfigChanged();
  }

  public synchronized void setHwdId(String hwdId) {
    if(StringUtils.hasText(hwdId)) {
      this.hwdId = hwdId;
    }
  }

  /**
   * A read-only view of the live map; the per-protocol sets inside it are already unmodifiable.
   */
  public synchronized Map<TransportLayerProtocol, Set<Integer>> getPorts() {
    return Collections.unmodifiableMap(this.ports);
  }

  public synchronized void setPorts(Map<TransportLayerProtocol, Set<Integer>> ports) {
    if(ports != null) {
      for(Map.Entry<TransportLayerProtocol, Set<Integer>> e: ports.entrySet()) {
        // The copy decouples the stored set from the caller's set. replace ignores any protocol
        // key that is not already in the map.
        Set<Integer> pp = new HashSet<>(e.getValue());
        pp = Collections.unmodifiableSet(pp);
        this.ports.replace(e.getKey(), pp);
      }
    }
  }

  public Target[] getTargets() {
    return targets;
  }

  @Override
  public void addObserver(Observer o) {
    this.observers.add(o);
  }

  @Override
  public void notifyStatusChanged() {
    this.observers.forEach(o->o.updateStatus(this));
  }

  @Override
  public void notifyConfigChanged() {
    this.observers.forEach(o->o.updateConfig(this));
  }

  public boolean hasInitialConfig() {
    return StringUtils.hasText(this.relayProps.getApiEndpoint());
  }

  public boolean isContainerizedEnv() {
    return Files.exists(DOCKER_FLAG_PATH);
  }

  /**
   * Checks the marker file on every call: containerized gives a one-element list with
   * LOCAL_SYSLOG_FWD, and otherwise the list is empty.
   */
  public List<CommandType> unsupportedFeatures() {
    return isContainerizedEnv() ? Collections.singletonList(CommandType.LOCAL_SYSLOG_FWD) : Collections.emptyList();
  }

}
