/*
 * Holds one subject's marks within a Score: the subject text and its Mark list, both null until
 * their setters run.
 */
package ru.obvevex.mydiary.api.data;

import java.util.ArrayList;

public class ScoreItem {
    private String subject;
    private ArrayList<Mark> marks;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public ArrayList<Mark> getMarks() {
        return marks;
    }

    public void setMarks(ArrayList<Mark> marks) {
        this.marks = marks;
    }
}
