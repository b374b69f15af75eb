package com.jalverex.serdes;

import java.util.Map;

/**
 * Converts objects of type {@code T} to the byte array payload of a message.
 *
 * @param <T> the type of the object to serialize
 */
public interface Serializer<T> {

    /**
     * @param properties the serializer's configuration
     */
    void configure(Map<String, ?> properties);

    /**
     * This form has no headers map, so the serializer has nowhere to write its metadata.
     */
    byte[] serialize(String destinationName, T object);

    /**
     * @param headers a map of message headers that the serializer adds its metadata to
     */
    byte[] serialize(String destinationName, T object, Map<String, Object> headers);

    void close();
}
