package ru.obvevex.mydiary.busevent;

/**
 * Posted when the selected date changes, with the date now selected.
 */
public class EventDateChanged {
    private final String date;

    public EventDateChanged(String date) {
        this.date = date;
    }

    public String getDate() {
        return date;
    }
}
