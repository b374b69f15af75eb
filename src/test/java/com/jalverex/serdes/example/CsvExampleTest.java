/*
 * Tests the CSV serde against a SchemaRegistryStub started once for the class, serving artifact
 * orders with schema id,item,quantity as content id 1. Helpers build property maps that start from
 * the stub's registry URL, add key/value pairs on top, and configure a fresh serializer or
 * deserializer on each call. Cases cover refused configuration, headers written when serializing,
 * failures, caching until close, round trips, header checks when deserializing and the build's
 * version info. The caching test starts its own stub so it can stop it without affecting the
 * shared one.
 */
package com.jalverex.serdes.example;

import com.jalverex.serdes.SerializationException;
import com.jalverex.serdes.common.SchemaHeaderId;
import com.jalverex.serdes.common.resolver.DefaultSchemaResolver;
import com.jalverex.serdes.common.version.VersionInfo;
import com.jalverex.serdes.example.CsvExample.CsvDeserializer;
import com.jalverex.serdes.example.CsvExample.CsvSerializer;
import com.jalverex.serdes.stubs.SchemaRegistryStub;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import static com.jalverex.serdes.common.SerdeHeaders.SCHEMA_ID;
import static com.jalverex.serdes.common.SerdeHeaders.SCHEMA_ID_STRING;
import static com.jalverex.serdes.common.SerdeProperties.DESERIALIZED_TYPE;
import static com.jalverex.serdes.common.SerdeProperties.EXPLICIT_SCHEMA_ID;
import static com.jalverex.serdes.common.SerdeProperties.SCHEMA_HEADER_IDENTIFIERS;
import static com.jalverex.serdes.common.SerdeProperties.SCHEMA_RESOLVER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CsvExampleTest {
    /**
     * Its map order is not fixed, yet the payload is "1,apple,3" because the serializer follows
     * the schema's order.
     */
    private static final Map<String, String> ORDER = Map.of("id", "1", "item", "apple", "quantity", "3");
    private static SchemaRegistryStub registry;

    @BeforeAll
    static void startRegistry() throws IOException {
        registry = startOrders();
    }

    @AfterAll
    static void stopRegistry() {
        registry.stop();
    }

    private static SchemaRegistryStub startOrders() throws IOException {
        // Port 0 picks a free port, which url() reports; as the only content, the schema gets
        // content id 1.
        return SchemaRegistryStub.start(0, Map.of("orders", "id,item,quantity".getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Pairs are read two at a time and put after the URL, so a pair can replace it, even with
     * null, which HashMap accepts.
     */
    private static Map<String, Object> properties(Object... keysAndValues) {
        Map<String, Object> properties = new HashMap<>(Map.of(DefaultSchemaResolver.REGISTRY_URL, registry.url()));
        for (int i = 0; i < keysAndValues.length; i += 2) {
            properties.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return properties;
    }

    private static CsvSerializer serializer(Object... keysAndValues) {
        CsvSerializer serializer = new CsvSerializer();
        serializer.configure(properties(keysAndValues));
        return serializer;
    }

    private static Map<String, String> deserialize(Map<String, Object> headers, Object... keysAndValues) {
        CsvDeserializer deserializer = new CsvDeserializer();
        deserializer.configure(properties(keysAndValues));
        // The payload and destination are fixed, so only the headers and the properties vary
        // between cases.
        return deserializer.deserialize("orders", "1,apple,3".getBytes(StandardCharsets.UTF_8), headers);
    }

    private static void assertRefused(Consumer<Map<String, Object>> configure, String key, Object value) {
        // Configuration must fail, and the message must name the key, as createErrorString's
        // format does.
        String message = assertThrows(IllegalArgumentException.class, () -> configure.accept(properties(key, value))).getMessage();
        assertTrue(message.contains(key), message);
    }

    @Test
    void configureRefusesBadValues() {
        // Refused values: non-numeric and negative ids, a resolver that is a number or a class of
        // the wrong type, an unknown or empty header list, a null URL and a class name that cannot
        // be loaded.
        assertRefused(new CsvSerializer()::configure, EXPLICIT_SCHEMA_ID, "abc");
        assertRefused(new CsvSerializer()::configure, EXPLICIT_SCHEMA_ID, -1);
        assertRefused(new CsvSerializer()::configure, SCHEMA_RESOLVER, 42);
        assertRefused(new CsvSerializer()::configure, SCHEMA_RESOLVER, String.class);
        assertRefused(new CsvSerializer()::configure, SCHEMA_HEADER_IDENTIFIERS, "SCHEMA_ID,NOPE");
        assertRefused(new CsvSerializer()::configure, SCHEMA_HEADER_IDENTIFIERS, List.of());
        assertRefused(new CsvSerializer()::configure, DefaultSchemaResolver.REGISTRY_URL, null);
        assertRefused(new CsvDeserializer()::configure, DESERIALIZED_TYPE, "no.such.Type");
    }

    @Test
    void serializeWritesThePayloadAndTheRegistrysSchemaId() {
        Map<String, Object> headers = new HashMap<>();
        // With no header identifiers configured, only SCHEMA_ID is written, as a Long holding the
        // registry's content id 1.
        byte[] payload = serializer().serialize("orders", ORDER, headers);
        assertEquals("1,apple,3", new String(payload, StandardCharsets.UTF_8));
        assertEquals(Map.of(SCHEMA_ID, 1L), headers);
    }

    @Test
    void serializeWritesTheConfiguredHeaders() {
        Map<String, Object> headers = new HashMap<>();
        // A single constant, not a collection, is accepted as the identifier set.
        serializer(SCHEMA_HEADER_IDENTIFIERS, SchemaHeaderId.SCHEMA_ID_STRING).serialize("orders", ORDER, headers);
        assertEquals(Map.of(SCHEMA_ID_STRING, "1"), headers);
        // The same header map is reused, so the expected map shows the second call's 42 replacing
        // the first call's "1"; the id and the resolver class are given as strings.
        serializer(SCHEMA_HEADER_IDENTIFIERS, List.of(SchemaHeaderId.values()), EXPLICIT_SCHEMA_ID, "42",
                SCHEMA_RESOLVER, DefaultSchemaResolver.class.getName()).serialize("orders", ORDER, headers);
        assertEquals(Map.of(SCHEMA_ID, 42L, SCHEMA_ID_STRING, "42"), headers);
    }

    @Test
    void serializeFailures() {
        // The registry answers 404 for an artifact it does not hold, which surfaces as
        // SerializationException.
        assertThrows(SerializationException.class, () -> serializer().serialize("unknown", ORDER));
        String message = assertThrows(SerializationException.class, () -> new CsvSerializer().serialize("orders", ORDER)).getMessage();
        assertEquals("Serializer is not configured", message);
    }

    @Test
    void resolvedSchemasAreKeptUntilClose() throws IOException {
        // An own registry, so stopping it leaves the class's shared one running.
        SchemaRegistryStub ownRegistry = startOrders();
        CsvSerializer serializer = new CsvSerializer();
        serializer.configure(Map.of(DefaultSchemaResolver.REGISTRY_URL, ownRegistry.url()));
        serializer.serialize("orders", ORDER);
        ownRegistry.stop();
        // Succeeds with the registry stopped, so the schema came from the resolver's cache.
        assertEquals("1,apple,3", new String(serializer.serialize("orders", ORDER), StandardCharsets.UTF_8));
        serializer.close();
        // After close the caches are empty and the registry is down, so the lookup fails.
        assertThrows(SerializationException.class, () -> serializer.serialize("orders", ORDER));
    }

    @Test
    void deserializeReadsWhatWasSerialized() {
        Map<String, Object> headers = new HashMap<>();
        // The space after the comma is trimmed away when the names are read.
        serializer(SCHEMA_HEADER_IDENTIFIERS, "SCHEMA_ID, SCHEMA_ID_STRING").serialize("orders", ORDER, headers);
        assertEquals(ORDER, deserialize(headers, DESERIALIZED_TYPE, Map.class));
        // The string header alone is enough to find the schema, with no deserialized type
        // configured.
        assertEquals(ORDER, deserialize(Map.of(SCHEMA_ID_STRING, "1")));
    }

    @Test
    void deserializeRefusesBadHeaders() {
        // SCHEMA_ID must be a number, not a string, and SCHEMA_ID_STRING must be parseable; a
        // valid SCHEMA_ID does not excuse a bad string.
        assertThrows(IllegalArgumentException.class, () -> deserialize(Map.of(SCHEMA_ID, "1")));
        assertThrows(IllegalArgumentException.class, () -> deserialize(Map.of(SCHEMA_ID_STRING, "one")));
        assertThrows(IllegalArgumentException.class, () -> deserialize(Map.of(SCHEMA_ID, 1, SCHEMA_ID_STRING, "one")));
        // No header at all gives no content id; id 99 is not among the registry's ids, so it
        // answers 404.
        assertThrows(SerializationException.class, () -> deserialize(Map.of()));
        assertThrows(SerializationException.class, () -> deserialize(Map.of(SCHEMA_ID, 99L)));
    }

    @Test
    void deserializeChecksTheType() {
        String message = assertThrows(SerializationException.class,
                () -> deserialize(Map.of(SCHEMA_ID, 1L), DESERIALIZED_TYPE, List.class)).getMessage();
        assertTrue(message.startsWith("Deserialized object is the wrong type"), message);
    }

    @Test
    void versionInfoIsFilledInAtBuildTime() {
        VersionInfo info = VersionInfo.getInfo();
        // The version must look like 1.2.3 with an optional suffix, and the revision 40 lowercase
        // hex digits.
        assertTrue(info.getVersion().matches("\\d+\\.\\d+\\.\\d+.*"), info.getVersion());
        assertTrue(info.getRevision().matches("[0-9a-f]{40}"), info.getRevision());
        assertEquals("serdes-common", info.getModule());
    }
}
