/*
 * Wraps a destination name as record metadata that is passed to schema resolution; the name is
 * fixed at construction and shown by toString.
 */
package com.jalverex.serdes.common;

import com.jalverex.serdes.common.resolver.data.Metadata;

public class SerdeMetadata implements Metadata {
    private final String destinationName;

    public SerdeMetadata(String destinationName) {
        this.destinationName = destinationName;
    }

    @Override
    public String getDestinationName() {
        return destinationName;
    }

    @Override
    public String toString() {
        return "Metadata[destinationName="+destinationName+"]";
    }
}
