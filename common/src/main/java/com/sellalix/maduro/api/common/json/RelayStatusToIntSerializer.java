/*
 * Jackson serializer that writes a RelayStatus as its bare status number, e.g. ERROR as 9, which
 * RelayStatusOfIntDeserializer maps back.
 */
package com.sellalix.maduro.api.common.json;

import com.sellalix.maduro.api.common.enums.RelayStatus;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/**
 * Only serialize the status to an int, not the description and the name
 */
public class RelayStatusToIntSerializer extends StdSerializer<RelayStatus> {

  public RelayStatusToIntSerializer() {
    this(RelayStatus.class);
  }

  public RelayStatusToIntSerializer(Class<RelayStatus> nature) {
    super(nature);
  }

  @Override
  public void serialize(RelayStatus value, JsonGenerator gen, SerializerProvider provider) {
    try {
      // Each constant's number returns the same constant through RelayStatus.of, INACTIVE's 5
      // included through its default branch.
      gen.writeNumber(value.getStatus());
    } catch (IOException e) {
      // Wrapped unchecked because this override declares no IOException.
      throw new RuntimeException("Unable to serialize RelayStatus value", e);
    }
  }
}
