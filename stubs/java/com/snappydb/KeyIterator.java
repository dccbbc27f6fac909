// Stand-in for SnappyDB's KeyIterator: walks the keys found for a prefix, a batch at a time.
package com.snappydb;

import java.util.Arrays;

public class KeyIterator {
    private final String[] keys;
    private int position;

    KeyIterator(String[] keys) {
        this.keys = keys;
    }

    public boolean hasNext() {
        return position < keys.length;
    }

    public String[] next(int max) {
        int end = Math.min(keys.length, position + max);
        String[] batch = Arrays.copyOfRange(keys, position, end);
        position = end;
        return batch;
    }

    /**
     * Empty here; SnappyDB's close frees the native iterator.
     */
    public void close() {
    }
}
