package com.jalverex.serdes.common;

import com.jalverex.serdes.SerializationException;
import com.jalverex.serdes.Serializer;
import com.jalverex.serdes.common.resolver.ParsedSchema;
import com.jalverex.serdes.common.resolver.SchemaLookUpResults;
import com.jalverex.serdes.common.resolver.SchemaParser;
import com.jalverex.serdes.common.resolver.SchemaResolver;
import com.jalverex.serdes.common.resolver.strategy.ArtifactReference;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * Abstract serializer which can be used with any deserialized Java objects
 * 
 * @param <T> the type of the deserialized java object
 * @param <S> the format of the cached schema object
 */
public abstract class AbstractSerializer<T, S> implements Serializer<T> {
    /**
     * When present, this id replaces the resolved content id in the written headers.
     */
    protected Optional<Long> explicitSchemaId = Optional.empty();
    protected SchemaResolver<T, S> schemaResolver;

    /**
     * Set by configure; null until then.
     */
    private BiConsumer<Map<String, Object>, Long> schemaHeaderIdentifiersHandler;

    protected AbstractSerializer() {
        // Nothing to do
    }

    /**
     * @param properties configuration parameters as detailed in {@link SerdeProperties}
     */
    @Override
    public void configure(Map<String, ?> properties) {
        SerdeProperties config = new SerdeProperties(properties);
        try {
            explicitSchemaId = config.getExplicitSchemaId();
            // Header identifiers are validated before the current resolver is closed, so a bad
            // value leaves the old resolver open.
            schemaHeaderIdentifiersHandler = buildSchemaHeaderIdentifiersHandler(config.getSchemaHeaderIdentifiers());

            Class<?> schemaResolverClass = config.getSchemaResolverClass();
            if (schemaResolver != null) {
                schemaResolver.close();
            }
            SchemaResolver<T, S> newSchemaResolver = SerdeProperties.createSchemaResolver(schemaResolverClass);
            newSchemaResolver.configure(properties);
            schemaResolver = newSchemaResolver;
        } catch (IllegalStateException e) {
            throw new IllegalArgumentException("Failed to parse Serde properties: " + e.getMessage(), e);
        }
    }

    /**
     * @param destinationName the destination name where the payload came from
     * @param object the deserialized object to be serialized
     * @param headers an existing map to add metadata about the serialized payload to, the metadata added is defined
     *                as constants in {@link SerdeHeaders}.
     * @return the serialized byte array representing the deserialized object
     * @throws SerializationException if anything goes wrong during serialization
     */
    @Override
    public byte[] serialize(String destinationName, T object, Map<String, Object> headers) {
        if (schemaResolver == null) {
            throw new SerializationException("Serializer is not configured");
        }
        // The schema is resolved before any bytes are written. Output goes to an in-memory buffer
        // that is returned whole.
        SchemaLookUpResults<S> schemaLookUpResults = schemaResolver.resolveSchema(new SerdeRecord<>(new SerdeMetadata(destinationName), object));
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        serializePayload(schemaLookUpResults.getParsedSchema(), object, os);
        // Headers are updated only after serializePayload returns, so a failed serialization
        // leaves them untouched.
        if (headers != null) {
            updateHeaders(headers, schemaLookUpResults.getArtifactReference());
        }
        return os.toByteArray();
    }

    /**
     * @param destinationName the destination name where the payload came from
     * @param object the deserialized object to be serialized
     * @return the serialized byte array representing the deserialized object
     * @throws SerializationException if anything goes wrong during serialization
     */
    @Override
    public byte[] serialize(String destinationName, T object) {
        return serialize(destinationName, object, null);
    }

    /**
     * Convert the deserialized object to the serialized payload. Must be provided by concrete class.
     * @param schema the schema object in an intermediate form used to help the serializer know how to parse the
     *               payload. If no schema information is required for the serialization type this can be ignored
     * @param object the deserialized object to be serialized
     * @param os the output stream to write the serialized payload to 
     * @throws SerializationException if anything goes wrong during serialization
     */
    protected abstract void serializePayload(ParsedSchema<S> schema, T object, OutputStream os);

    /**
     * Updates the map of metadata associated with a serialized byte array payload.
     * The schema <i>id</i> is added to the map. The mappings are defined as constants in {@link SerdeHeaders}.
     *
     * @param headers a map of headers to update.
     * @param reference the cached schema information. Used to determine the schema <i>id</i>.
     *                  The schema <i>id</i> takes either the contentId of the <b>reference</b> or the result provided by the
     *                  {@link #explicitSchemaId}. The headers written are defined by the configured schema header identifiers,
     *                  {@link SchemaHeaderId#SCHEMA_ID} and/or {@link SchemaHeaderId#SCHEMA_ID_STRING}.
     *                  The headers take the {@link Long} and {@link String} representation respectively for consumption by the header consumer.
     */
    protected void updateHeaders(Map<String, Object> headers, ArtifactReference reference) {
        // orElse evaluates getContentId every time, so reference must be non-null even with an
        // explicit id. Example: explicit id 5 and content id 12 write 5.
        long schemaId = explicitSchemaId.orElse(reference.getContentId());
        schemaHeaderIdentifiersHandler.accept(headers, schemaId);
    }

    /**
     * An empty set is rejected. With both identifiers, id 12 is written as Long 12 under SCHEMA_ID
     * and as "12" under SCHEMA_ID_STRING.
     */
    BiConsumer<Map<String, Object>, Long> buildSchemaHeaderIdentifiersHandler(Set<SchemaHeaderId> schemaHeaderIdentifiers) {
        if(schemaHeaderIdentifiers.isEmpty()) {
            throw new IllegalArgumentException(String.format("Key \"%s\" cannot be an empty EnumSet", SerdeProperties.SCHEMA_HEADER_IDENTIFIERS));
        }
        boolean hasSchemaId = schemaHeaderIdentifiers.contains(SchemaHeaderId.SCHEMA_ID);
        boolean hasSchemaIdString = schemaHeaderIdentifiers.contains(SchemaHeaderId.SCHEMA_ID_STRING);
        if(hasSchemaId && hasSchemaIdString) {
            return (headers, schemaId) -> {
                headers.put(SerdeHeaders.SCHEMA_ID, schemaId);
                headers.put(SerdeHeaders.SCHEMA_ID_STRING, String.valueOf(schemaId));
            };
        } else if (hasSchemaId) {
            return (headers, schemaId) -> {
                headers.put(SerdeHeaders.SCHEMA_ID, schemaId);
            };
        } else if (hasSchemaIdString) {
            return (headers, schemaId) -> {
                headers.put(SerdeHeaders.SCHEMA_ID_STRING, String.valueOf(schemaId));
            };
        } else {
            throw new IllegalArgumentException(
                    String.format(
                            "Invalid configuration for key \"%s\". The provided set must contain at least one of the supported identifiers: %s",
                            SerdeProperties.SCHEMA_HEADER_IDENTIFIERS, Arrays.toString(SchemaHeaderId.values())));
        }
    }

    /**
     * Call only after configure; before that schemaResolver is null.
     */
    protected void setSchemaParser(SchemaParser<S, T> schemaParser) {
        schemaResolver.setSchemaParser(schemaParser);
    }

    @Override
    public void close() {
        if (schemaResolver != null) {
            schemaResolver.close();
        }
    }
}
