/*
 * Sends a logout call with the device token to the given server and reports nothing back:
 * parseJSON logs the raw reply and returns an empty Result whatever it contains.
 */
package ru.obvevex.mydiary.api;

import java.io.IOException;
import java.security.cert.CertificateException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import ru.obvevex.mydiary.tools.Logger;

/**
 * Class fo work with
 * logout request
 *
 * @see Result
 */
public class RequestLogout extends SupportRequest {

    private String hostURL;
    private String deviceTokenAndroid;

    private static final String TAG = "RequestLogout";

    /**
     * Construct new request
     * @param hostURL url to server
     * @param deviceTokenAndroid device token
     */
    public RequestLogout(String hostURL, String deviceTokenAndroid) {
        this.hostURL = hostURL;
        this.deviceTokenAndroid = deviceTokenAndroid;
    }

    @Override
    protected Response<ResponseBody> makeNetworkRequest() throws CertificateException, IOException {
        ApiImp api = new ApiImp();
        // Runs synchronously against the URL passed to the constructor, with the token passed as
        // given.
        return api.getApi(hostURL).logout(deviceTokenAndroid).execute();
    }

    @Override
    protected Result parseJSON(JSONObject json) throws JSONException {
        // The success flag is never read, so a failed logout still yields a plain Result with no
        // error.
        Logger.d(TAG, json.toString());
        return new Result();
    }

    @Override
    Result getResultForError() {
        return new Result();
    }
}
