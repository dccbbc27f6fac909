// Stand-in for a Layer protocol (Thrift) struct: the error of a policy response.
package com.layer.transport.thrift.policy;

import java.util.Map;

public class Error {
    public int code;
    public String message;
    public Map<String, String> details;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Map<String, String> getDetails() {
        return details;
    }
}
