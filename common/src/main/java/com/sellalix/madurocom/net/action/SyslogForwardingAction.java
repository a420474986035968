/*
 * Carries an enable, disable or status option under LOCAL_SYSLOG_FWD. accept hands itself to the
 * Visitor overload for this type.
 */
package com.sellalix.madurocom.net.action;

import com.sellalix.madurocom.net.api.Visitor;
import com.sellalix.madurocom.net.command.CommandType;
import com.sellalix.madurocom.relay.dto.payload.SyslogFwdOption;

public class SyslogForwardingAction extends Action<SyslogFwdOption> {

  private static final long serialVersionUID = 1L;

  public SyslogForwardingAction(SyslogFwdOption params) {
    super(CommandType.LOCAL_SYSLOG_FWD, params);
  }

  @Override
  public void accept(Visitor visitor) {
    visitor.visit(this);
  }
}
