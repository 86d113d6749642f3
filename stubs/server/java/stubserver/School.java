/*
 * Stand-in for the school server's data, for runs and tests: reads stubs/server/school.json and
 * computes from it the diary of any date, the marks, their averages, the final marks, the
 * meetings and the lesson materials that SchoolServer replies with.
 */
package stubserver;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.MonthDay;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class School {
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /** A part of the school year; the last one of periods() is the whole year. */
    record Period(String name, LocalDate from, LocalDate to) {}

    /** One mark given on a lesson: [title, reason, [values], [comment]]. */
    interface MarkSink {
        void accept(LocalDate date, String subject, JsonArray mark);
    }

    final JsonObject data;

    School(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            data = new JsonParser().parse(reader).getAsJsonObject();
        }
    }

    JsonObject obj(String key) {
        return data.getAsJsonObject(key);
    }

    JsonObject find(String list, String key, String value) {
        for (JsonElement e : data.getAsJsonArray(list)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(key) && o.get(key).getAsString().equals(value)) return o;
        }
        return null;
    }

    JsonObject pupil(int id) {
        return find("pupils", "id", String.valueOf(id));
    }

    static String level(JsonObject pupil) {
        return pupil.get("class").getAsString().replaceAll("\\D", "");
    }

    /** The weekly timetable of the pupil's level: weekday (1 = Monday) to subjects by lesson. */
    JsonObject week(JsonObject pupil) {
        return obj("timetable").getAsJsonObject(level(pupil));
    }

    /** The kind text of a day off (holiday or a weekday without lessons), null for a school day. */
    String dayOff(JsonObject pupil, LocalDate date) {
        String md = date.format(DateTimeFormatter.ofPattern("MM-dd"));
        for (JsonElement e : data.getAsJsonArray("holidays")) {
            String from = e.getAsJsonObject().get("from").getAsString(), to = e.getAsJsonObject().get("to").getAsString();
            boolean in = from.compareTo(to) <= 0 ? md.compareTo(from) >= 0 && md.compareTo(to) <= 0
                    : md.compareTo(from) >= 0 || md.compareTo(to) <= 0;
            if (in) return e.getAsJsonObject().get("kind").getAsString();
        }
        return week(pupil).has(weekday(date)) ? null : text("weekend");
    }

    static String weekday(LocalDate date) {
        return String.valueOf(date.getDayOfWeek().getValue());
    }

    /** Weeks since the epoch, counted from Mondays: picks the week's variant of marks and topics. */
    static int weekOf(LocalDate date) {
        return (int) Math.floorDiv(date.toEpochDay() + 3, 7);
    }

    /** [weekday, lesson index] of each lesson of the subject in the week, in order. */
    static List<int[]> occurrences(JsonObject week, String subject) {
        List<int[]> list = new ArrayList<>();
        for (int d = 1; d <= 7; d++) {
            JsonArray day = week.getAsJsonArray(String.valueOf(d));
            for (int s = 0; day != null && s < day.size(); s++) {
                if (day.get(s).getAsString().equals(subject)) list.add(new int[] {d, s});
            }
        }
        return list;
    }

    /** The pupil's own part of a weekly lesson (marks, attendance, remark...), or an empty object. */
    static JsonObject entry(JsonObject pupil, int weekday, int index) {
        JsonObject lessons = pupil.getAsJsonObject("lessons");
        String key = weekday + "/" + (index + 1);
        return lessons != null && lessons.has(key) ? lessons.getAsJsonObject(key) : new JsonObject();
    }

    static JsonElement pick(JsonArray list, long n) {
        return list.get((int) (n % list.size()));
    }

    static JsonArray asArray(JsonElement e) {
        if (e.isJsonArray()) return e.getAsJsonArray();
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }

    /**
     * The marks of a lesson on a date. Each data mark [title, reason, "5 4 - 5/4", comment] gives
     * in week w its w-th variant: "-" is no mark that week, "5/4" two values.
     */
    static List<JsonArray> marks(JsonObject entry, LocalDate date) {
        List<JsonArray> list = new ArrayList<>();
        if (!entry.has("marks")) return list;
        for (JsonElement e : entry.getAsJsonArray("marks")) {
            JsonArray m = e.getAsJsonArray();
            String[] variants = m.get(2).getAsString().split(" ");
            String variant = variants[weekOf(date) % variants.length];
            if (variant.equals("-")) continue;
            JsonArray mark = new JsonArray(), values = new JsonArray();
            mark.add(m.get(0));
            mark.add(m.get(1));
            for (String v : variant.split("/")) values.add(v);
            mark.add(values);
            if (m.size() > 3) mark.add(asArray(m.get(3)));
            list.add(mark);
        }
        return list;
    }

    String text(String key) {
        return obj("texts").get(key).getAsString();
    }

    /** The diary day of the pupil: its lessons, the kind of a day off, or an error for a day left empty. */
    JsonObject day(JsonObject pupil, LocalDate date, Map<Long, String> remarkReads) {
        JsonObject day = new JsonObject();
        String off = dayOff(pupil, date);
        if (off != null) {
            day.addProperty("kind", off);
            return day;
        }
        JsonArray lessons = new JsonArray(), subjects = week(pupil).getAsJsonArray(weekday(date));
        for (int i = 0; i < subjects.size(); i++) lessons.add(lesson(pupil, date, i, remarkReads));
        day.add("lessons", lessons);
        if (subjects.size() == 0) day.addProperty("error", text("empty_day"));
        return day;
    }

    static int lessonId(LocalDate date, int index) {
        return (int) (date.toEpochDay() * 10 + index);
    }

    JsonObject lesson(JsonObject pupil, LocalDate date, int index, Map<Long, String> remarkReads) {
        JsonObject week = week(pupil);
        int wd = date.getDayOfWeek().getValue();
        String name = week.getAsJsonArray(weekday(date)).get(index).getAsString();
        JsonObject subject = obj("subjects").getAsJsonObject(name);
        List<int[]> occ = occurrences(week, name);
        int at = 0;
        while (occ.get(at)[0] != wd || occ.get(at)[1] != index) at++;
        // The running number of this subject's lesson picks its topic and homework; the next
        // lesson's homework is the one after it.
        long seq = (long) weekOf(date) * occ.size() + at;
        int[] next = occ.get((at + 1) % occ.size());
        JsonObject own = entry(pupil, wd, index), nextOwn = entry(pupil, next[0], next[1]);
        JsonArray bell = data.getAsJsonArray("bells").get(index).getAsJsonArray();
        int id = lessonId(date, index);

        JsonObject o = new JsonObject();
        o.addProperty("discipline", name);
        o.add("subject", pick(subject.getAsJsonArray("themes"), seq));
        o.add("teacher", subject.get("teacher"));
        o.add("room", subject.get("room"));
        o.addProperty("date", date.format(DAY));
        JsonArray lesson = new JsonArray();
        lesson.add(id);
        lesson.add(bell.get(0));
        lesson.add(bell.get(1));
        lesson.add(date.format(DAY));
        o.add("lesson", lesson);
        o.add("homework", pick(subject.getAsJsonArray("homework"), seq));
        o.add("next_homework", asArray(pick(subject.getAsJsonArray("homework"), seq + 1)));
        for (String key : new String[] {"individualhomework", "digital_homework"}) {
            if (own.has(key)) o.add(key, own.get(key));
            if (nextOwn.has(key)) o.add("next_" + key, nextOwn.get(key));
        }
        JsonArray marks = new JsonArray();
        marks(own, date).forEach(marks::add);
        o.add("marks", marks);
        for (String key : new String[] {"attendance", "comment"}) {
            if (own.has(key)) o.add(key, own.get(key));
        }
        if (own.has("remark")) {
            long remarkId = id * 1000L + pupil.get("id").getAsInt();
            o.add("remark", own.get("remark"));
            o.addProperty("remark_id", remarkId);
            o.addProperty("parent_reading_time", remarkReads.getOrDefault(remarkId, ""));
        }
        return o;
    }

    /** The materials of one lesson, each with its lesson_id; empty when its subject has none. */
    JsonArray materials(JsonObject pupil, int lessonId) {
        JsonArray list = new JsonArray();
        LocalDate date = LocalDate.ofEpochDay(Math.floorDiv(lessonId, 10));
        JsonArray day = week(pupil).getAsJsonArray(weekday(date));
        int index = Math.floorMod(lessonId, 10);
        if (dayOff(pupil, date) != null || index >= day.size()) return list;
        JsonObject subject = obj("subjects").getAsJsonObject(day.get(index).getAsString());
        if (!subject.has("materials")) return list;
        for (JsonElement e : subject.getAsJsonArray("materials")) {
            JsonObject m = e.getAsJsonObject().deepCopy();
            m.addProperty("lesson_id", lessonId);
            list.add(m);
        }
        return list;
    }

    /** Every mark of the pupil given from one date to another, both included. */
    void forEachMark(JsonObject pupil, LocalDate from, LocalDate to, MarkSink sink) {
        JsonObject week = week(pupil);
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
            if (dayOff(pupil, d) != null) continue;
            JsonArray subjects = week.getAsJsonArray(weekday(d));
            for (int i = 0; i < subjects.size(); i++) {
                for (JsonArray mark : marks(entry(pupil, d.getDayOfWeek().getValue(), i), d)) {
                    sink.accept(d, subjects.get(i).getAsString(), mark);
                }
            }
        }
    }

    static MonthDay monthDay(JsonObject o, String key) {
        return MonthDay.parse("--" + o.get(key).getAsString());
    }

    /** The sub-periods of the school year the date belongs to, then the whole year. */
    List<Period> periods(LocalDate date) {
        JsonObject year = obj("year");
        MonthDay start = monthDay(year, "start");
        int first = MonthDay.from(date).isBefore(start) ? date.getYear() - 1 : date.getYear();
        LocalDate end = monthDay(year, "end").atYear(first + 1);
        JsonArray parts = year.getAsJsonArray("subperiods");
        List<Period> list = new ArrayList<>();
        for (int i = 0; i < parts.size(); i++) {
            LocalDate to = end;
            if (i + 1 < parts.size()) {
                MonthDay md = monthDay(parts.get(i + 1).getAsJsonObject(), "from");
                to = md.atYear(md.isBefore(start) ? first + 1 : first).minusDays(1);
            }
            MonthDay md = monthDay(parts.get(i).getAsJsonObject(), "from");
            list.add(new Period(parts.get(i).getAsJsonObject().get("name").getAsString(),
                    md.atYear(md.isBefore(start) ? first + 1 : first), to));
        }
        list.add(new Period(year.get("final").getAsString(), start.atYear(first), end));
        return list;
    }

    /** The sub-period holding the date; after the year's end (summer) its last one. */
    Period subperiod(LocalDate date) {
        List<Period> periods = periods(date);
        Period found = periods.get(0);
        for (Period p : periods.subList(0, periods.size() - 1)) {
            if (!p.from().isAfter(date)) found = p;
        }
        return found;
    }

    /** Numeric mark values of the pupil by subject, from the sub-period's start up to the date. */
    Map<String, List<Double>> values(JsonObject pupil, Period period, LocalDate date) {
        Map<String, List<Double>> values = new LinkedHashMap<>();
        LocalDate to = date.isBefore(period.to()) ? date : period.to();
        forEachMark(pupil, period.from(), to, (d, subject, mark) -> {
            for (JsonElement v : mark.get(2).getAsJsonArray()) {
                if (v.getAsString().matches("\\d+")) {
                    values.computeIfAbsent(subject, k -> new ArrayList<>()).add(v.getAsDouble());
                }
            }
        });
        return values;
    }

    static String average(List<Double> values) {
        return String.format(Locale.US, "%.2f", values.stream().mapToDouble(Double::doubleValue).average().orElse(0));
    }

    /** Averages per subject and in total over the given pupils, as {"total", "data"}. */
    JsonObject averages(List<JsonObject> pupils, Period period, LocalDate date) {
        Map<String, List<Double>> all = new LinkedHashMap<>();
        for (JsonObject p : pupils) {
            values(p, period, date).forEach((s, v) -> all.computeIfAbsent(s, k -> new ArrayList<>()).addAll(v));
        }
        JsonObject data = new JsonObject(), o = new JsonObject();
        List<Double> total = new ArrayList<>();
        all.forEach((s, v) -> {
            data.addProperty(s, average(v));
            total.addAll(v);
        });
        o.addProperty("total", total.isEmpty() ? "" : average(total));
        o.add("data", data);
        return o;
    }

    /**
     * The pupil's averages (self), his class's (classyear) and his level's (level); a kind text
     * when the pupil has no marks yet.
     */
    JsonObject progress(JsonObject pupil, LocalDate date) {
        Period period = subperiod(date);
        List<JsonObject> classmates = new ArrayList<>(), level = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("pupils")) {
            JsonObject p = e.getAsJsonObject();
            if (p.get("class").equals(pupil.get("class"))) classmates.add(p);
            if (level(p).equals(level(pupil))) level.add(p);
        }
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        if (values(pupil, period, date).isEmpty()) {
            o.addProperty("kind", text("no_marks"));
            return o;
        }
        o.addProperty("subperiod", period.name());
        o.add("self", averages(List.of(pupil), period, date));
        o.add("classyear", averages(classmates, period, date));
        o.add("level", averages(level, period, date));
        return o;
    }

    /** The pupil's marks by subject and date (yyyy-MM-dd) in the sub-period up to the date. */
    JsonObject scores(JsonObject pupil, LocalDate date, String onlySubject) {
        Period period = subperiod(date);
        LocalDate to = date.isBefore(period.to()) ? date : period.to();
        Map<String, Map<LocalDate, JsonObject>> bySubject = new LinkedHashMap<>();
        forEachMark(pupil, period.from(), to, (d, subject, mark) -> {
            if (onlySubject != null && !onlySubject.isEmpty() && !onlySubject.equals(subject)) return;
            JsonObject marks = bySubject.computeIfAbsent(subject, k -> new LinkedHashMap<>())
                    .computeIfAbsent(d, k -> new JsonObject());
            String title = mark.get(0).getAsString();
            if (!marks.has(title)) marks.add(title, new JsonArray());
            marks.getAsJsonArray(title).addAll(mark.get(2).getAsJsonArray());
        });
        JsonObject data = new JsonObject();
        bySubject.forEach((subject, days) -> {
            JsonArray list = new JsonArray();
            days.forEach((d, marks) -> {
                JsonObject day = new JsonObject();
                day.addProperty("date", d.format(ISO));
                day.add("marks", marks);
                list.add(day);
            });
            data.add(subject, list);
        });
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.add("data", data);
        return o;
    }

    /**
     * The school year of the date with each subject's final mark for every period that ended
     * before it: the rounded average, or the subject's pass words; "" for periods not ended yet.
     * Before the first period ends, only a kind text.
     */
    JsonObject totals(JsonObject pupil, LocalDate date) {
        List<Period> periods = periods(date);
        Period year = periods.get(periods.size() - 1);
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        if (!periods.get(0).to().isBefore(date)) {
            o.addProperty("kind", text("no_totals"));
            return o;
        }
        o.addProperty("period", year.from().getYear() + "/" + year.to().getYear() + " " + obj("year").get("title").getAsString());
        o.addProperty("period_begin", year.from().format(DAY));
        o.addProperty("period_end", year.to().format(DAY));
        JsonArray types = new JsonArray();
        periods.forEach(p -> types.add(p.name()));
        o.add("period_types", types);
        Set<String> names = new LinkedHashSet<>();
        week(pupil).entrySet().forEach(e -> e.getValue().getAsJsonArray().forEach(s -> names.add(s.getAsString())));
        List<Map<String, List<Double>>> values = new ArrayList<>();
        for (Period p : periods) values.add(p.to().isBefore(date) ? values(pupil, p, p.to()) : null);
        JsonObject subjects = new JsonObject();
        for (String name : names) {
            JsonObject subject = obj("subjects").getAsJsonObject(name);
            JsonArray marks = new JsonArray();
            for (Map<String, List<Double>> v : values) {
                List<Double> list = v == null ? null : v.get(name);
                if (list == null) {
                    marks.add("");
                    continue;
                }
                long mark = Math.round(list.stream().mapToDouble(Double::doubleValue).average().orElse(0));
                JsonArray words = subject.getAsJsonArray("pass_words");
                marks.add(words == null ? String.valueOf(mark) : words.get(mark >= 3 ? 0 : 1).getAsString());
            }
            subjects.add(name, marks);
        }
        o.add("subjects", subjects);
        return o;
    }

    /**
     * The meetings of the pupil's class (or of all classes), each on its weekday after today plus
     * its weeks ahead, as "yyyy-MM-dd в HH:mm"; a kind text when there are none.
     */
    JsonObject meetings(JsonObject pupil, LocalDate today) {
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("meetings")) {
            JsonObject m = e.getAsJsonObject();
            JsonArray classes = m.getAsJsonArray("classes");
            if (classes.size() > 0 && !classes.contains(pupil.get("class"))) continue;
            LocalDate d = today.plusDays(1);
            while (d.getDayOfWeek().getValue() != m.get("weekday").getAsInt()) d = d.plusDays(1);
            d = d.plusWeeks(m.get("weeks_ahead").getAsInt());
            JsonObject meeting = new JsonObject();
            meeting.addProperty("date", d.format(ISO) + " в " + m.get("time").getAsString());
            meeting.add("place", m.get("place"));
            meeting.add("title", m.get("title"));
            list.add(meeting);
        }
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        if (list.size() == 0) o.addProperty("kind", text("no_meetings"));
        else o.add("data", list);
        return o;
    }
}
