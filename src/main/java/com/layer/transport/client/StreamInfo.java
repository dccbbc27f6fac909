/*
 * Copies the id and sequence out of a Stream when built, so later changes to that struct do not
 * reach it.
 */
package com.layer.transport.client;

import com.layer.transport.thrift.sync.Stream;

/**
 * A synced stream's id and sequence, taken from its protocol struct.
 */
public class StreamInfo {
    private final String id;
    private final long seq;

    public StreamInfo(Stream stream) {
        this.id = stream.id;
        this.seq = stream.seq;
    }
}
