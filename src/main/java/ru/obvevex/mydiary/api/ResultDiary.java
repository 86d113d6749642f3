/*
 * Carries the diary days of one reply next to the error kept by Result; days stays null until
 * setDays runs.
 */
package ru.obvevex.mydiary.api;

import java.util.ArrayList;

import ru.obvevex.mydiary.api.data.Day;

public class ResultDiary extends Result {
    private ArrayList<Day> days;

    public ArrayList<Day> getDays() {
        return days;
    }

    public void setDays(ArrayList<Day> days) {
        this.days = days;
    }
}
