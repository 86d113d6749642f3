/*
 * Feeds JSON written in org.json's lenient syntax (unquoted keys, single quotes) to the parsers of
 * RequestDiary and RequestAdditionalMaterials, without sending a request. The diary test covers
 * the three kinds of day, a lesson with every field and one with short or differently shaped
 * fields, an error reply, and a reply that one bad mark spoils. The materials test covers grouping
 * by lesson id, "kind" and empty replies, and an error. It ends with one real request to the
 * shared test server after logIn, checking that the lesson ids are sent together and the reply is
 * read back.
 */
package ru.obvevex.mydiary.api;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;
import java.util.Set;

import ru.obvevex.mydiary.ServerTestBase;
import ru.obvevex.mydiary.api.data.AdditionalMaterial;
import ru.obvevex.mydiary.api.data.Day;
import ru.obvevex.mydiary.api.data.IndividualHomeWork;
import ru.obvevex.mydiary.api.data.Lesson;
import ru.obvevex.mydiary.api.data.Mark;

/** The diary and lesson materials replies as RequestDiary and RequestAdditionalMaterials read them. */
public class DiaryRequestsTest extends ServerTestBase {

    /**
     * Uses a RequestDiary only to reach its parser; the request is never executed.
     */
    private static ResultDiary diary(String json) throws Exception {
        return new RequestDiary(1, "", "").parseJSON(new JSONObject(json));
    }

    private static ResultAdditionalMaterials materials(String json) throws Exception {
        return new RequestAdditionalMaterials(1, null).parseJSON(new JSONObject(json));
    }

    @Test
    public void diaryDaysLessonsAndErrors() throws Exception {
        // Homework items that are empty or the text "null" are dropped, marks carry several values
        // and comments, and the lesson array has four items: id, start, end and a fourth item read
        // as the title.
        String full = "{discipline:'Математика',comment:'Забыл тетрадь',room:'201',teacher:'Смирнова',subject:'Дроби',"
                + "remark_id:5,remark:'Шумел',parent_reading_time:'',attendance:['Н','Не был'],"
                + "marks:[['Оценка','Диктант',['5','4'],['Хорошо','Без ошибок']],['Оценка','Ответ',[]]],"
                + "lesson:[7,'08:30','09:15','15.12.2025'],homework:['Упр. 1','','null'],"
                + "individualhomework:[['Карточка','u1'],['без ссылки']],digital_homework:[['Тест','u2']],"
                + "next_homework:['null','§ 5'],next_individualhomework:[['Доклад','u3']],next_digital_homework:[['Опрос','u4']]}";
        // The lesson array has three items, homework is a plain string, next homework is not an
        // array, and attendance has one item; discipline and remark are absent.
        String bare = "{lesson:[8,'10:00','10:45'],homework:'Прочитать с. 40',next_homework:'§ 6',attendance:['Н']}";
        // Three days in the order given, not by date: one with only a kind, one with an error and
        // no lessons, one with the two lessons.
        ResultDiary result = diary("{success:true,days:[['14.12.2025',{kind:'Выходной день'}],"
                + "['20.12.2025',{lessons:[],error:'Не заполнено'}],['15.12.2025',{lessons:[" + full + "," + bare + "]}]]}");
        assertNull(result.getError());
        List<Day> days = result.getDays();
        assertEquals("Выходной день", days.get(0).getKind());
        assertNull(days.get(0).getError());
        // A day without a lessons key gets an empty list, not null.
        assertTrue(days.get(0).getLessons().isEmpty());
        assertEquals("Не заполнено", days.get(1).getError());
        assertEquals("15.12.2025", days.get(2).getDate());

        Lesson lesson = days.get(2).getLessons().get(0);
        assertEquals(List.of("Упр. 1"), lesson.getHomeworks());
        assertEquals(List.of("§ 5"), lesson.getNextHomeWorks());
        assertEquals("Н", lesson.getAttendance().getLegend());
        assertEquals("Не был", lesson.getAttendance().getText());
        assertEquals(5, lesson.getRemarkId());
        Mark mark = lesson.getMarks().get(0);
        // Mark values ['5','4'] are joined with "/" into "5/4", and the comments are joined with
        // commas.
        assertEquals("5/4 Диктант Хорошо,Без ошибок", mark.getMark() + " " + mark.getReason() + " " + mark.getComment());
        // An empty values array gives an empty mark, and the missing comments array leaves the
        // comment null.
        assertEquals("", lesson.getMarks().get(1).getMark());
        assertNull(lesson.getMarks().get(1).getComment());
        assertEquals(7, lesson.getLessonInfo().getId());
        // The lesson's fourth array item (here a date) becomes its title.
        assertEquals("08:30-09:15 15.12.2025", lesson.getLessonInfo().getTimeFrom() + "-" + lesson.getLessonInfo().getTimeTo()
                + " " + lesson.getLessonInfo().getTitle());
        // The individual homework entry of one item, without a link, is dropped.
        assertEquals(1, lesson.getIndividualhomeworks().size());
        assertHomework("Индивидуальное д/з Карточка u1", lesson.getIndividualhomeworks());
        assertHomework("Цифровое задание на текущий урок Тест u2", lesson.getDigitalHomeworks());
        assertHomework("Индивидуальное домашнее задание на следующий урок Доклад u3", lesson.getNextIndividualHomeWorks());
        assertHomework("Цифровое задание на следующий урок Опрос u4", lesson.getNextDigitalHomeWorks());

        // a lesson array shorter than 4, homework as one string, next homework not an array, attendance of one item
        lesson = days.get(2).getLessons().get(1);
        // The three-item lesson array is ignored as a whole: id 0 and empty times, not 8 and
        // '10:00'.
        assertEquals(0, lesson.getLessonInfo().getId());
        assertEquals("", lesson.getLessonInfo().getTimeFrom());
        assertEquals(List.of("Прочитать с. 40"), lesson.getHomeworks());
        // A next homework that is a string, not an array, gives an empty list, unlike homework,
        // which turns a string into one item.
        assertTrue(lesson.getNextHomeWorks().isEmpty());
        // An attendance array of one item leaves the legend empty instead of using that item.
        assertEquals("", lesson.getAttendance().getLegend());
        assertEquals("", lesson.getDiscipline());
        assertEquals(0, lesson.getRemarkId());

        result = diary("{success:false,error_code:403,error_name:'Нет доступа к данным ученика'}");
        assertEquals(403, result.getError().getErrorCode());
        assertEquals("Нет доступа к данным ученика", result.getError().getErrorName());
        // An error reply carries only the error; days stay null.
        assertNull(result.getDays());
        // a mark of two items spoils the whole reply: no days, and no error either
        result = diary("{success:true,days:[['15.12.2025',{lessons:[{marks:[['Оценка','Ответ']]}]}]]}");
        assertNull(result.getDays());
        assertNull(result.getError());
    }

    /**
     * Checks only the first item, as title, name and URL joined by spaces.
     */
    private static void assertHomework(String expected, List<IndividualHomeWork> list) {
        assertEquals(expected, list.get(0).getTitle() + " " + list.get(0).getName() + " " + list.get(0).getUrl());
    }

    @Test
    public void materialsGroupedByLesson() throws Exception {
        // Lesson 7 appears in two entries and both are gathered under its key. A files array drops
        // its empty string, a single file key gives one URL, and an entry with neither gives an
        // empty list.
        ResultAdditionalMaterials result = materials("{success:true,data:[[{lesson_id:7,name:'Лист',files:['u1','','u2']},"
                + "{lesson_id:7,name:'Памятка',file:'u3'}],[{lesson_id:8,name:'Без файла'}]]}");
        assertEquals(Set.of(7, 8), result.getMaterials().keySet());
        List<AdditionalMaterial> seven = result.getMaterials().get(7);
        assertEquals("Лист", seven.get(0).getTitle());
        assertEquals(List.of("u1", "u2"), seven.get(0).getUrls());
        assertEquals(List.of("u3"), seven.get(1).getUrls());
        assertTrue(result.getMaterials().get(8).get(0).getUrls().isEmpty());

        result = materials("{success:true,kind:'Нет дополнительных материалов'}");
        assertEquals("Нет дополнительных материалов", result.getKind());
        assertNull(result.getMaterials());
        // An empty data array leaves materials null, the same as a "kind" reply.
        assertNull(materials("{success:true,data:[]}").getMaterials());
        assertEquals(401, materials("{success:false,error_code:401,error_name:'Требуется авторизация'}").getError().getErrorCode());

        // the lesson ids go to the server as one list
        assertNull(logIn(PARENT, PARENT_PASSWORD).getError());
        // execute() is declared to return a general result, hence the cast; the two ids come back
        // as two keys of the map.
        result = (ResultAdditionalMaterials) new RequestAdditionalMaterials(1, List.of(204370, 204371)).execute();
        assertEquals(Set.of(204370, 204371), result.getMaterials().keySet());
        assertEquals("Памятка по дробям", result.getMaterials().get(204370).get(1).getTitle());
    }
}
