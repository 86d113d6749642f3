/*
 * Fetches a pupil's diary for a date range and turns the JSON reply into a ResultDiary holding Day
 * objects, each with its lessons. makeNetworkRequest sends the pupil id and the two dates, and
 * parseJSON walks the reply: every day entry yields a Day, and every lesson in it yields a Lesson
 * with attendance, marks, timing and five kinds of homework lists. Missing optional lesson fields
 * fall back to empty strings, zero or empty lists, but a structural error anywhere in the days
 * array drops the whole list. getResultForError supplies an empty ResultDiary for error cases.
 */
package ru.obvevex.mydiary.api;

import android.text.TextUtils;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import ru.obvevex.mydiary.api.data.Attendance;
import ru.obvevex.mydiary.api.data.Day;
import ru.obvevex.mydiary.api.data.IndividualHomeWork;
import ru.obvevex.mydiary.api.data.Lesson;
import ru.obvevex.mydiary.api.data.LessonInfo;
import ru.obvevex.mydiary.api.data.Mark;

/**
 * Class for work with
 * diary request
 *
 * @see Result
 */
public class RequestDiary extends SupportRequest {

    private static final String TAG = "REQUEST";
    /**
     * Request parameters fixed at construction and sent unchanged by makeNetworkRequest; the date
     * strings are passed through as given, with no format check here.
     */
    private int pupilId;
    private String dateFrom;
    private String dateTo;

    /**
     * Create new API Diary request
     * @param pupilId pupil id
     * @param dateFrom start date
     * @param dateTo end date
     */
    public RequestDiary(int pupilId, String dateFrom, String dateTo) {
        this.pupilId = pupilId;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
    }

    @Override
    protected Response<ResponseBody> makeNetworkRequest() throws CertificateException, IOException {
        // Builds the API client against the hostURL field that this class reads but does not
        // declare, and runs the Retrofit call synchronously, so it blocks the calling thread until
        // the reply arrives or an IOException is thrown.
        return new ApiImp().getApi(hostURL).getDiary(pupilId, dateFrom, dateTo).execute();
    }

    @Override
    protected ResultDiary parseJSON(JSONObject json) throws JSONException {
        ResultDiary resultDiary = new ResultDiary();
        // Anything other than an explicit true success flag, including a missing one, is handed to
        // setError and yields a ResultDiary with no days.
        if (json.optBoolean("success", false)) {
            // Any exception in this block, such as a missing "days" key or a lesson of an
            // unexpected shape, is printed and the result is returned with no days set, so one
            // malformed entry discards every day.
            try {
                ArrayList<Day> days = new ArrayList<>();
                // Days are added in array order, so the list keeps the server's ordering.
                JSONArray daysArray = json.getJSONArray("days");
                for (int i = 0; i < daysArray.length(); i++) {
                    // Each day entry is a two-element array: index 0 is the date string and index
                    // 1 is the object holding kind, error and lessons.
                    JSONArray dayElement = daysArray.getJSONArray(i);
                    String date = dayElement.getString(0);
                    Day day = new Day();
                    JSONObject dayObject = dayElement.getJSONObject(1);
                    // kind and error stay null when absent, unlike the lesson fields below, which
                    // default to empty strings.
                    String kind = null;
                    String error = null;
                    if (dayObject.has("kind")) {
                        kind = dayObject.getString("kind");
                    }
                    if (dayObject.has("error")) {
                        error = dayObject.getString("error");
                    }
                    ArrayList<Lesson> lessons = new ArrayList<>();
                    // A day without a lessons key still produces a Day, with an empty lesson list.
                    if (dayObject.has("lessons")) {
                        JSONArray lessonsArray = dayObject.getJSONArray("lessons");
                        for (int j = 0; j < lessonsArray.length(); j++) {
                            Lesson oneLesson = new Lesson();
                            JSONObject lessonObject = lessonsArray.getJSONObject(j);
                            // Plain text lesson fields default to empty strings when their keys
                            // are absent.
                            String discipline = lessonObject.optString("discipline", "");
                            String comment = lessonObject.optString("comment", "");
                            String room = lessonObject.optString("room", "");
                            String lessonDate = lessonObject.optString("date", "");
                            String teacher = lessonObject.optString("teacher", "");
                            String subject = lessonObject.optString("subject", "");
                            // remarkId is 0 when the lesson has no remark_id; remark_id and
                            // parent_reading_time are the same names RequestMarkRemarkSeen sends
                            // back to the server.
                            long remarkId = lessonObject.optLong("remark_id", 0);
                            String remark = lessonObject.optString("remark", "");
                            String remarkTime = lessonObject.optString("parent_reading_time", "");
                            Attendance attendance;
                            JSONArray attendanceArray = lessonObject.optJSONArray("attendance");
                            // Attendance needs at least two entries, start then end; a shorter or
                            // absent array gives an Attendance of two empty strings, and any extra
                            // entries are ignored.
                            if (attendanceArray != null && attendanceArray.length() >= 2) {
                                String attendanceStart = attendanceArray.optString(0, "");
                                String attendanceEnd = attendanceArray.optString(1, "");
                                attendance = new Attendance(attendanceStart, attendanceEnd);
                            } else {
                                attendance = new Attendance("","");
                            }
                            ArrayList<Mark> marks = new ArrayList<>();
                            // A missing or empty marks array leaves the lesson with an empty mark
                            // list.
                            JSONArray marksArray = lessonObject.optJSONArray("marks");
                            if (marksArray != null && marksArray.length() > 0) {
                                for (int k = 0; k < marksArray.length(); k++) {
                                    // Each mark is an array: title at 0, reason at 1, an array of
                                    // value parts at 2 and an optional array of comments at 3.
                                    JSONArray markObject = marksArray.getJSONArray(k);
                                    Mark mark = new Mark();
                                    String title = markObject.getString(0);
                                    String reason = markObject.getString(1);
                                    JSONArray markValues = markObject.getJSONArray(2);
                                    String value = "";
                                    // Value parts are joined with slashes, so ["5","4"] becomes
                                    // "5/4"; an empty parts array leaves the value as an empty
                                    // string.
                                    for (int m = 0; m < markValues.length(); m++) {
                                        String newPart = markValues.getString(m);
                                        if (m == 0) {
                                            value = newPart;
                                        } else {
                                            value = value + "/" + newPart;
                                        }
                                    }
                                    // The comment is set only when a fourth element exists; its
                                    // entries are joined with commas, so ["a","b"] becomes "a,b".
                                    // Without it the Mark's comment is never set.
                                    if (markObject.length() > 3) {
                                        JSONArray commentsArray = markObject.getJSONArray(3);
                                        String comments = "";
                                        for (int m = 0; m < commentsArray.length(); m++) {
                                            String oneComment = commentsArray.getString(m);
                                            if (m == 0) {
                                                comments = oneComment;
                                            } else {
                                                comments = comments + "," + oneComment;
                                            }
                                        }
                                        mark.setComment(comments);
                                    }
                                    mark.setMark(value);
                                    mark.setReason(reason);
                                    mark.setTitle(title);
                                    marks.add(mark);
                                }
                            }
                            LessonInfo lessonInfo;
                            JSONArray lessonArray = lessonObject.optJSONArray("lesson");
                            // The lesson array must hold at least four items, namely number, start
                            // time, end time and calendar date; otherwise a LessonInfo of 0 and
                            // three empty strings is used.
                            if (lessonArray != null && lessonArray.length() >= 4) {
                                int number = lessonArray.optInt(0);
                                String timeStart = lessonArray.optString(1);
                                String timeEnd = lessonArray.optString(2);
                                String calendarDate = lessonArray.optString(3);
                                lessonInfo = new LessonInfo(number, timeStart, timeEnd, calendarDate);
                            } else {
                                lessonInfo = new LessonInfo(0, "", "", "");
                            }
                            ArrayList<String> homeworks = new ArrayList<>();
                            // homework may be either an array of strings or a single string.
                            // optJSONArray returns null for a non-array value, which sends a plain
                            // string to the else branch.
                            if (lessonObject.has("homework")) {
                                JSONArray homeworkArray = lessonObject.optJSONArray("homework");
                                if (homeworkArray != null) {
                                    if (homeworkArray.length() > 0) {
                                        for (int k = 0; k < homeworkArray.length(); k++) {
                                            String hw = homeworkArray.getString(k);
                                            // isNull drops empty entries and the text "null" in
                                            // any case, which is what getString yields for a JSON
                                            // null element.
                                            if (!isNull(hw)) {
                                                homeworks.add(hw);
                                            }
                                        }
                                    }
                                } else {
                                    String hw = lessonObject.optString("homework", "");
                                    if (!TextUtils.isEmpty(hw)) {
                                        if (!isNull(hw)) {
                                            homeworks.add(hw);
                                        }
                                    }
                                }
                            }
                            ArrayList<IndividualHomeWork> individualHomeWorks = new ArrayList<>();
                            JSONArray individualArray = lessonObject.optJSONArray("individualhomework");
                            // Individual homework entries are [name, data] pairs; entries with
                            // fewer than two items are skipped, and each kept pair gets the same
                            // fixed title.
                            if (individualArray != null && individualArray.length() > 0) {
                                for (int k = 0; k < individualArray.length(); k++) {
                                    // getJSONArray throws if an entry is not itself an array, and
                                    // that exception reaches the outer catch and discards all
                                    // days.
                                    JSONArray individualObject = individualArray.getJSONArray(k);
                                    if (individualObject != null && individualObject.length() > 1) {
                                        String name = individualObject.getString(0);
                                        String data = individualObject.getString(1);
                                        IndividualHomeWork individualHomeWork =
                                                new IndividualHomeWork("Индивидуальное д/з",
                                                        name, data);
                                        individualHomeWorks.add(individualHomeWork);
                                    }
                                }
                            }
                            ArrayList<IndividualHomeWork> digitalHomeworks = new ArrayList<>();
                            // Digital homework for the current lesson uses the same [name, data]
                            // layout and skip rule, with its own fixed title.
                            JSONArray digitalArray = lessonObject.optJSONArray("digital_homework");
                            if (digitalArray != null && digitalArray.length() > 0) {
                                for (int k = 0; k < digitalArray.length(); k++) {
                                    JSONArray digitalObject = digitalArray.getJSONArray(k);
                                    if (digitalObject != null && digitalObject.length() > 1) {
                                        String name = digitalObject.getString(0);
                                        String data = digitalObject.getString(1);
                                        IndividualHomeWork digitalHomeWork =
                                                new IndividualHomeWork("Цифровое задание на текущий урок",
                                                        name, data);
                                        digitalHomeworks.add(digitalHomeWork);
                                    }
                                }
                            }
                            ArrayList<String> nextHomeWorks = new ArrayList<>();
                            // Next-lesson homework is a plain string array filtered through
                            // isNull; unlike homework, a single string value is not accepted here
                            // and yields an empty list.
                            JSONArray nextHWArray = lessonObject.optJSONArray("next_homework");
                            if (nextHWArray != null && nextHWArray.length() > 0) {
                                for (int k = 0; k < nextHWArray.length(); k++) {
                                    String hw = nextHWArray.getString(k);
                                    if (!isNull(hw)) {
                                        nextHomeWorks.add(hw);
                                    }
                                }
                            }
                            ArrayList<IndividualHomeWork> nextIndividualHomeWorks = new ArrayList<>();
                            // Next-lesson individual and digital homework repeat the [name, data]
                            // parsing, each list with its own fixed title.
                            JSONArray nextIndividualArray = lessonObject.optJSONArray("next_individualhomework");
                            if (nextIndividualArray != null && nextIndividualArray.length() > 0) {
                                for (int k = 0; k < nextIndividualArray.length(); k++) {
                                    JSONArray individualObject = nextIndividualArray.getJSONArray(k);
                                    if (individualObject != null && individualObject.length() > 1) {
                                        String name = individualObject.getString(0);
                                        String data = individualObject.getString(1);
                                        IndividualHomeWork individualHomeWork =
                                                new IndividualHomeWork("Индивидуальное домашнее задание на следующий урок",
                                                        name, data);
                                        nextIndividualHomeWorks.add(individualHomeWork);
                                    }
                                }
                            }
                            ArrayList<IndividualHomeWork> nextDigitalHomeWorks = new ArrayList<>();
                            JSONArray nextDigitalHWArray = lessonObject.optJSONArray("next_digital_homework");
                            if (nextDigitalHWArray != null && nextDigitalHWArray.length() > 0) {
                                for (int k = 0; k < nextDigitalHWArray.length(); k++) {
                                    JSONArray individualObject = nextDigitalHWArray.getJSONArray(k);
                                    if (individualObject != null && individualObject.length() > 1) {
                                        String name = individualObject.getString(0);
                                        String data = individualObject.getString(1);
                                        IndividualHomeWork digitalHomeWork =
                                                new IndividualHomeWork("Цифровое задание на следующий урок",
                                                        name, data);
                                        nextDigitalHomeWorks.add(digitalHomeWork);
                                    }
                                }
                            }

                            // Every lesson field is set even when empty, so consumers get empty
                            // strings and lists, not nulls, for lesson data.
                            oneLesson.setDiscipline(discipline);
                            oneLesson.setComment(comment);
                            oneLesson.setRoom(room);
                            oneLesson.setDate(lessonDate);
                            oneLesson.setTeacher(teacher);
                            oneLesson.setHomeworks(homeworks);
                            oneLesson.setSubject(subject);
                            oneLesson.setRemarkId(remarkId);
                            oneLesson.setRemark(remark);
                            oneLesson.setRemarkSeenTime(remarkTime);
                            oneLesson.setAttendance(attendance);
                            oneLesson.setMarks(marks);
                            oneLesson.setLessonInfo(lessonInfo);
                            oneLesson.setIndividualhomeworks(individualHomeWorks);
                            oneLesson.setDigitalHomeworks(digitalHomeworks);
                            oneLesson.setNextHomeWorks(nextHomeWorks);
                            oneLesson.setNextIndividualHomeWorks(nextIndividualHomeWorks);
                            oneLesson.setNextDigitalHomeWorks(nextDigitalHomeWorks);

                            lessons.add(oneLesson);
                        }
                    }
                    day.setDate(date);
                    day.setKind(kind);
                    day.setLessons(lessons);
                    day.setError(error);

                    days.add(day);
                }
                // Days are attached only after the whole array has parsed without an exception.
                resultDiary.setDays(days);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            setError(resultDiary, json);
        }
        return resultDiary;
    }

    /**
     * Treats null, empty and the literal text "null" in any letter case as absent;
     * TextUtils.isEmpty covers both null and zero length.
     */
    private boolean isNull(String s) {
        if (TextUtils.isEmpty(s)) return true;
        if ("null".equalsIgnoreCase(s)) return true;
        return false;
    }

    @Override
    Result getResultForError() {
        // Supplies an empty ResultDiary, with no days, for error cases.
        return new ResultDiary();
    }
}
