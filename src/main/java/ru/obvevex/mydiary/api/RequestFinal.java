/*
 * Fetches a pupil's totals for one date and converts the reply into a ResultFinal.
 * makeNetworkRequest sends the pupil id and date, and parseJSON then either records only a kind
 * value or, when none is present, reads the period, its bounds, the period types and a list of
 * marks for each subject.
 */
package ru.obvevex.mydiary.api;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Iterator;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import ru.obvevex.mydiary.api.data.Subject;

/**
 * Class for work with
 * totals request
 *
 * @see Result
 */
public class RequestFinal extends SupportRequest {

    private static final String TAG = "REQUEST";
    private int pupilId;
    private String date;

    /**
     * Create new API FINAL request
     * @param pupilId pupil id
     * @param date date of the request
     */
    public RequestFinal(int pupilId, String date) {
        this.pupilId = pupilId;
        this.date = date;
    }

    @Override
    protected Response<ResponseBody> makeNetworkRequest() throws CertificateException, IOException {
        // Runs synchronously against the hostURL field that this class reads but does not declare.
        return new ApiImp().getApi(hostURL).getTotals(pupilId, date).execute();
    }

    @Override
    protected ResultFinal parseJSON(JSONObject json) throws JSONException {
        ResultFinal resultFinal = new ResultFinal();
        if (json.optBoolean("success", false)) {
            // A kind key short-circuits parsing: no period or subject data is read, so the result
            // carries only the kind.
            if (json.has("kind")) {
                resultFinal.setKind(json.getString("kind"));
            } else {
                // Here period, period_begin, period_end, period_types and subjects are all
                // required; a missing one makes getString or getJSONArray throw a JSONException
                // out of parseJSON, since this method has no catch.
                String period = json.getString("period");
                String periodBegin = json.getString("period_begin");
                String periodEnd = json.getString("period_end");
                ArrayList<String> periodTypes = new ArrayList<>();
                JSONArray periodTypesArray = json.getJSONArray("period_types");
                for (int i = 0; i < periodTypesArray.length(); i++) {
                    periodTypes.add(periodTypesArray.getString(i));
                }

                ArrayList<Subject> subjects = new ArrayList<>();
                JSONObject subjectsObject = json.getJSONObject("subjects");
                // Each key of the subjects object is a subject name mapped to an array of mark
                // strings, so {"Math":["5","4"]} gives Subject("Math", ["5","4"]), with the marks
                // kept as strings.
                Iterator<String> it = subjectsObject.keys();
                while (it.hasNext()) {
                    String subject = it.next();
                    ArrayList<String> marks = new ArrayList<>();
                    JSONArray marksArray = subjectsObject.getJSONArray(subject);
                    for (int i = 0; i < marksArray.length(); i++) {
                        marks.add(marksArray.getString(i));
                    }
                    Subject oneSubject = new Subject(subject, marks);
                    subjects.add(oneSubject);
                }

                resultFinal.setSubjects(subjects);
                resultFinal.setPeriodTypes(periodTypes);
                resultFinal.setPeriod(period);
                resultFinal.setPeriodBegin(periodBegin);
                resultFinal.setPeriodEnd(periodEnd);
            }
        } else {
            setError(resultFinal, json);
        }
        return resultFinal;
    }

    @Override
    Result getResultForError() {
        return new ResultFinal();
    }
}
