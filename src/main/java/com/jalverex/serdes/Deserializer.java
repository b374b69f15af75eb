package com.jalverex.serdes;

import java.util.Map;

/**
 * Converts the byte array payload of a message back to an object of type {@code T}.
 *
 * @param <T> the type of the deserialized object
 */
public interface Deserializer<T> {

    /**
     * @param properties the deserializer's configuration
     */
    void configure(Map<String, ?> properties);

    /**
     * Without headers this form gets none of the metadata the serializer added; only the
     * three-argument form receives it.
     */
    T deserialize(String destinationName, byte[] payload);

    /**
     * @param headers the message headers, holding the metadata that the serializer added
     */
    T deserialize(String destinationName, byte[] payload, Map<String, Object> headers);

    void close();
}
