/*
 * Immutable holder of one boxed Long, which may be null.
 */
package com.layer.transport.client;

/**
 * The position a sync response reached.
 */
public class SyncCursor {
    private final Long value;

    public SyncCursor(Long value) {
        this.value = value;
    }
}
