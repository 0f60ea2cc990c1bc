/*
 * A runtime exception whose message is "Reason: detail" and whose detail holds the text from the
 * server or the cause. parse reads the "type" and "message" fields of an error body and maps type
 * through Reason.fromCode. When either field is missing, it uses InternalError with the whole body
 * as the detail.
 */
package org.zennovia.sdk.internal.networking;

import org.zennovia.sdk.internal.JsonData;

public class ZennoviaHttpError extends RuntimeException {

    public String detail;

    public ZennoviaHttpError(Reason reason, String detail) {
        super(reason.name() + ": " + detail);
        this.detail = detail;
    }

    public static ZennoviaHttpError parse(ZennoviaHttpResponse response) {
        JsonData body = response.getBody();
        String type = body.get("type");
        String message = body.get("message");

        // Both fields must be present. The null check on type also keeps fromCode from switching
        // on null, which would throw NullPointerException.
        if (type != null && message != null) {
            return new ZennoviaHttpError(Reason.fromCode(type), message);
        }
        return new ZennoviaHttpError(Reason.InternalError, body.toString());
    }

    public String getDetailedMessage() {
        return detail;
    }

    /**
     * RequestFailed, NoNetwork and InvalidResponse are raised by the client and response code; the
     * other reasons come from fromCode.
     */
    public enum Reason {
        RequestFailed,
        NoNetwork,
        InvalidResponse,
        InternalError,
        AuthError,
        InvalidRequest,
        DAuthViolation,
        TransactionFail;

        public static Reason fromCode(String code) {
            switch (code) {
                case "authentication_error":
                    return AuthError;
                case "invalid_request_error":
                    return InvalidRequest;
                case "dauth_violated_error":
                    return DAuthViolation;
                case "transaction_error":
                    return TransactionFail;
                // Unknown server codes fall back to InternalError instead of failing.
                default:
                    return InternalError;
            }
        }
    }
}
