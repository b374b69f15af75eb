package com.jalverex.serdes.common.resolver.data;

/**
 * An object to serialize, with its metadata.
 *
 * @param <T> the type of the payload
 */
public interface Record<T> {

    /**
     * DefaultSchemaResolver reads only the destination name from this.
     */
    Metadata getMetadata();

    T getPayload();
}
