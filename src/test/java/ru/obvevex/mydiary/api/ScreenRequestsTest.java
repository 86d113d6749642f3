/*
 * Calls the parseJSON of the progress, scores, final, meetings and nutrition requests on literal
 * JSON, without sending anything. For each request it checks a data reply, a "kind" reply that
 * leaves the data null, and the shared ERROR reply through assertError. Some replies missing
 * required keys make the parser throw JSONException instead of returning an error. The scores test
 * also checks ScoreComparator on a date it cannot parse.
 */
package ru.obvevex.mydiary.api;

import static org.junit.Assert.*;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import ru.obvevex.mydiary.ServerTestBase;
import ru.obvevex.mydiary.api.data.Meeting;
import ru.obvevex.mydiary.api.data.Progress;
import ru.obvevex.mydiary.api.data.Score;
import ru.obvevex.mydiary.api.data.ScoreItem;
import ru.obvevex.mydiary.api.data.Subject;
import ru.obvevex.mydiary.tools.ScoreComparator;

/** The replies of the progress, scores, final, meetings and nutrition requests, as their parsers read them. */
public class ScreenRequestsTest extends ServerTestBase {
    /**
     * One failure reply shared by every parser, so assertError can check the same code and name
     * for each.
     */
    private static final String ERROR = "{\"success\":false,\"error_code\":403,\"error_name\":\"Нет доступа\"}";

    private static JSONObject json(String text) throws JSONException {
        return new JSONObject(text);
    }

    private static void assertError(Result result) {
        assertEquals(403, result.getError().getErrorCode());
        assertEquals("Нет доступа", result.getError().getErrorName());
    }

    @Test
    public void progressRowsComeFromSelfWithClassAndLevelMatchedByTitle() throws Exception {
        RequestProgress request = new RequestProgress(1, SCHOOL_DAY);
        // Rows follow the keys of self: "ИЗО", present only in classyear, gets no row. Class and
        // level values are matched to each row by subject title.
        ResultProgress result = request.parseJSON(json("{\"success\":true,\"subperiod\":\"2 четверть\","
                + "\"self\":{\"total\":\"4.40\",\"data\":{\"Математика\":\"4.50\",\"Физика\":\"3.80\"}},"
                + "\"classyear\":{\"total\":\"4.10\",\"data\":{\"Физика\":\"4.00\",\"ИЗО\":\"5.00\",\"Математика\":\"4.20\"}},"
                + "\"level\":{\"data\":{\"Математика\":\"4.00\"}}}"));
        assertNull(result.getError());
        assertNull(result.getKind());
        assertEquals("2 четверть", result.getSubPeriod());
        Progress total = result.getTotal();
        assertEquals("Все предметы", total.getTitle());
        // level has no total, so the total row's level is an empty string, which leaves the
        // trailing space.
        assertEquals("4.40 4.10 ", total.getSelf() + " " + total.getClassYear() + " " + total.getLevel());
        List<Progress> rows = result.getData();
        assertEquals(2, rows.size());
        assertEquals("Математика 4.50 4.20 4.00", row(rows.get(0)));
        // A subject missing from level gets a null level, not an empty string as in the total row.
        assertEquals("Физика 3.80 4.00 null", row(rows.get(1)));

        ResultProgress kind = request.parseJSON(json("{\"success\":true,\"kind\":\"Нет оценок за период\"}"));
        assertEquals("Нет оценок за период", kind.getKind());
        assertNull(kind.getTotal());
        assertNull(kind.getData());
        assertError(request.parseJSON(json(ERROR)));
        // A self object without its total and data makes the parser throw instead of returning an
        // error result.
        assertThrows(JSONException.class, () -> request.parseJSON(json("{\"success\":true,\"self\":{}}")));
    }

    private static String row(Progress p) {
        return p.getTitle() + " " + p.getSelf() + " " + p.getClassYear() + " " + p.getLevel();
    }

    @Test
    public void scoresMergeSubjectsIntoOneEntryPerDateInDateOrder() throws Exception {
        RequestScores request = new RequestScores(1, SCHOOL_DAY, null);
        // 2025-12-03 occurs under both subjects, so three dates across the two subjects give three
        // entries. The entries are sorted by ascending date: 11-10, 11-28, 12-03.
        ResultScores result = request.parseJSON(json("{\"success\":true,\"data\":{"
                + "\"Математика\":[{\"date\":\"2025-12-03\",\"marks\":{\"Оценка\":[\"5\",\"4\"]}},"
                + "{\"date\":\"2025-11-10\",\"marks\":{\"Оценка\":[\"3\"]}}],"
                + "\"Физика\":[{\"date\":\"2025-12-03\",\"marks\":{\"Тест\":[]}},{\"date\":\"2025-11-28\",\"marks\":{\"Оценка\":[\"4\"]}}]}}"));
        List<Score> scores = result.getScores();
        assertEquals(3, scores.size());
        assertEquals("2025-11-10", scores.get(0).getDate());
        assertEquals("2025-11-28", scores.get(1).getDate());
        Score both = scores.get(2);
        assertEquals("2025-12-03", both.getDate());
        assertEquals(2, both.getScoreItems().size());
        ScoreItem math = both.getScoreItems().get(0), physics = both.getScoreItems().get(1);
        // Within a date, the items follow the subjects in the order they appear in the reply, and
        // the mark values are joined with "/".
        assertEquals("Математика Оценка 5/4", math.getSubject() + " " + math.getMarks().get(0).getTitle() + " " + math.getMarks().get(0).getMark());
        // An empty marks array gives an empty mark, not a missing one.
        assertEquals("Физика Тест ", physics.getSubject() + " " + physics.getMarks().get(0).getTitle() + " " + physics.getMarks().get(0).getMark());

        // A success reply without data gives an empty list, not null.
        assertTrue(request.parseJSON(json("{\"success\":true}")).getScores().isEmpty());
        assertError(request.parseJSON(json(ERROR)));
        // a date that does not parse leaves the order as it was
        Score bad = new Score();
        bad.setDate("3 декабря");
        // Comparing an unparsable date with a valid one returns 0, so sorting keeps such an entry
        // where it was.
        assertEquals(0, new ScoreComparator().compare(bad, scores.get(0)));
    }

    @Test
    public void finalMarksByPeriodOrKindOrError() throws Exception {
        RequestFinal request = new RequestFinal(1, SCHOOL_DAY);
        ResultFinal result = request.parseJSON(json("{\"success\":true,\"period\":\"2025/2026 учебный год\","
                + "\"period_begin\":\"01.09.2025\",\"period_end\":\"31.05.2026\",\"period_types\":[\"1 четверть\",\"Год\"],"
                + "\"subjects\":{\"Математика\":[\"4\",\"\"],\"Физкультура\":[\"зачтено\",\"\"]}}"));
        assertEquals("2025/2026 учебный год 01.09.2025 31.05.2026",
                result.getPeriod() + " " + result.getPeriodBegin() + " " + result.getPeriodEnd());
        assertEquals(List.of("1 четверть", "Год"), result.getPeriodTypes());
        Subject pe = result.getSubjects().get(1);
        assertEquals("Физкультура", pe.getTitle());
        // Word marks and empty slots are kept as given here; they are turned into letters only
        // when the final adapter shows them.
        assertEquals(List.of("зачтено", ""), pe.getMarks());

        // A "kind" reply leaves subjects null.
        ResultFinal kind = request.parseJSON(json("{\"success\":true,\"kind\":\"Итоговых оценок пока нет\"}"));
        assertEquals("Итоговых оценок пока нет", kind.getKind());
        assertNull(kind.getSubjects());
        assertError(request.parseJSON(json(ERROR)));
    }

    @Test
    public void meetingsListOrKindOrError() throws Exception {
        RequestMeeting request = new RequestMeeting(1);
        ResultMeeting result = request.parseJSON(json("{\"success\":true,\"data\":[{\"date\":\"2025-12-18 в 18:30\","
                + "\"place\":\"Кабинет 201\",\"title\":\"Родительское собрание\"}]}"));
        Meeting meeting = result.getMeetings().get(0);
        // The date is kept as the raw string from the reply and is not parsed.
        assertEquals("2025-12-18 в 18:30|Кабинет 201|Родительское собрание",
                meeting.getDate() + "|" + meeting.getPlace() + "|" + meeting.getTitle());

        ResultMeeting kind = request.parseJSON(json("{\"success\":true,\"kind\":\"Собраний не запланировано\"}"));
        assertEquals("Собраний не запланировано", kind.getKind());
        assertNull(kind.getMeetings());
        assertError(request.parseJSON(json(ERROR)));
        // A success reply with neither data nor kind makes the parser throw.
        assertThrows(JSONException.class, () -> request.parseJSON(json("{\"success\":true}")));
    }

    @Test
    public void nutritionAvailabilityAndUrlPerKind() throws Exception {
        // false reads the food_plugin key and true reads skud_plugin.
        RequestNutritionAvailability food = new RequestNutritionAvailability(false), skud = new RequestNutritionAvailability(true);
        assertTrue(food.parseJSON(json("{\"success\":true,\"food_plugin\":\"OK\"}")).isAvailable());
        // "NO" means not available, with no error, unlike a missing key.
        ResultNutritionAvailability off = skud.parseJSON(json("{\"success\":true,\"skud_plugin\":\"NO\"}"));
        assertFalse(off.isAvailable());
        assertNull(off.getError());
        // each kind reads its own key; without it the reply is an error
        ResultNutritionAvailability other = skud.parseJSON(json("{\"success\":true,\"food_plugin\":\"OK\"}"));
        assertFalse(other.isAvailable());
        assertNotNull(other.getError());
        assertError(food.parseJSON(json(ERROR)));

        RequestNutritionUrl url = new RequestNutritionUrl(1, true);
        // A reply with a url and no success key still yields the URL.
        assertEquals("https://school.example/skud/1", url.parseJSON(json("{\"url\":\"https://school.example/skud/1\"}")).getUrl());
        // A null url gives no URL and sets an error.
        ResultNutritionUrl none = url.parseJSON(json("{\"success\":true,\"url\":null}"));
        assertNull(none.getUrl());
        assertNotNull(none.getError());
        assertError(url.parseJSON(json(ERROR)));
    }
}
