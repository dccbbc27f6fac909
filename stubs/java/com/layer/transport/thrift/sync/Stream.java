// Stand-in for a Layer protocol (Thrift) struct: a conversation stream.
package com.layer.transport.thrift.sync;

public class Stream {
    public String id;
    public long seq;
}
