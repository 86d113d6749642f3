/*
 * Plain holder of one diary day, filled through setters: the date, the kind and error texts, and
 * the lessons list. Each field stays null until its setter runs.
 */
package ru.obvevex.mydiary.api.data;

import java.util.ArrayList;

/**
 * One diary day. kind and error are texts shown instead of lessons.
 */
public class Day {
    private String date;
    private String kind;
    private String error;
    /**
     * setLessons stores the list as given, so getLessons returns that same list object.
     */
    private ArrayList<Lesson> lessons;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public ArrayList<Lesson> getLessons() {
        return lessons;
    }

    public void setLessons(ArrayList<Lesson> lessons) {
        this.lessons = lessons;
    }
}
