/*
 * Names the two schema-id header forms: Long and String.
 */
package com.jalverex.serdes.common;

public enum SchemaHeaderId {
    SCHEMA_ID, SCHEMA_ID_STRING
}
