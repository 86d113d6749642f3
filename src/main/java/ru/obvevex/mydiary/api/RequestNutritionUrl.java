/*
 * Fetches the page address of the nutrition service for one pupil, or of the SKUD service when
 * skud is true, and returns it in a ResultNutritionUrl.
 */
package ru.obvevex.mydiary.api;

import java.io.IOException;
import java.security.cert.CertificateException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class RequestNutritionUrl extends SupportRequest {
    private final int pupilId;
    private final boolean skud;

    public RequestNutritionUrl(int pupilId, boolean skud) {
        this.pupilId = pupilId;
        this.skud = skud;
    }

    @Override
    protected Response<ResponseBody> makeNetworkRequest() throws CertificateException, IOException {
        ApiImp apiImp = new ApiImp();
        if (skud) {
            return apiImp.getApi(hostURL).getSkudUrl(pupilId).execute();
        } else {
            return apiImp.getApi(hostURL).getNutritionUrl(pupilId).execute();
        }
    }

    @Override
    protected ResultNutritionUrl parseJSON(JSONObject json) throws JSONException {
        ResultNutritionUrl result = new ResultNutritionUrl();
        // isNull is true both for an absent "url" and for a JSON null, so either case goes to
        // setError and leaves the url unset. Any non-null value is read as a string.
        if (!json.isNull("url")) {
            result.setUrl(json.getString("url"));
        } else {
            setError(result, json);
        }
        return result;
    }

    @Override
    Result getResultForError() {
        return new ResultNutritionUrl();
    }
}
