/*
 * Carries the source relay name under MIRROR. accept calls the Visitor overload for this type, so
 * the visitor receives the typed action.
 */
package com.sellalix.madurocom.net.action;

import com.sellalix.madurocom.net.api.Visitor;
import com.sellalix.madurocom.net.command.CommandType;
import com.sellalix.madurocom.relay.dto.payload.RelayName;

public class MirrorAction extends Action<RelayName> {

  private static final long serialVersionUID = 1L;

  public MirrorAction(RelayName params) {
    super(CommandType.MIRROR, params);
  }

  @Override
  public void accept(Visitor visitor) {
    visitor.visit(this);
  }
}
