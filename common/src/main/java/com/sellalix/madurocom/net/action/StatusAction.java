/*
 * Asks for status with no payload under STATUS. accept hands itself to the matching Visitor
 * overload.
 */
package com.sellalix.madurocom.net.action;

import com.sellalix.madurocom.net.api.Visitor;
import com.sellalix.madurocom.net.command.CommandType;

public class StatusAction extends Action<String> {

  private static final long serialVersionUID = 1L;

  public StatusAction() {
    super(CommandType.STATUS, null);
  }

  @Override
  public void accept(Visitor visitor) {
    visitor.visit(this);
  }
}
