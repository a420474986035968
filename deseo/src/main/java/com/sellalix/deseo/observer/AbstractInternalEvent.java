/*
 * Base for internal events holding a message and a data context that starts as a placeholder
 * returning "null" for both ids until setContext replaces it. It renders an exception as one line:
 * its string form, its chain of causes, the stack frames from com.sellalix.deseo packages, and,
 * for a composite exception, each component described the same way in turn.
 */
package com.sellalix.deseo.observer;

import com.sellalix.deseo.exception.CompositeException;

import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

abstract class AbstractInternalEvent implements InternalEvent {
  private static final String NULL_STR = "null";
  private static final InternalDataContext DEFAULT_CONTEXT =
      new InternalDataContext() {
        @Override
        public String clientId() {
          return NULL_STR;
        }

        @Override
        public String syslogId() {
          return NULL_STR;
        }
      };

  protected InternalDataContext context;
  protected String message;

  @Override
  public InternalDataContext context() {
    return context;
  }

  @Override
  public void setContext(InternalDataContext context) {
    this.context = context;
  }

  @Nullable
  public String message() {
    return message;
  }

  protected AbstractInternalEvent(String message) {
    context = DEFAULT_CONTEXT;
    this.message = message;
  }

  protected String fullDescription(@Nullable Throwable t) {
    if (t != null) {
      // For A caused by B caused by C this yields "A *** Cause List *** B CAUSED BY: C *** Stack
      // Trace *** ...", and the components part stays empty unless A is composite.
      return t + causeListOf(t) + stackTraceOf(t) + componentsOf(t);
    }

    return NULL_STR;
  }

  private String stackTraceOf(Throwable t) {
    return " *** Stack Trace *** "
        + Arrays.stream(t.getStackTrace())
            .map(Object::toString)
            .filter(st -> st.startsWith("com.sellalix.deseo"))
            .collect(Collectors.joining(" AT "));
  }

  private String causeListOf(Throwable t) {
    return " *** Cause List *** "
        + causesOf(t, false).map(Object::toString).collect(Collectors.joining(" CAUSED BY: "));
  }

  /**
   * Recurses along getCause until it is null; passing false on the first call leaves the outer
   * exception out of its own cause list.
   */
  private Stream<Throwable> causesOf(Throwable t, boolean includeT) {
    var c = t.getCause();
    if (c != null) {
      return Stream.concat(includeT ? Stream.of(t) : Stream.of(), causesOf(c, true));
    } else {
      return includeT ? Stream.of(t) : Stream.of();
    }
  }

  private String componentsOf(Throwable t) {
    var toReturn = "";
    if (t instanceof CompositeException) {
      var ce = (CompositeException) t;
      toReturn = " *** Components *** ";
      if (!ce.components().isEmpty()) {
        toReturn +=
            ce.components().stream().map(this::fullDescription).collect(Collectors.joining(" AND "));
      }
    }

    return toReturn;
  }
}
