package ru.obvevex.mydiary.api;

import ru.obvevex.mydiary.api.data.ApiError;

/**
 * Base of every request result. error stays null on success.
 */
public class Result {
    private ApiError error;

    public ApiError getError() {
        return error;
    }

    public void setError(ApiError error) {
        this.error = error;
    }
}
