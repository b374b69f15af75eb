package com.jalverex.serdes.common.resolver.data;

/**
 * What is known of a record besides its payload.
 */
public interface Metadata {

    /**
     * DefaultSchemaResolver uses this as the registry artifact id.
     */
    String getDestinationName();
}
