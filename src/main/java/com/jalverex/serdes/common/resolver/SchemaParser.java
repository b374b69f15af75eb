package com.jalverex.serdes.common.resolver;

/**
 * Parses the raw schema held by the registry. Provided by the concrete serde.
 *
 * @param <S> the parsed form of the schema
 * @param <T> the type of the objects that the schema describes
 */
public interface SchemaParser<S, T> {

    /**
     * DefaultSchemaResolver calls this once per content id and keeps the result until close.
     */
    S parseSchema(byte[] rawSchema);
}
