/*
 * Maps HTTP statuses and local failure kinds to result codes, and tags each code with a category
 * so that callers can tell success from recoverable client or server failures and from
 * unrecoverable ones. fromHttpStatus first matches statuses that have a dedicated value, then
 * falls back by hundred-range.
 */
package com.layer.transport.client;

/**
 * Result codes of the client's HTTP responses and local failures, each grouped under a {@link ResultCategory}.
 */
public enum ResultCode {
    // 2xx: Success
    OK(ResultCategory.SUCCESS),
    CREATED(ResultCategory.SUCCESS),
    NO_CONTENT(ResultCategory.SUCCESS),
    PARTIAL(ResultCategory.SUCCESS),
    /**
     * Any 2xx status other than 200, 201, 204 and 206 lands here, for example 202, and it still
     * counts as success.
     */
    UNEXPECTED_2xx(ResultCategory.SUCCESS),

    // client recoverable
    ENHANCE_YOUR_CALM(ResultCategory.RECOVERABLE_CLIENT),   // 420
    /**
     * CONNECTION_ERROR and MISMATCH_ERROR have no status case in fromHttpStatus, so they are only
     * produced by naming them directly.
     */
    CONNECTION_ERROR(ResultCategory.RECOVERABLE_CLIENT),
    MISMATCH_ERROR(ResultCategory.RECOVERABLE_CLIENT),

    // 5xx: server
    SERVER_ERROR(ResultCategory.RECOVERABLE_SERVER),
    UNEXPECTED_5xx(ResultCategory.RECOVERABLE_SERVER),
    SERVICE_UNAVAILABLE(ResultCategory.RECOVERABLE_SERVER),

    // assorted/unexpected, mostly unrecoverable
    UNEXPECTED_1xx(ResultCategory.UNRECOVERABLE_UNSPECIFIED),
    UNEXPECTED_3xx(ResultCategory.UNRECOVERABLE_UNSPECIFIED),
    INVALID_REQUEST(ResultCategory.UNRECOVERABLE_SPECIFIED),    // 400
    UNAUTHORIZED(ResultCategory.UNRECOVERABLE_SPECIFIED),       // 401
    FORBIDDEN(ResultCategory.UNRECOVERABLE_SPECIFIED),          // 403
    NOT_FOUND(ResultCategory.UNRECOVERABLE_SPECIFIED),          // 404
    CONFLICT(ResultCategory.UNRECOVERABLE_SPECIFIED),           // 409
    UNEXPECTED_4xx(ResultCategory.UNRECOVERABLE_UNSPECIFIED),
    /**
     * SSL_PINNING_ERROR, like INVALID_RESPONSE and PROTOCOL_ERROR, is never returned by
     * fromHttpStatus.
     */
    SSL_PINNING_ERROR(ResultCategory.UNRECOVERABLE_UNSPECIFIED),
    UNKNOWN(ResultCategory.UNRECOVERABLE_UNSPECIFIED),

    // dedicated (i.e. no HTTP code)
    INVALID_RESPONSE(ResultCategory.UNRECOVERABLE_SPECIFIED),
    PROTOCOL_ERROR(ResultCategory.UNRECOVERABLE_SPECIFIED),
    ;

    /**
     * The recoverable side is split by whether the client or the server side failed.
     */
    public enum ResultCategory {
        SUCCESS,
        RECOVERABLE_CLIENT,
        RECOVERABLE_SERVER,
        UNRECOVERABLE_SPECIFIED,
        UNRECOVERABLE_UNSPECIFIED,
    }

    /**
     * Set once per constant by the constructor; there is no getter, so only code in this package
     * can read it.
     */
    ResultCategory category;

    ResultCode(ResultCategory category) {
        this.category = category;
    }

    //--------------------------------------------------------------------------------------------------------------------

    /**
     * @return ResultCode corresponding to given HTTP status code.
     * Status codes without a dedicated value map to the UNEXPECTED_ value of their range (e.g. 305 -> UNEXPECTED_3xx),
     * codes below 100 or from 600 on map to UNKNOWN.
     */
    public static ResultCode fromHttpStatus(int status) {
        ResultCode result;
        // Exact statuses are checked first; only statuses without a case fall through to the range
        // test in default.
        switch (status) {
            case 200:
                result = OK;
                break;
            case 201:
                result = CREATED;
                break;
            case 204:
                result = NO_CONTENT;
                break;
            case 206:
                result = PARTIAL;
                break;
            case 400:
                result = INVALID_REQUEST;
                break;
            case 401:
                result = UNAUTHORIZED;
                break;
            case 403:
                result = FORBIDDEN;
                break;
            case 404:
                result = NOT_FOUND;
                break;
            case 409:
                result = CONFLICT;
                break;
            // 420 is the only 4xx status mapped to a recoverable category; a neighbour such as 429
            // falls to UNEXPECTED_4xx, which is unrecoverable.
            case 420:
                result = ENHANCE_YOUR_CALM;
                break;
            case 500:
                result = SERVER_ERROR;
                break;
            // Other 5xx statuses, for example 502, become UNEXPECTED_5xx, which is still
            // RECOVERABLE_SERVER.
            case 503:
                result = SERVICE_UNAVAILABLE;
                break;
            default:
                // Trace: 302 fails the <100, <200 and <300 tests and passes <400, giving
                // UNEXPECTED_3xx; 202 gives UNEXPECTED_2xx; 600 or a negative status gives
                // UNKNOWN.
                result = (status < 100 ? UNKNOWN :
                        status < 200 ? UNEXPECTED_1xx :
                                status < 300 ? UNEXPECTED_2xx :
                                        status < 400 ? UNEXPECTED_3xx :
                                                status < 500 ? UNEXPECTED_4xx :
                                                        status < 600 ? UNEXPECTED_5xx : UNKNOWN);
                break;
        }

        return result;
    }
}
