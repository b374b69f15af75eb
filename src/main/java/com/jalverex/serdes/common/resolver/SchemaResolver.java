package com.jalverex.serdes.common.resolver;

import com.jalverex.serdes.common.resolver.data.Record;
import com.jalverex.serdes.common.resolver.strategy.ArtifactReference;

import java.util.Map;

/**
 * Resolves the schemas that serializers and deserializers use.
 *
 * @param <T> the type of the objects that the schemas describe
 * @param <S> the parsed form of the schemas
 */
public interface SchemaResolver<T, S> {

    /**
     * @param properties configuration parameters
     * @throws IllegalStateException if a parameter is missing or invalid
     */
    void configure(Map<String, ?> properties);

    /**
     * Must be set before the first lookup; DefaultSchemaResolver parses every fetched schema with
     * it.
     */
    void setSchemaParser(SchemaParser<S, T> schemaParser);

    /**
     * @param record the record to serialize
     * @return the schema for the record's destination
     */
    SchemaLookUpResults<S> resolveSchema(Record<T> record);

    /**
     * @param reference the reference to the schema, as read from a message's headers
     * @return the schema it refers to
     */
    SchemaLookUpResults<S> resolveSchema(ArtifactReference reference);

    /**
     * In DefaultSchemaResolver this drops resolved schemas, so later lookups go back to the
     * registry.
     */
    void close();
}
