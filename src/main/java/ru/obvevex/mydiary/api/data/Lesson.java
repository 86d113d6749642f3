/*
 * Plain holder of one lesson, filled through setters. It keeps the lesson's texts, a remark with
 * its id and seen time, attendance and timing data, marks, three kinds of homework for this lesson
 * and the same three for the next one, and attached materials. Getters return the stored objects
 * themselves, so changing a list taken from a getter changes the lesson too. Fields that are not
 * set stay null, and remarkId stays 0.
 */
package ru.obvevex.mydiary.api.data;

import java.util.ArrayList;
import java.util.List;

/**
 * One lesson of a diary day.
 */
public class Lesson {
    private String discipline;
    private String comment;
    private String room;
    private String date;
    private String teacher;
    /**
     * Holds the theme that getSubject returns; it is kept apart from discipline.
     */
    private String subject;
    /**
     * Stays 0 until setRemarkId runs. It is a long, unlike the int id in LessonInfo.
     */
    private long remarkId;
    private String remark;
    /**
     * Kept as text as given; nothing here parses it.
     */
    private String remarkSeenTime;
    /**
     * Pairs a legend with the text shown for it; null until set.
     */
    private Attendance attendance;
    /**
     * Carries the lesson id, the start and end times and the title.
     */
    private LessonInfo lessonInfo;
    private ArrayList<Mark> marks;
    /**
     * Homework as plain strings; the two lists below hold IndividualHomeWork items, each with a
     * title, a name and a link.
     */
    private ArrayList<String> homeworks;
    private ArrayList<IndividualHomeWork> individualhomeworks;
    private ArrayList<IndividualHomeWork> digitalHomeworks;
    /**
     * The three next lists follow the three lists above: one of strings and two of
     * IndividualHomeWork items.
     */
    private ArrayList<String> nextHomeWorks;
    private ArrayList<IndividualHomeWork> nextIndividualHomeWorks;
    private ArrayList<IndividualHomeWork> nextDigitalHomeWorks;
    /**
     * Declared as List rather than ArrayList, unlike the other lists. Items whose isReal is false
     * are placeholders, not materials.
     */
    private List<AdditionalMaterial> additionalMaterials;

    public String getDiscipline() {
        return discipline;
    }

    public void setDiscipline(String discipline) {
        this.discipline = discipline;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTeacher() {
        return teacher;
    }

    public void setTeacher(String teacher) {
        this.teacher = teacher;
    }

    /**
     * The lesson's theme.
     */
    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public long getRemarkId() {
        return remarkId;
    }

    public void setRemarkId(long remarkId) {
        this.remarkId = remarkId;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getRemarkSeenTime() {
        return remarkSeenTime;
    }

    public void setRemarkSeenTime(String remarkSeenTime) {
        this.remarkSeenTime = remarkSeenTime;
    }

    public Attendance getAttendance() {
        return attendance;
    }

    public void setAttendance(Attendance attendance) {
        this.attendance = attendance;
    }

    public LessonInfo getLessonInfo() {
        return lessonInfo;
    }

    public void setLessonInfo(LessonInfo lessonInfo) {
        this.lessonInfo = lessonInfo;
    }

    public ArrayList<Mark> getMarks() {
        return marks;
    }

    public void setMarks(ArrayList<Mark> marks) {
        this.marks = marks;
    }

    public ArrayList<String> getHomeworks() {
        return homeworks;
    }

    public void setHomeworks(ArrayList<String> homeworks) {
        this.homeworks = homeworks;
    }

    public ArrayList<IndividualHomeWork> getIndividualhomeworks() {
        return individualhomeworks;
    }

    public void setIndividualhomeworks(ArrayList<IndividualHomeWork> individualhomeworks) {
        this.individualhomeworks = individualhomeworks;
    }

    public ArrayList<IndividualHomeWork> getDigitalHomeworks() {
        return digitalHomeworks;
    }

    public void setDigitalHomeworks(ArrayList<IndividualHomeWork> digitalHomeworks) {
        this.digitalHomeworks = digitalHomeworks;
    }

    public ArrayList<String> getNextHomeWorks() {
        return nextHomeWorks;
    }

    public void setNextHomeWorks(ArrayList<String> nextHomeWorks) {
        this.nextHomeWorks = nextHomeWorks;
    }

    public ArrayList<IndividualHomeWork> getNextIndividualHomeWorks() {
        return nextIndividualHomeWorks;
    }

    public void setNextIndividualHomeWorks(ArrayList<IndividualHomeWork> nextIndividualHomeWorks) {
        this.nextIndividualHomeWorks = nextIndividualHomeWorks;
    }

    public ArrayList<IndividualHomeWork> getNextDigitalHomeWorks() {
        return nextDigitalHomeWorks;
    }

    public void setNextDigitalHomeWorks(ArrayList<IndividualHomeWork> nextDigitalHomeWorks) {
        this.nextDigitalHomeWorks = nextDigitalHomeWorks;
    }

    public List<AdditionalMaterial> getAdditionalMaterials() {
        return additionalMaterials;
    }

    public void setAdditionalMaterials(List<AdditionalMaterial> additionalMaterials) {
        this.additionalMaterials = additionalMaterials;
    }
}
