/*
 * Plain holder of one mark, with title, mark value, reason and comment as strings. Each stays null
 * until its setter runs, and the value is kept as text, so nothing here parses or checks it.
 */
package ru.obvevex.mydiary.api.data;

public class Mark {
    private String title;
    private String mark;
    private String reason;
    private String comment;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
