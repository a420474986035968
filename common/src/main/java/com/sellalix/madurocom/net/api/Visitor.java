/*
 * Each action's accept calls visit(this), and the compiler picks the overload from the action's
 * own class. A new action type therefore needs its own overload here and in every implementation.
 */
package com.sellalix.madurocom.net.api;

import com.sellalix.madurocom.net.action.GetConfigAction;
import com.sellalix.madurocom.net.action.MirrorAction;
import com.sellalix.madurocom.net.action.SetUpAction;
import com.sellalix.madurocom.net.action.StatusAction;
import com.sellalix.madurocom.net.action.SyslogForwardingAction;
import com.sellalix.madurocom.net.action.TestSendAction;

/**
 * Carries out each kind of socket-API action.
 */
public interface Visitor {

  void visit(StatusAction statusAction);

  void visit(SetUpAction setUpAction);

  void visit(MirrorAction mirrorAction);

  void visit(TestSendAction testSendAction);

  void visit(SyslogForwardingAction syslogForwardingAction);

  void visit(GetConfigAction getConfigAction);
}
