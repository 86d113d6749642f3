package ru.obvevex.mydiary.busevent;

/**
 * Posted when the selected date changes; the date is null when it was reset to today.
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
