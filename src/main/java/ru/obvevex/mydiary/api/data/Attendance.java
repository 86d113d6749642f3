package ru.obvevex.mydiary.api.data;

/**
 * Attendance of a lesson from its two-item "attendance" array: a short legend (empty when there
 * is nothing to show) and the text shown for it.
 */
public class Attendance {
    private String legend;
    private String text;

    public Attendance(String legend, String text) {
        this.legend = legend;
        this.text = text;
    }

    public String getLegend() {
        return legend;
    }

    public String getText() {
        return text;
    }
}
