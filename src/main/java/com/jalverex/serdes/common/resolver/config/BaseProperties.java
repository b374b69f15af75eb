package com.jalverex.serdes.common.resolver.config;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Base of the configuration classes: reads typed values from a map of properties.
 * A value of the wrong kind throws {@link IllegalStateException}.
 */
public class BaseProperties {
    /**
     * Must be set before any getter is called; every getter reads from it.
     */
    protected Map<String, Object> config;

    /**
     * @param clazz the class to instantiate through its no-argument constructor
     * @param type the type that the class must be
     * @param key the configuration key the class was given under, for the error message
     * @return a new instance of clazz
     */
    public static Object createInstance(Class<?> clazz, Class<?> type, String key) {
        // Checked before instantiating, so a class of the wrong type is never constructed.
        if (!type.isAssignableFrom(clazz)) {
            throw new IllegalStateException(createErrorString("a " + type.getName(), key, clazz.getName()));
        }
        try {
            // Only a public no-argument constructor is found; an abstract class or a constructor
            // that throws also ends in IllegalStateException.
            return clazz.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(createErrorString("a class with a public no-argument constructor", key, clazz.getName()), e);
        }
    }

    public static String createErrorString(String expected, String key, Object value) {
        // E.g. ("a Long", "k", "abc") gives: Key "k" must be a Long, got: abc.
        return String.format("Key \"%s\" must be %s, got: %s", key, expected, value);
    }

    public Optional<Long> getOptionalLong(String key) {
        Object value = config.get(key);
        if (value == null) {
            return Optional.empty();
        }
        if (value instanceof Number) {
            // Fractions are truncated, e.g. 3.9 gives 3; negatives are accepted.
            return Optional.of(((Number) value).longValue());
        }
        if (value instanceof String) {
            try {
                // "42" gives 42; " 42" or "4.2" fails to parse and is refused.
                return Optional.of(Long.parseLong((String) value));
            } catch (NumberFormatException e) {
                // refused below
            }
        }
        throw new IllegalStateException(createErrorString("a Long or a String parseable as a Long", key, value));
    }

    /**
     * A missing key has a null value and is refused, with "got: null".
     */
    public Class<?> getClass(String key) {
        Object value = config.get(key);
        if (value instanceof Class) {
            return (Class<?>) value;
        }
        if (value instanceof String) {
            try {
                return Class.forName((String) value);
            } catch (ClassNotFoundException e) {
                // refused below
            }
        }
        throw new IllegalStateException(createErrorString("a Class or the name of a class", key, value));
    }

    /**
     * @return the constants given under key: one constant, a collection of constants or names, or comma-separated names
     */
    public <E extends Enum<E>> Set<E> getEnumSet(String key, Class<E> enumType) {
        Object value = config.get(key);
        // A missing key becomes a singleton of null and is refused. "" splits to one empty name,
        // also refused. An empty collection gives an empty set. Duplicates collapse.
        Collection<?> items = value instanceof Collection ? (Collection<?>) value
                : value instanceof String ? Arrays.asList(((String) value).split(",")) : Collections.singleton(value);
        Set<E> out = EnumSet.noneOf(enumType);
        for (Object item : items) {
            out.add(getConstant(enumType, item, key, value));
        }
        return out;
    }

    private static <E extends Enum<E>> E getConstant(Class<E> enumType, Object name, String key, Object value) {
        for (E constant : enumType.getEnumConstants()) {
            // Constants match by identity; names match after trimming, case-sensitively, so "
            // SCHEMA_ID" matches and "schema_id" does not.
            if (constant == name || name instanceof String && constant.name().equals(((String) name).trim())) {
                return constant;
            }
        }
        // The message shows the whole value, not just the item that failed.
        throw new IllegalStateException(createErrorString(
                "one or more of " + Arrays.toString(enumType.getEnumConstants()), key, value));
    }
}
