/*
 * Holds a final-results reply: a named period with begin and end strings, the available period
 * types, the subjects, and an optional kind string. Every field is a plain reference that stays
 * null until its setter is called. The lists are stored and returned as the same objects that were
 * passed in.
 */
package ru.obvevex.mydiary.api;

import java.util.ArrayList;

import ru.obvevex.mydiary.api.data.Subject;

public class ResultFinal extends Result {
    private String period;
    private String periodBegin;
    private String periodEnd;
    private String kind;
    private ArrayList<String> periodTypes;
    private ArrayList<Subject> subjects;

    public String getPeriodEnd() {
        return periodEnd;
    }

    public void setPeriodEnd(String periodEnd) {
        this.periodEnd = periodEnd;
    }

    public String getPeriodBegin() {
        return periodBegin;
    }

    public void setPeriodBegin(String periodBegin) {
        this.periodBegin = periodBegin;
    }

    public ArrayList<String> getPeriodTypes() {
        return periodTypes;
    }

    public void setPeriodTypes(ArrayList<String> periodTypes) {
        this.periodTypes = periodTypes;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public ArrayList<Subject> getSubjects() {
        return subjects;
    }

    public void setSubjects(ArrayList<Subject> subjects) {
        this.subjects = subjects;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }
}
