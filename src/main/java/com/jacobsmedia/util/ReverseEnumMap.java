package com.jacobsmedia.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds an enum constant from the value that its convert() gives.
 */
public class ReverseEnumMap<E extends Enum<E> & EnumConverter<E, V>, V> {

    private final Map<V, E> map = new HashMap<>();

    public ReverseEnumMap(Class<E> enumType) {
        for (E constant : enumType.getEnumConstants()) {
            // When two constants give the same value, the later one in declaration order is the
            // one found.
            map.put(constant.convert(), constant);
        }
    }

    /**
     * Null when no constant has the value.
     */
    public E get(V value) {
        return map.get(value);
    }
}
