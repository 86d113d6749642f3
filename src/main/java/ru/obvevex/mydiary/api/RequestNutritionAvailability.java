/*
 * Asks the server whether the nutrition feature is enabled, or the SKUD feature when skud is true.
 * The same flag picks both the endpoint and the JSON key that parseJSON reads.
 */
package ru.obvevex.mydiary.api;

import java.io.IOException;
import java.security.cert.CertificateException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class RequestNutritionAvailability extends SupportRequest {
    private final boolean skud;

    public RequestNutritionAvailability(boolean skud) {
        this.skud = skud;
    }

    @Override
    protected Response<ResponseBody> makeNetworkRequest() throws CertificateException, IOException {
        ApiImp apiImp = new ApiImp();
        if (skud) {
            return apiImp.getApi(hostURL).getSkudAvailability().execute();
        } else {
            return apiImp.getApi(hostURL).getNutritionAvailability().execute();
        }
    }

    @Override
    protected ResultNutritionAvailability parseJSON(JSONObject json) throws JSONException {
        ResultNutritionAvailability result = new ResultNutritionAvailability();
        // This key has to match the endpoint chosen in makeNetworkRequest, which is why both
        // branch on the same final flag.
        String key = skud ? "skud_plugin" : "food_plugin";
        if (!json.isNull(key)) {
            // Only the exact string "OK" counts as available, and any other value gives false. A
            // missing or null key is treated as an error instead.
            result.setAvailable(json.getString(key).equals("OK"));
        } else {
            setError(result, json);
        }
        return result;
    }

    @Override
    Result getResultForError() {
        return new ResultNutritionAvailability();
    }
}
