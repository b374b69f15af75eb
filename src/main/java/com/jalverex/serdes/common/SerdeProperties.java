/*
 * Wraps a serde property map, layering caller values over shared defaults and reading them back as
 * typed values through the base class helpers. Every constructor starts from a fresh copy of the
 * defaults and then overwrites keys, so later maps win. createSchemaResolver builds the configured
 * resolver class through the base class helper, and the serializers and deserializers call these
 * getters during configure.
 */
package com.jalverex.serdes.common;

import com.jalverex.serdes.common.resolver.DefaultSchemaResolver;
import com.jalverex.serdes.common.resolver.SchemaResolver;
import com.jalverex.serdes.common.resolver.config.BaseProperties;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class SerdeProperties extends BaseProperties {
    public static final String EXPLICIT_SCHEMA_ID = "solace.registry.explicit-schema-id";
    public static final String SCHEMA_RESOLVER = "solace.registry.schema-resolver";
    public static final String DESERIALIZED_TYPE = "solace.registry.deserialized-type";
    public static final String SCHEMA_HEADER_IDENTIFIERS= "solace.registry.schema-header-identifiers";

    /**
     * Keys with null values are still stored, so each key is present in every map built from these
     * defaults.
     */
    private static final HashMap<String, Object> DEFAULT_MAP = new HashMap<>();
    static {
        DEFAULT_MAP.put(EXPLICIT_SCHEMA_ID, null);
        DEFAULT_MAP.put(SCHEMA_RESOLVER, DefaultSchemaResolver.class);
        DEFAULT_MAP.put(DESERIALIZED_TYPE, null);
        // By default only the Long form of the schema id is selected.
        DEFAULT_MAP.put(SCHEMA_HEADER_IDENTIFIERS, SchemaHeaderId.SCHEMA_ID);
    }

    /**
     * Returns a copy so an instance can change its map without altering the shared defaults.
     */
    public static Map<String, Object> getDefaults() {
        return new HashMap<>(DEFAULT_MAP);
    }

    public SerdeProperties() {
        config = getDefaults();
    }

    public SerdeProperties(Map<String, ?> map) {
        this();
        // Caller entries replace defaults that have the same key, including entries whose value is
        // null.
        config.putAll(map);
    }

    protected SerdeProperties(Map<String, ?> extraDefaults, Map<String, ?> map) {
        // Extra defaults go over the standard defaults, then the map goes over both; for a key
        // present in all three, the map's value wins.
        this(extraDefaults);
        config.putAll(map);
    }

    @SuppressWarnings("unchecked")
    public static <T, S> SchemaResolver<T, S> createSchemaResolver(Class<?> clazz) {
        return (SchemaResolver<T, S>) createInstance(clazz, SchemaResolver.class, SCHEMA_RESOLVER);
    }

    public Optional<Long> getExplicitSchemaId() {
        Optional<Long> out = getOptionalLong(EXPLICIT_SCHEMA_ID);
        // A negative id such as -1 raises IllegalStateException, which the serializer's configure
        // turns into IllegalArgumentException.
        if (out.isPresent() && out.get() < 0)
            throw new IllegalStateException(createErrorString("non-negative", EXPLICIT_SCHEMA_ID, out.get().toString()));
        return out;
    }

    public Class<?> getSchemaResolverClass() {
        return getClass(SCHEMA_RESOLVER);
    }

    public Class<?> getDeserializedType() {
        // An absent or null type returns null early, and the deserializer then skips its instance
        // check on results.
        if (config.get(DESERIALIZED_TYPE) == null)
            return null;
        return getClass(DESERIALIZED_TYPE);
    }

    public Set<SchemaHeaderId> getSchemaHeaderIdentifiers() {
        return getEnumSet(SCHEMA_HEADER_IDENTIFIERS, SchemaHeaderId.class);
    }
}
