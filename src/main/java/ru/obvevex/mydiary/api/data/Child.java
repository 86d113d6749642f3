/*
 * Holds a pupil's id, name and school. Equality and hash use only id, so two Child objects with
 * one id count as the same in sets and lookups.
 */
package ru.obvevex.mydiary.api.data;

/**
 * A pupil of the user. Children are equal when their ids are.
 */
public class Child {
    private int id;
    private String fio;
    private String school;

    public Child(int id, String fio, String school) {
        this.id = id;
        this.fio = fio;
        this.school = school;
    }

    public int getId() {
        return id;
    }

    public String getFio() {
        return fio;
    }

    public String getSchool() {
        return school;
    }

    @Override
    public boolean equals(Object o) {
        // Only the id decides: Child(5, "A", "X") equals Child(5, "B", "Y").
        return o instanceof Child && ((Child) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
