/*
 * Result of a meetings request: a kind string and the meetings list. Both are plain fields with no
 * checks, and the error comes from Result.
 */
package ru.obvevex.mydiary.api;

import java.util.ArrayList;

import ru.obvevex.mydiary.api.data.Meeting;

public class ResultMeeting extends Result {
    private String kind;
    private ArrayList<Meeting> meetings;

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public ArrayList<Meeting> getMeetings() {
        return meetings;
    }

    public void setMeetings(ArrayList<Meeting> meetings) {
        this.meetings = meetings;
    }
}
