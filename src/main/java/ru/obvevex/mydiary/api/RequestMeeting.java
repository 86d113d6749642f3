/*
 * Fetches a pupil's school meetings and turns the server's JSON into a ResultMeeting through
 * overrides of SupportRequest. makeNetworkRequest runs the Retrofit call synchronously with the
 * pupil id, parseJSON builds the result from the reply, and getResultForError supplies an empty
 * result.
 */
package ru.obvevex.mydiary.api;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import ru.obvevex.mydiary.api.data.Meeting;

/**
 * @see ru.obvevex.mydiary.api.data.Meeting
 *
 */
public class RequestMeeting extends SupportRequest {
    private final static String TAG = "REQUEST";

    private int pupilId;
    
    public RequestMeeting(int pupilId) {
        this.pupilId = pupilId;
    }

    @Override
    protected Response<ResponseBody> makeNetworkRequest() throws CertificateException, IOException {
        return new ApiImp().getApi(hostURL).getSchoolMeetings(pupilId).execute();
    }

    @Override
    protected ResultMeeting parseJSON(JSONObject json) throws JSONException {
        ResultMeeting resultMeeting = new ResultMeeting();
        //проверяем статус запроса
        if (json.optBoolean("success", false)) {
            if(json.has("kind")){
                resultMeeting.setKind(json.getString("kind"));
            } else {
                ArrayList<Meeting> meetings = new ArrayList<>();
                JSONArray jsonArray = json.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonItem = jsonArray.getJSONObject(i);
                    String date = jsonItem.getString("date");
                    // The server's "place" field fills the Meeting address. A missing "date",
                    // "place" or "title" in any element throws JSONException and stops the whole
                    // parse.
                    String address = jsonItem.getString("place");
                    String title = jsonItem.getString("title");
                    Meeting meeting = new Meeting(date, address, title);
                    meetings.add(meeting);
                }
                resultMeeting.setMeetings(meetings);
            }
        } else {
            setError(resultMeeting, json);
        }
        return resultMeeting;
    }
    
    @Override
    Result getResultForError() {
        return new ResultMeeting();
    }
}
