package com.renleren.common.utils;

/**
 * A map that can also be looked up by value (getKey), backed by two hash maps.
 */
public class DualHashBidiMap<K, V> extends org.apache.commons.collections4.bidimap.DualHashBidiMap<K, V> {
    public DualHashBidiMap() {
        super();
    }
}
