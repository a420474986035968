/*
 * Writes a Compression as its lower-cased name, so GZIP becomes "gzip", which
 * Compression.fromString upper-cases back on read.
 */
package com.sellalix.maduro.api.common.json;

import com.sellalix.maduro.api.common.enums.Compression;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

public class CompressionSerializer extends StdSerializer<Compression> {

  public CompressionSerializer() {
    this(Compression.class);
  }

  public CompressionSerializer(Class<Compression> nature) {
    super(nature);
  }

  @Override
  public void serialize(Compression value, JsonGenerator gen, SerializerProvider provider) {
    try {
      gen.writeString(value.name().toLowerCase());
    } catch (IOException e) {
      // Write failures surface as unchecked exceptions because this override declares no
      // IOException.
      throw new RuntimeException("Unable to serialize Compression value", e);
    }
  }
}
