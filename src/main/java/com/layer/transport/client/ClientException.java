/*
 * Checked exception that records where a failure came from, its ResultCode and an optional
 * ErrorCode, beside the usual message and cause; each of the shorter constructors passes a null
 * errorCode into the five-argument one.
 */
package com.layer.transport.client;

public class ClientException extends Exception {
    final ErrorOrigin source;
    final ResultCode resultCode;
    final ErrorCode errorCode;

    public ClientException(ErrorOrigin source, ResultCode resultCode, Throwable cause) {
        // With only a cause given, the message becomes the result code's constant name, such as
        // "NOT_FOUND".
        this(source, resultCode, null, resultCode.toString(), cause);
    }

    public ClientException(ErrorOrigin source, ResultCode resultCode, String message) {
        this(source, resultCode, null, message, null);
    }

    public ClientException(ErrorOrigin source, ResultCode resultCode, String message, Throwable cause) {
        this(source, resultCode, null, message, cause);
    }

    public ClientException(ErrorOrigin source, ResultCode resultCode, ErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.source = source;
        this.resultCode = resultCode;
        this.errorCode = errorCode;
    }

    public ErrorOrigin getSource() {
        return source;
    }

    public ResultCode getResultCode() {
        return resultCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
