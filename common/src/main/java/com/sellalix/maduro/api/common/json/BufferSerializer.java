/*
 * Jackson serializer for Double values that writes them as whole JSON numbers through a
 * zero-decimal format.
 */
package com.sellalix.maduro.api.common.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/**
 * Writes buffers rounded to a whole number, without decimal part. Example (12345345566.0
 * and 12345345566.2 --> 12345345566 )
 */
public class BufferSerializer extends StdSerializer<Double> {

  public BufferSerializer() {
    this(Double.class);
  }

  public BufferSerializer(Class<Double> nature) {
    super(nature);
  }

  @Override
  public void serialize(Double value, JsonGenerator gen, SerializerProvider provider) {
    try {
      // %.0f rounds half up, so 2.5 becomes 3 and 2.4 becomes 2; the text is written as a number,
      // not quoted.
      gen.writeNumber(String.format("%.0f", value));
    } catch (IOException e) {
      // Rethrown unchecked because this override declares no IOException.
      throw new RuntimeException("Unable to serialize value", e);
    }
  }
}
