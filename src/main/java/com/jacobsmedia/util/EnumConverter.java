package com.jacobsmedia.util;

/**
 * An enum whose constants each stand for a value of type V, such as the number stored in JSON.
 */
public interface EnumConverter<E extends Enum<E> & EnumConverter<E, V>, V> {

    /**
     * The value this constant stands for; ReverseEnumMap looks constants up by it.
     */
    V convert();
}
