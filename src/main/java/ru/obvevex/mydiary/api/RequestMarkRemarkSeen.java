/*
 * Tells the server that a lesson remark has been read by posting its id and a reading time as form
 * fields, then reports a failure through the Result's error. The field names match the remark_id
 * and parent_reading_time values that RequestDiary reads from lessons.
 */
package ru.obvevex.mydiary.api;

import java.io.IOException;
import java.security.cert.CertificateException;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import ru.obvevex.mydiary.tools.Logger;

/**
 * Class fo work with
 * mark remark seen request
 *
 * @see Result
 */
public class RequestMarkRemarkSeen extends SupportRequest {

    private static final String TAG = "RequestMarkRemarkSeen";

    private final long id;
    private final String date;

    public RequestMarkRemarkSeen(long id, String date) {
        this.id = id;
        this.date = date;
    }
    @Override
    protected Response<ResponseBody> makeNetworkRequest() throws CertificateException, IOException {
        ApiImp apiImp = new ApiImp();
        // The long id is sent as its decimal text, so 42 becomes "42"; date is sent unchanged.
        MultipartBody multipartBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("remark_id", String.valueOf(id))
                .addFormDataPart("parent_reading_time", date)
                .build();
        return apiImp.getApi(hostURL).markRemarkSeen(multipartBody).execute();
    }

    @Override
    protected Result parseJSON(JSONObject json) throws JSONException {
        Logger.d(TAG, json.toString());
        Result result = new Result();
        // A missing or false success flag hands the reply to setError; otherwise the Result stays
        // empty.
        if (!json.optBoolean("success", false)){
            setError(result, json);
        }
        return result;
    }

    @Override
    Result getResultForError() {
        return new Result();
    }
}
