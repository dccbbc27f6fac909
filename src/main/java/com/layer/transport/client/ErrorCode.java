/*
 * Maps the integer codes of service errors to named constants.
 */
package com.layer.transport.client;

/**
 * Error codes a service error carries. Codes without a value of their own map to UNKNOWN.
 */
public enum ErrorCode {
    UNKNOWN(0),
    INVALID_REQUEST(1),
    AUTHENTICATION_REQUIRED(2),
    NOT_FOUND(3),
    CONFLICT(4),
    INTERNAL_ERROR(5);

    private final int code;

    ErrorCode(int code) {
        this.code = code;
    }

    /**
     * Linear scan over the constants; for example, fromCode(3) gives NOT_FOUND, and fromCode(9)
     * falls through to UNKNOWN.
     */
    public static ErrorCode fromCode(int code) {
        for (ErrorCode errorCode : values()) {
            if (errorCode.code == code) {
                return errorCode;
            }
        }
        return UNKNOWN;
    }
}
