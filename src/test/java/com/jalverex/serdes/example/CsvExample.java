/*
 * Runs objects through a comma-separated serializer and deserializer built on the library's
 * abstract serde classes; each configures its base class and then installs FIELDS, which turns a
 * schema fetched from the registry into a list of field names. Serializing writes the object's
 * values in schema order, joined by commas; deserializing splits the payload and pairs each piece
 * with the field in the same position. main reads the registry URL, destination and field=value
 * pairs from the command line, serializes into a header map, and reads the payload back with those
 * headers.
 */
package com.jalverex.serdes.example;

import com.jalverex.serdes.SerializationException;
import com.jalverex.serdes.common.AbstractDeserializer;
import com.jalverex.serdes.common.AbstractSerializer;
import com.jalverex.serdes.common.SerdeProperties;
import com.jalverex.serdes.common.resolver.DefaultSchemaResolver;
import com.jalverex.serdes.common.resolver.ParsedSchema;
import com.jalverex.serdes.common.resolver.SchemaParser;
import com.jalverex.serdes.common.version.VersionInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Example of a caller's serde: a plain comma-separated format whose schema, held by the registry, is the
 * comma-separated field names, e.g. {@code id,item,quantity}. Objects are maps of field names to values.
 */
public final class CsvExample {
    /** Parses a schema into its list of field names. */
    static final SchemaParser<List<String>, Map<String, String>> FIELDS =
            rawSchema -> List.of(new String(rawSchema, StandardCharsets.UTF_8).trim().split(","));

    private CsvExample() {
    }

    public static class CsvSerializer extends AbstractSerializer<Map<String, String>, List<String>> {
        @Override
        public void configure(Map<String, ?> properties) {
            super.configure(properties);
            // FIELDS is what turns the registry's raw schema into the field list that
            // serializePayload walks.
            setSchemaParser(FIELDS);
        }

        @Override
        protected void serializePayload(ParsedSchema<List<String>> schema, Map<String, String> object, OutputStream os) {
            // Output follows the schema's order, not the map's: fields absent from the schema are
            // ignored, and each schema field must be a key of the object.
            List<String> values = new ArrayList<>();
            for (String field : schema.getParsedSchema()) {
                if (!object.containsKey(field)) {
                    throw new SerializationException("Field \"" + field + "\" is missing from " + object);
                }
                // A key mapped to null is allowed here, and String.join writes it as the text
                // "null".
                values.add(object.get(field));
            }
            try {
                // Values are joined unescaped, so a value holding a comma adds a piece and the
                // deserializer's count check then refuses the payload.
                os.write(String.join(",", values).getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new SerializationException("Failed to write the payload", e);
            }
        }
    }

    public static class CsvDeserializer extends AbstractDeserializer<Map<String, String>, List<String>> {
        @Override
        public void configure(Map<String, ?> properties) {
            super.configure(properties);
            // Same parser as the serializer, so both sides read one schema as the same field list.
            setSchemaParser(FIELDS);
        }

        @Override
        protected Map<String, String> deserializePayload(ParsedSchema<List<String>> schema, byte[] payload, Map<String, Object> headers) {
            List<String> fields = schema.getParsedSchema();
            // The limit -1 keeps trailing empty pieces: "1,apple," gives three values, the last
            // one empty; an empty payload gives one empty value.
            String[] values = new String(payload, StandardCharsets.UTF_8).split(",", -1);
            // E.g. fields [id, item, quantity] and payload "1,apple" fail with "Expected 3 values
            // for [id, item, quantity], got 2".
            if (values.length != fields.size()) {
                throw new SerializationException("Expected " + fields.size() + " values for " + fields + ", got " + values.length);
            }
            // Insertion order follows the schema, so "1,apple,3" reads back as {id=1, item=apple,
            // quantity=3}.
            Map<String, String> object = new LinkedHashMap<>();
            for (int i = 0; i < values.length; i++) {
                object.put(fields.get(i), values[i]);
            }
            return object;
        }
    }

    /**
     * @param args the registry URL, a destination and field=value pairs
     */
    public static void main(String[] args) {
        // System.exit never returns, so args[0] and args[1] are only read when both exist.
        if (args.length < 2) {
            System.err.println("Usage: CsvExample REGISTRY_URL DESTINATION FIELD=VALUE...");
            System.exit(1);
        }
        System.out.println(VersionInfo.getInfo());
        Map<String, String> object = new LinkedHashMap<>();
        // Limit 2 keeps later equals signs in the value: "note=a=b" gives note "a=b", and "flag"
        // without one gives flag "".
        for (int i = 2; i < args.length; i++) {
            String[] field = args[i].split("=", 2);
            object.put(field[0], field.length > 1 ? field[1] : "");
        }
        // Header identifiers are given as one comma-separated string of constant names, the form
        // BaseProperties.getEnumSet splits and trims.
        Map<String, Object> properties = Map.of(DefaultSchemaResolver.REGISTRY_URL, args[0],
                SerdeProperties.SCHEMA_HEADER_IDENTIFIERS, "SCHEMA_ID,SCHEMA_ID_STRING",
                SerdeProperties.DESERIALIZED_TYPE, Map.class);
        CsvSerializer serializer = new CsvSerializer();
        CsvDeserializer deserializer = new CsvDeserializer();
        try {
            serializer.configure(properties);
            deserializer.configure(properties);
            // Must be mutable, since the serializer adds its metadata to it and the deserializer
            // then reads it.
            Map<String, Object> headers = new HashMap<>();
            byte[] payload = serializer.serialize(args[1], object, headers);
            System.out.println("Headers: " + headers);
            System.out.println("Payload: " + new String(payload, StandardCharsets.UTF_8));
            System.out.println("Read back: " + deserializer.deserialize(args[1], payload, headers));
        } catch (RuntimeException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        } finally {
            serializer.close();
            deserializer.close();
        }
    }
}
