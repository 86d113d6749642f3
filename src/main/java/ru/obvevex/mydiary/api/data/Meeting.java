package ru.obvevex.mydiary.api.data;

/**
 * A school meeting: its date ("yyyy-MM-dd в HH:mm"), place and title.
 */
public class Meeting {
    private String date;
    private String place;
    private String title;

    public Meeting(String date, String place, String title) {
        this.date = date;
        this.place = place;
        this.title = title;
    }

    public String getDate() {
        return date;
    }

    public String getPlace() {
        return place;
    }

    public String getTitle() {
        return title;
    }
}
