package com.jalverex.serdes;

/**
 * Thrown when a payload cannot be serialized or deserialized.
 */
public class SerializationException extends RuntimeException {

    /**
     * Unchecked, so serialize and deserialize can throw it without declaring it.
     */
    public SerializationException(String message) {
        super(message);
    }

    public SerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
