// Stand-in for a Layer protocol (Thrift) struct: a conversation stream.
package com.calroto.transport.thrift.sync;

public class Stream {
    public String id;
    public long seq;
}
