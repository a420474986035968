/*
 * Sends the TEST command with no payload. accept passes itself to the matching Visitor overload.
 */
package com.sellalix.madurocom.net.action;

import com.sellalix.madurocom.net.api.Visitor;
import com.sellalix.madurocom.net.command.CommandType;

public class TestSendAction extends Action<String> {

  private static final long serialVersionUID = 1L;

  public TestSendAction() {
    super(CommandType.TEST, null);
  }

  @Override
  public void accept(Visitor visitor) {
    visitor.visit(this);
  }
}
