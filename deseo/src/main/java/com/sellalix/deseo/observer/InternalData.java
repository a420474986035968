package com.sellalix.deseo.observer;

/**
 * Data sent to a logger: formatted text, tag and origin context.
 */
public interface InternalData {
  String formattedMessage();

  String tag();

  InternalDataContext context();
}
