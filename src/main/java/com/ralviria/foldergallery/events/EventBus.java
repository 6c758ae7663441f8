/*
 * A single process-wide instance backed by a ConcurrentHashMap, so screens may read and write it
 * from any thread. post is the same as put.
 */
package com.ralviria.foldergallery.events;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A key/value store shared by the screens: one screen posts a value, another reads it later.
 */
public class EventBus {
    private static final EventBus instance = new EventBus();
    private final ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<>();

    public static EventBus getInstance() {
        return instance;
    }

    public void put(String key, Object value) {
        // Null keys or null values throw NullPointerException here.
        values.put(key, value);
    }

    public void post(String key, Object value) {
        put(key, value);
    }

    /**
     * Returns the value stored under key, or fallback when there is none.
     */
    public <T> T get(String key, Class<T> type, T fallback) {
        Object value = values.get(key);
        // type.cast throws ClassCastException when the stored value is of another type.
        return value == null ? fallback : type.cast(value);
    }
}
