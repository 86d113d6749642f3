/*
 * Loads a pupil's marks for a date and subject and regroups them from per-subject order into
 * per-date order. In the server's "data", each subject title maps to a list of days, and each day
 * has a date and a map of mark titles to arrays of marks. parseScoresData flattens each mark array
 * into one string and attaches a ScoreItem for the subject to the Score of that date, creating the
 * Score the first time the date appears. It then sorts the list with ScoreComparator.
 */
package ru.obvevex.mydiary.api;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import ru.obvevex.mydiary.api.data.Mark;
import ru.obvevex.mydiary.api.data.Score;
import ru.obvevex.mydiary.api.data.ScoreItem;
import ru.obvevex.mydiary.tools.ScoreComparator;

/**
 * Класс реализует функциональность получения объекта ResultScores
 * Запрос отправляется с использованием библиотеки Retrofit
 * В объекте результата хранится массив, каждый элемент которого ключется в себе
 * <p/>
 * Оценка
 * Предмет
 * Дата урока
 */
public class RequestScores extends SupportRequest {

    private final static String TAG = "RequestScores";

    private int pupilId;
    private String date;
    private String subject; // название предмета в виде строки
    
    public RequestScores(int pupilId, String date, String subject) {
        this.pupilId = pupilId;
        this.date = date;
        this.subject = subject;
    }

    @Override
    protected Response<ResponseBody> makeNetworkRequest() throws CertificateException, IOException {
        return new ApiImp().getApi(hostURL).getLessonScores(pupilId, date, subject).execute();
    }

    @Override
    protected ResultScores parseJSON(JSONObject json) throws JSONException {
        ResultScores resultScores = new ResultScores();
        //проверяем статус запроса
        if (json.optBoolean("success", false)) {
            parseScoresData(resultScores, json);
        } else {
            setError(resultScores, json);
        }
        return resultScores;
    }

    private void parseScoresData(ResultScores resultScores, JSONObject json) throws JSONException {
        // Without "data" the method returns before sorting, and the result's score list is left as
        // it came.
        if (!json.has("data")) return;
        JSONObject data = json.getJSONObject("data");
        for (Iterator<String> iterator = data.keys(); iterator.hasNext();) {
            String subjectTitle = iterator.next();
            JSONArray arrDay = data.getJSONArray(subjectTitle);
            for (int i = 0; i < arrDay.length(); i++) {
                JSONObject jsonDay = arrDay.getJSONObject(i);
                String date = jsonDay.getString("date");
                JSONObject jsonMarks = jsonDay.getJSONObject("marks");
                ArrayList<Mark> marks = new ArrayList<>();
                for (Iterator<String> markIterator = jsonMarks.keys(); markIterator.hasNext();) {
                    String title = markIterator.next();
                    JSONArray markArray = jsonMarks.getJSONArray(title);
                    String mark = "";
                    // Marks in one array are joined with slashes: ["5", "4"] becomes "5/4", a
                    // single element stays as it is, and an empty array gives an empty string.
                    for (int j = 0; j < markArray.length(); j++) {
                        String item = markArray.getString(j);
                        if (j == 0)
                            mark += item;
                        else
                            mark += "/" + item;
                    }
                    Mark m = new Mark();
                    m.setTitle(title);
                    m.setMark(mark);
                    marks.add(m);
                }
                boolean isDateExistInResult = false;
                // Dates are matched, ignoring case, against Scores already built, so a day shared
                // by several subjects ends up as one Score with one ScoreItem per subject. A new
                // Score is added only when no match exists, so each date appears once in the list.
                for (Score score : resultScores.getScores()) {
                    if (score.getDate().equalsIgnoreCase(date)) {
                        ArrayList<ScoreItem> scoreItems = score.getScoreItems();
                        ScoreItem scoreItem = new ScoreItem();
                        scoreItem.setSubject(subjectTitle);
                        scoreItem.setMarks(marks);
                        scoreItems.add(scoreItem);
                        isDateExistInResult = true;
                    }
                }
                if (!isDateExistInResult) {
                    Score score = new Score();
                    score.setDate(date);
                    ArrayList<ScoreItem> scoreItems = new ArrayList<>();
                    ScoreItem scoreItem = new ScoreItem();
                    scoreItem.setSubject(subjectTitle);
                    scoreItem.setMarks(marks);
                    scoreItems.add(scoreItem);
                    score.setScoreItems(scoreItems);
                    // This relies on a new ResultScores already holding a modifiable score list,
                    // because Scores are appended through getScores().
                    resultScores.getScores().add(score);
                }
            }
        }
        // Sorting runs once, after every subject has been merged.
        Collections.sort(resultScores.getScores(), new ScoreComparator());
    }

    @Override
    Result getResultForError() {
        return new ResultScores();
    }
}
