// Stand-in for a Layer protocol (Thrift) struct: a policy response.
package com.layer.transport.thrift.policy;

import java.util.Map;

public class Response {
    public Error error;
    public Map<String, Long> timestamps;

    public Map<String, Long> getTimestamps() {
        return timestamps;
    }
}
