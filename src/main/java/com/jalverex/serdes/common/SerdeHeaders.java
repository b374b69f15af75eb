/*
 * Header keys that carry a schema id, one as a Long and one as a String.
 */
package com.jalverex.serdes.common;

public class SerdeHeaders {
    public static final String SCHEMA_ID = "solace.schema.schema-id";
    public static final String SCHEMA_ID_STRING = "solace.schema.schema-id-string";

    private SerdeHeaders() {
        // Constants only
    }
}
