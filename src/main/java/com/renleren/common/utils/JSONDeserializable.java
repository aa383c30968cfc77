package com.renleren.common.utils;

/**
 * A model parsed from JSON that finishes its own set-up once parsing is done.
 */
public interface JSONDeserializable {
    void afterDeserialization();
}
