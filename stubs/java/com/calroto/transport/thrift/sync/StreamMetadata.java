// Stand-in for a Layer protocol (Thrift) struct: a stream's metadata.
package com.calroto.transport.thrift.sync;

import java.util.Map;

public class StreamMetadata {
    public Map<String, String> values;
}
