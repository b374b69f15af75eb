package com.jalverex.serdes.common;

import com.jalverex.serdes.Deserializer;
import com.jalverex.serdes.SerializationException;
import com.jalverex.serdes.common.resolver.ParsedSchema;
import com.jalverex.serdes.common.resolver.SchemaLookUpResults;
import com.jalverex.serdes.common.resolver.SchemaParser;
import com.jalverex.serdes.common.resolver.SchemaResolver;
import com.jalverex.serdes.common.resolver.strategy.ArtifactReference;
import com.jalverex.serdes.common.resolver.strategy.ArtifactReferenceBuilder;

import java.util.Map;

/**
 * Abstract deserializer which can be used with any serialized data
 * 
 * @param <T> the type of the deserialized java object
 * @param <S> the format of the cached schema object
 */
public abstract class AbstractDeserializer<T, S> implements Deserializer<T> {
    /**
     * Stays null until configure succeeds; deserialize rejects calls while it is null.
     */
    protected SchemaResolver<T, S> schemaResolver;
    /**
     * Null means no type check is done on the deserialized result.
     */
    protected Class<T> deserializedType;

    protected AbstractDeserializer() {
        // Nothing to do
    }

    /**
     * @param properties configuration parameters as detailed in {@link SerdeProperties}
     */
    @SuppressWarnings("unchecked")
    @Override
    public void configure(Map<String, ?> properties) {
        SerdeProperties config = new SerdeProperties(properties);
        try {
            // The resolver class is read before the current resolver is closed, so a bad resolver
            // setting fails while the old resolver is still open.
            Class<?> schemaResolverClass = config.getSchemaResolverClass();
            if (schemaResolver != null) {
                schemaResolver.close();
            }
            SchemaResolver<T, S> newSchemaResolver = SerdeProperties.createSchemaResolver(schemaResolverClass);
            newSchemaResolver.configure(properties);
            // The field is replaced only after the new resolver has been configured.
            schemaResolver = newSchemaResolver;

            deserializedType = (Class<T>) config.getDeserializedType();
        } catch (IllegalStateException e) {
            // Property parsing reports errors as IllegalStateException; callers of configure see
            // IllegalArgumentException, with the original kept as the cause.
            throw new IllegalArgumentException("Failed to parse Serde properties: " + e.getMessage(), e);
        }
    }

    /**
     * @param destinationName the destination name where the payload came from
     * @param payload the serialized byte array as returned from {@link com.jalverex.serdes.Serializer}
     * @return the deserialized object represented by the payload
     * @throws SerializationException if anything goes wrong during deserialization
     */
    @Override
    public T deserialize(String destinationName, byte[] payload) {
        return deserialize(destinationName, payload, null);
    }

    /**
     * @param destinationName the destination name where the payload came from
     * @param payload the serialized byte array as returned from {@link com.jalverex.serdes.Serializer}
     * @param headers a map of headers which may contain information about the payload in form of metadata.
     *                The schema-id headers should be a {@link Long} or {@link String} and their names are defined as constants in {@link SerdeHeaders}.
     * @return the deserialized object represented by the payload
     * @throws SerializationException if anything goes wrong during deserialization
     */
    @Override
    public T deserialize(String destinationName, byte[] payload, Map<String, Object> headers) {
        // Headers are checked before the configured check, so a bad schema-id header raises
        // IllegalArgumentException even when unconfigured. The reference is null when headers are
        // null or hold no schema-id key.
        ArtifactReference artifactReference = getArtifactReference(destinationName, payload, headers);
        if (schemaResolver == null) {
            throw new SerializationException("Deserializer is not configured");
        }
        SchemaLookUpResults<S> results = schemaResolver.resolveSchema(artifactReference);

        T result = deserializePayload(results.getParsedSchema(), payload, headers);
        // A null result skips the check. A null deserializedType disables it.
        if (result != null && deserializedType != null && !deserializedType.isInstance(result)) {
            throw new SerializationException("Deserialized object is the wrong type. Got " + result.getClass().getName()
                    + ", expected " + deserializedType.getName());
        }

        return result;
    }

    /**
     * Only a String value counts. For example, "42" gives 42, while "abc" or an Integer 42 gives
     * null.
     */
    private static Long getHeaderContentIdFromString(final String key, final Map<String, Object> headers) {
        if (headers == null) return null;

        final Object schemaIdHeader = headers.get(key);
        if (schemaIdHeader == null) return null;
        if (schemaIdHeader instanceof String) {
            try {
                return Long.parseLong((String) schemaIdHeader);
            } catch (NumberFormatException e) {// otherwise it isn't a long.
                return null;
            }
        }

        return null;
    }

    /**
     * Only a real Long counts. An Integer or a String with the same digits gives null.
     */
    private static Long getHeaderContentIdFromLong(final String key, final Map<String, Object> headers) {
        if (headers == null) return null;

        final Object schemaIdHeader = headers.get(key);
        if (schemaIdHeader == null) return null;
        if (schemaIdHeader instanceof Long) {
            return (Long) schemaIdHeader;
        }

        return null;
    }

    /**
     * Factory method for building artifact reference from headers.
     * @param destinationName name of the destination for error message information.
     * @param payload for error message information.
     * @param headers which contains the schema-id.
     * @return artifact reference for the given schema-id header into a builder, or null if not found.
     * @throws IllegalArgumentException if either both headers present or either has invalid value.
     */
    protected ArtifactReference getArtifactReference(final String destinationName, final byte[] payload, final Map<String, Object> headers) {
        // Order matters: a usable Long SCHEMA_ID wins and SCHEMA_ID_STRING is then not looked at.
        // Errors arise only when neither key yields an id but at least one key is present. A key
        // mapped to null also counts as present.
        boolean hasLongHeader = false;
        boolean hasStringHeader = false;

        if (headers == null) return null;

        Long headerContentId = getHeaderContentIdFromLong(SerdeHeaders.SCHEMA_ID, headers);
        if (headerContentId != null) {
            return new ArtifactReferenceBuilder()
                    .contentId(headerContentId)
                    .build();
        } else {
            headerContentId = getHeaderContentIdFromString(SerdeHeaders.SCHEMA_ID_STRING, headers);
            if (headerContentId != null) {
                return new ArtifactReferenceBuilder()
                        .contentId(headerContentId)
                        .build();
            }
        }

        hasLongHeader = headers.containsKey(SerdeHeaders.SCHEMA_ID);
        hasStringHeader = headers.containsKey(SerdeHeaders.SCHEMA_ID_STRING);

        // Both keys present and neither usable, e.g. Integer 7 and "x", gives one combined error.
        // Payload length is shown as -1 when payload is null.
        if (hasLongHeader && hasStringHeader) {
            throw new IllegalArgumentException(
                    String.format(
                            "Headers %s[%s] and %s[%s] are invalid for use for destination[%s] and payload[len=%d]",
                            SerdeHeaders.SCHEMA_ID, headers.get(SerdeHeaders.SCHEMA_ID),
                            SerdeHeaders.SCHEMA_ID_STRING, headers.get(SerdeHeaders.SCHEMA_ID_STRING),
                            destinationName, payload != null ? payload.length : -1));
        } else if (hasLongHeader) {
            throw new IllegalArgumentException(
                    String.format(
                            "Header %s[%s] must be a Long for destination[%s] and payload[len=%d]",
                            SerdeHeaders.SCHEMA_ID, headers.get(SerdeHeaders.SCHEMA_ID),
                            destinationName, payload != null ? payload.length : -1));
        } else if (hasStringHeader) {
            throw new IllegalArgumentException(
                    String.format(
                            "Header %s[%s] must be a String parseable as a Long for destination[%s] and payload[len=%d]",
                            SerdeHeaders.SCHEMA_ID_STRING, headers.get(SerdeHeaders.SCHEMA_ID_STRING),
                            destinationName, payload != null ? payload.length : -1));
        }

        return null;
    }

    /**
     * Call only after configure; before that schemaResolver is null.
     */
    protected void setSchemaParser(SchemaParser<S, T> schemaParser) {
        schemaResolver.setSchemaParser(schemaParser);
    }

    /**
     * Convert the serialized payload to the deserialized object. Must be provided by concrete class.
     * @param schema the schema object in an intermediate form used to help the deserializer know how to parse the
     *               payload. If no schema information is required for the serialization type this can be ignored
     * @param payload the serialized byte array as returned from {@link com.jalverex.serdes.Serializer}
     * @param headers a map of headers whose values are the same as those passed to
     *                {@link #deserialize(String, byte[], java.util.Map)}
     * @return the deserialized object represented by the payload
     * @throws SerializationException if anything goes wrong during deserialization
     */
    protected abstract T deserializePayload(ParsedSchema<S> schema, byte[] payload, Map<String, Object> headers);

    /**
     * Does nothing if configure was never called.
     */
    @Override
    public void close() {
        if (schemaResolver != null) {
            schemaResolver.close();
        }
    }
}
