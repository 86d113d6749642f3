package ru.obvevex.mydiary.api.data;

import org.json.JSONObject;

/**
 * Error of a request: a code and a text to show.
 */
public class ApiError {
    private int errorCode;
    private String errorName;

    public ApiError(int code, String name) {
        this.errorCode = code;
        this.errorName = name;
    }

    /**
     * Reads the error of a server reply with success false: "error_code" and "error_name". A
     * missing code gives 0 and a missing name "".
     */
    public ApiError(JSONObject reply) {
        this(reply.optInt("error_code"), reply.optString("error_name"));
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorName() {
        return errorName;
    }

    @Override
    public String toString() {
        return "ApiError " + errorCode + ": " + errorName;
    }
}
