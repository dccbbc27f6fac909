// Stand-in for a Layer protocol (Thrift) struct: a stream's metadata.
package com.calroto.transport.thrift.sync;

public class StreamMetadata {
}
