package com.sellalix.madurocom.net.action;

import com.sellalix.madurocom.net.api.Visitor;
import com.sellalix.madurocom.net.command.CommandType;

import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A socket-API request: a command name and its payload. The output stream the answer is written
 * to is set by the server and never serialized.
 */
public abstract class Action<T extends Serializable> implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String name;
  private final T params;
  private transient ObjectOutputStream output;

  protected Action(CommandType command, T params) {
    this.name = command.name();
    this.params = params;
  }

  public String getName() {
    return name;
  }

  public T getParams() {
    return params;
  }

  public ObjectOutputStream getOutput() {
    return output;
  }

  public void setOutput(ObjectOutputStream output) {
    this.output = output;
  }

  public abstract void accept(Visitor visitor);

  @Override
  public String toString() {
    return name;
  }
}
