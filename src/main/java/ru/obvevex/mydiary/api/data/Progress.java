/*
 * Four string fields, filled only through setters and null until then. The averages are kept as
 * text, so nothing here parses, rounds or compares them.
 */
package ru.obvevex.mydiary.api.data;

/**
 * Average marks of one subject: the pupil's own, the class's and the level's.
 */
public class Progress {
    private String title;
    private String self;
    /**
     * The class's average, the second of the three values after self.
     */
    private String classYear;
    private String level;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSelf() {
        return self;
    }

    public void setSelf(String self) {
        this.self = self;
    }

    public String getClassYear() {
        return classYear;
    }

    public void setClassYear(String classYear) {
        this.classYear = classYear;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }
}
