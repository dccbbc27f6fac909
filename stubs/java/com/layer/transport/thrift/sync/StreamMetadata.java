// Stand-in for a Layer protocol (Thrift) struct: a stream's metadata.
package com.layer.transport.thrift.sync;

public class StreamMetadata {
}
