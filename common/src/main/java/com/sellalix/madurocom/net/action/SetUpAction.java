/*
 * Carries a full RelayConfig under the SETUP command. accept routes to the visitor's SetUpAction
 * overload, which is chosen at compile time from this class.
 */
package com.sellalix.madurocom.net.action;

import com.sellalix.madurocom.net.api.Visitor;
import com.sellalix.madurocom.net.command.CommandType;
import com.sellalix.madurocom.relay.dto.payload.RelayConfig;

public class SetUpAction extends Action<RelayConfig> {

  private static final long serialVersionUID = 1L;

  public SetUpAction(RelayConfig params) {
    super(CommandType.SETUP, params);
  }

  @Override
  public void accept(Visitor visitor) {
    visitor.visit(this);
  }
}
