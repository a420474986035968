/*
 * Deserializer pairing with RelayStatusToIntSerializer: it reads the JSON value as a tree and
 * resolves its integer through RelayStatus.of.
 */
package com.sellalix.maduro.api.common.json;

import com.sellalix.maduro.api.common.enums.RelayStatus;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

/**
 * Returns the corresponding RelayStatus when a status int is read
 */
public class RelayStatusOfIntDeserializer extends StdDeserializer<RelayStatus> {

  public RelayStatusOfIntDeserializer() {
    this(RelayStatus.class);
  }

  public RelayStatusOfIntDeserializer(Class<RelayStatus> nature) {
    super(nature);
  }

  @Override
  public RelayStatus deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
    final JsonNode node = jp.getCodec().readTree(jp);
    // asInt parses numeric text too, e.g. "7" gives APPLYING_CONFIG_GEN_CERT; a value with no
    // integer gives 0, thus APPLYING_CONFIG, and unlisted numbers give INACTIVE.
    return RelayStatus.of(node.asInt());
  }
}
