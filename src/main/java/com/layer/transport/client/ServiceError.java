/*
 * Holds a service error's code, message and details, built from either the policy or the sync
 * Thrift error type by two matching factories that return null for a null error.
 */
package com.layer.transport.client;

import java.util.Map;

public class ServiceError {
    final ErrorCode code;
    final String message;
    final Map<String, String> details;

    protected ServiceError(ErrorCode code, String message, Map<String, String> details) {
        this.code = code;
        this.message = message;
        this.details = details;
    }

    public ErrorCode getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public static ServiceError fromPolicyError(com.layer.transport.thrift.policy.Error error) {
        // The numeric code is translated with ErrorCode.fromCode, and the details map reference is
        // stored as given.
        return error == null ? null : new ServiceError(ErrorCode.fromCode(error.getCode()),
                error.getMessage(), error.getDetails());
    }

    public static ServiceError fromSyncError(com.layer.transport.thrift.sync.Error error) {
        return error == null ? null : new ServiceError(ErrorCode.fromCode(error.getCode()),
                error.getMessage(), error.getDetails());
    }
}
