/*
 * Loads a pupil's progress for a date and builds one summary row plus one row per subject.
 * parseJSON reads three sections, "self", "classyear" and "level", and each holds a "total" and a
 * "data" map from subject title to value. Subject rows are created only from the "self" section.
 * The other two sections then fill in matching rows by title, and every section's total goes into
 * the summary row.
 */
package ru.obvevex.mydiary.api;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Iterator;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import ru.obvevex.mydiary.api.data.Progress;

/**
 * @see Progress
 *
 */
public class RequestProgress extends SupportRequest {
    private final static String TAG = "REQUEST";

    private int pupilId;
    private String date;

    public RequestProgress(int pupilId, String date) {
        this.pupilId = pupilId;
        this.date = date;
    }

    @Override
    protected Response<ResponseBody> makeNetworkRequest() throws CertificateException, IOException {
        return new ApiImp().getApi(hostURL).getProgress(pupilId, date).execute();
    }

    @Override
    protected ResultProgress parseJSON(JSONObject json) throws JSONException {
        ResultProgress result = new ResultProgress();
        // check if request was successful
        if (json.optBoolean("success", false)) {
            // A "kind" in a successful reply replaces the data: only the kind is set, and total,
            // data and subperiod stay unset.
            if (json.has("kind")) {
                result.setKind(json.getString("kind"));
            } else {
                Progress total = new Progress();
                // The summary row is titled "all subjects" in Russian and collects the totals of
                // the sections.
                total.setTitle("Все предметы");
                String subperiod = json.getString("subperiod");
                result.setSubPeriod(subperiod);
                // getJSONObject throws if any of "self", "classyear" or "level" is absent, so all
                // three sections are required even when they carry no data.
                JSONObject jsonSelf = json.getJSONObject("self");
                ArrayList<Progress> data = new ArrayList<>();
                if (jsonSelf.has("data")) {
                    // A section that has "data" but no "total" puts an empty string, not null,
                    // into the summary row. A section without "data" leaves that summary field
                    // unset.
                    String self = jsonSelf.has("total") ? jsonSelf.getString("total") : "";
                    total.setSelf(self);
                    JSONObject sectionData = jsonSelf.getJSONObject("data");
                    Iterator<String> iterator = sectionData.keys();
                    // Rows follow the key iteration order of the JSONObject, and no sorting is
                    // applied here.
                    while (iterator.hasNext()) {
                        Progress p = new Progress();
                        String title = iterator.next();
                        String selfInner = sectionData.getString(title);
                        p.setTitle(title);
                        p.setSelf(selfInner);
                        data.add(p);
                    }
                }
                JSONObject jsonClass = json.getJSONObject("classyear");
                if (jsonClass.has("data")) {
                    String classYear = jsonClass.has("total") ? jsonClass.getString("total") : "";
                    total.setClassYear(classYear);
                    JSONObject sectionData = jsonClass.getJSONObject("data");
                    Iterator<String> iterator = sectionData.keys();
                    while (iterator.hasNext()) {
                        String title = iterator.next();
                        String classItem = sectionData.getString(title);
                        // A title present in "classyear" but not in "self" is dropped, and a row
                        // missing from "classyear" keeps an unset class value. Example: self has
                        // Math and Art and classyear has Math and Music, so Math gets its class
                        // value, Art gets none, and Music is ignored. The "level" section below is
                        // merged the same way.
                        for (Progress p : data) {
                            if (p.getTitle().equals(title)) {
                                p.setClassYear(classItem);
                            }
                        }
                    }
                }
                JSONObject jsonLevel = json.getJSONObject("level");
                if (jsonLevel.has("data")) {
                    String level = jsonLevel.has("total") ? jsonLevel.getString("total") : "";
                    total.setLevel(level);
                    JSONObject sectionData = jsonLevel.getJSONObject("data");
                    Iterator<String> iterator = sectionData.keys();
                    while (iterator.hasNext()) {
                        String title = iterator.next();
                        String levelItem = sectionData.getString(title);
                        for (Progress p : data) {
                            if (p.getTitle().equals(title)) {
                                p.setLevel(levelItem);
                            }
                        }
                    }
                }
                result.setTotal(total);
                result.setData(data);
            }
        } else {
            setError(result, json);
        }
        return result;
    }

    @Override
    Result getResultForError() {
        return new ResultProgress();
    }

}
