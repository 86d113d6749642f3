/*
 * Groups the marks of one date: the date as text and one ScoreItem per subject, each with its
 * marks. Both fields stay null until set.
 */
package ru.obvevex.mydiary.api.data;

import java.util.ArrayList;

/**
 * Marks of one date, one item per subject.
 */
public class Score {
    private String date;
    private ArrayList<ScoreItem> scoreItems;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public ArrayList<ScoreItem> getScoreItems() {
        return scoreItems;
    }

    public void setScoreItems(ArrayList<ScoreItem> scoreItems) {
        this.scoreItems = scoreItems;
    }
}
