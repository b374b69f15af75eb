/*
 * Keeps a record's metadata and payload in final fields set once by the constructor;
 * DefaultSchemaResolver.resolveSchema reads the destination name from a Record like this.
 */
package com.jalverex.serdes.common;

import com.jalverex.serdes.common.resolver.data.Metadata;
import com.jalverex.serdes.common.resolver.data.Record;

public class SerdeRecord<T> implements Record<T> {
    private final Metadata metadata;
    private final T payload;

    public SerdeRecord(Metadata metadata, T payload) {
        this.metadata = metadata;
        this.payload = payload;
    }

    @Override
    public Metadata getMetadata() {
        return metadata;
    }

    @Override
    public T getPayload() {
        return payload;
    }
}
