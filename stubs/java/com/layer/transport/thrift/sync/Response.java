// Stand-in for a Layer protocol (Thrift) struct: a sync response.
package com.layer.transport.thrift.sync;

import java.util.Set;

public class Response {
    public Error error;
    public Long cursor;
    public Stream stream;
    public Set<Stream> streams;
    public StreamMetadata metadata;
    public Set<Content> contents;

    public Set<Content> getContents() {
        return contents;
    }
}
