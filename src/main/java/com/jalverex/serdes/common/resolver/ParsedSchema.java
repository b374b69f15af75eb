package com.jalverex.serdes.common.resolver;

/**
 * A schema in its parsed form, with the raw bytes it was parsed from.
 *
 * @param <S> the parsed form of the schema
 */
public class ParsedSchema<S> {
    private final S parsedSchema;
    /**
     * Stored and returned as is, not copied.
     */
    private final byte[] rawSchema;

    public ParsedSchema(S parsedSchema, byte[] rawSchema) {
        this.parsedSchema = parsedSchema;
        this.rawSchema = rawSchema;
    }

    public S getParsedSchema() {
        return parsedSchema;
    }

    public byte[] getRawSchema() {
        return rawSchema;
    }
}
