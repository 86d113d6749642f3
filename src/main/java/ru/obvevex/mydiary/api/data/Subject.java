/*
 * Holds a subject's final marks as strings, fixed at construction. The list is stored as passed,
 * so later changes to it show through getMarks.
 */
package ru.obvevex.mydiary.api.data;

import java.util.ArrayList;

/**
 * Final marks of one subject, one per period.
 */
public class Subject {
    private String title;
    private ArrayList<String> marks;

    public Subject(String title, ArrayList<String> marks) {
        this.title = title;
        this.marks = marks;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<String> getMarks() {
        return marks;
    }
}
