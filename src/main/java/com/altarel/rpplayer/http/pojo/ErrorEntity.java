package com.altarel.rpplayer.http.pojo;

/**
 * Error body of the cloud and the PC app, e.g.
 * {"type":"error","code":"unauthorized","message":"Invalid user token"} or, for the device limit,
 * {"type":"error","code":"forbidden","subcode":"device_limit_exceeded","message":"...","value":"5"}.
 * A body counts as an error only when both type and code are present.
 */
public class ErrorEntity {
    private String type;
    private String code;
    private String subcode;
    private String message;
    /**
     * The number that goes with the subcode, e.g. the device limit.
     */
    private String value;

    public String getType() {
        return type;
    }

    public String getCode() {
        return code;
    }

    public String getSubcode() {
        return subcode;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Text even when numeric, e.g. "5", so parse it before use.
     */
    public String getValue() {
        return value;
    }

    /**
     * True when the server refused the credentials or token: code "unauthorized", any case.
     */
    public boolean isUnauthorizedError() {
        // The constant is on the left, so a null code gives false instead of throwing.
        return "unauthorized".equalsIgnoreCase(code);
    }
}
