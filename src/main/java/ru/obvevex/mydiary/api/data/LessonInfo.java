package ru.obvevex.mydiary.api.data;

/**
 * The diary's "lesson" array: the lesson id, its start and end times and its title.
 */
public class LessonInfo {
    private int id;
    private String timeFrom;
    private String timeTo;
    private String title;

    public LessonInfo(int id, String timeFrom, String timeTo, String title) {
        this.id = id;
        this.timeFrom = timeFrom;
        this.timeTo = timeTo;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getTimeFrom() {
        return timeFrom;
    }

    public String getTimeTo() {
        return timeTo;
    }

    public String getTitle() {
        return title;
    }
}
