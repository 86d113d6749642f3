/*
 * Base for API calls: execute() runs the subclass's network request, turns the response body into
 * a JSONObject and hands it to parseJSON. HTTP 502 becomes a maintenance error and network
 * exceptions become a timeout error, each set on the result from getResultForError. Requests go
 * through getResponse, which retries after a socket timeout, and then executeNetworkRequest, which
 * retries once after enabling TLS 1.2 on an SSLException. Subclasses supply the request, the empty
 * error result and the parser.
 */
package ru.obvevex.mydiary.api;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import ru.obvevex.mydiary.App;
import ru.obvevex.mydiary.api.data.ApiError;
import ru.obvevex.mydiary.manager.UserInfoManager;
import ru.obvevex.mydiary.tools.Logger;
import ru.obvevex.mydiary.tools.Tools;

public abstract class SupportRequest {
    /**
     * Number of extra attempts after a first socket timeout, so up to six calls in total.
     */
    private static final int COUNT_RETRY_TIMEOUT_ERROR = 5;

    public static final int ERROR_CODE_TIMEOUT = 8234;
    static final String ERROR_NAME_TIMEOUT = "Проблемы с подключением, пожалуйста, повторите позже.";
    static final int ERROR_CODE_MAINTENANCE = 502;
    static final String ERROR_NAME_MAINTENANCE = "Уважаемые пользователи! В настоящий момент на сервере производятся технические работы. В течение некоторого времени сервис будет недоступен.";

    /**
     * Read once when the request object is built, so a later server change does not affect an
     * existing instance.
     */
    protected String hostURL = UserInfoManager.getServerUrl();

    /**
     * Returns null when there is no response or no body, or when a non-network exception such as a
     * JSONException is thrown; only network exceptions become a result carrying the timeout error.
     */
    public Result execute() {
        Result result = null;
        try {
            Response<ResponseBody> response = getResponse();
            if (response == null) return result;
            // A 502 is checked before the body is read, so its body is never parsed.
            if (response.code() == ERROR_CODE_MAINTENANCE) {
                return setMaintenanceError(getResultForError());
            }
            ResponseBody responseBody = response.body();
            if (responseBody == null) return result;
            String jsonString = responseBody.string();
            JSONObject jsonObject = new JSONObject(jsonString);
            result = parseJSON(jsonObject);
        } catch (Exception e) {
            Tools.logError(e);
            if (checkForNetworkError(e)) {
                return setTimeoutError(getResultForError());
            }
        }
        return result;
    }

    abstract Result getResultForError();

    protected abstract Result parseJSON(JSONObject object) throws JSONException;

    protected abstract Response<ResponseBody> makeNetworkRequest() throws CertificateException, IOException;

    /**
     * Only a SocketTimeoutException on the first call starts retries. A retry that fails with
     * another network exception continues the loop, any other exception is rethrown at once, and
     * after five failed retries the last exception is thrown.
     */
    public Response<ResponseBody> getResponse() throws Exception {
        try {
            return executeNetworkRequest();
        } catch (Exception e) {
            Exception lastError = e;
            if (checkForTimeoutConnectionError(e)) {
                for (int i = 0; i < COUNT_RETRY_TIMEOUT_ERROR; i++) {
                    try {
                        return executeNetworkRequest();
                    } catch (Exception ee) {
                        lastError = ee;
                        if (!checkForNetworkError(ee)) { // Handle only network exceptions, rethrow others
                            throw ee;
                        }
                    }
                }
            }
            throw lastError;
        }
    }

    private Response<ResponseBody> executeNetworkRequest() throws CertificateException, IOException {
        try {
            return makeNetworkRequest();
        } catch (SSLException e) {
            Logger.w(getClass().getSimpleName(), "Wow, got SSLException, trying to enable tls12");
            App.getInstance().installTls12();
            return makeNetworkRequest();
        }
    }

    protected final void setError(Result result,
                                  JSONObject error) {
        ApiError apiError = new ApiError(error);
        result.setError(apiError);
    }

    Result setTimeoutError(Result result) {
        ApiError error = new ApiError(ERROR_CODE_TIMEOUT, ERROR_NAME_TIMEOUT);
        result.setError(error);
        return result;
    }

    Result setMaintenanceError(Result result) {
        ApiError error = new ApiError(ERROR_CODE_MAINTENANCE, ERROR_NAME_MAINTENANCE);
        result.setError(error);
        return result;
    }

    private boolean checkForTimeoutConnectionError(Exception error) {
        if (error instanceof SocketTimeoutException) {
            return true;
        }
        return false;
    }

    final boolean checkForNetworkError(Exception error) {
        if (error instanceof SocketTimeoutException) return true;
        if (error instanceof SocketException) return true;
        if (error instanceof UnknownHostException) return true;
        return false;
    }
}
