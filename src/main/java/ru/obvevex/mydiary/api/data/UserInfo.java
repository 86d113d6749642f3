/*
 * Holds the logged-in user, filled through setters. Only the children list can be read back, and
 * isParent compares userType with "parent".
 */
package ru.obvevex.mydiary.api.data;

import java.util.ArrayList;

/**
 * The logged-in user: id, name, account type from the login reply's "type", and children.
 */
public class UserInfo {
    private static final String TYPE_PARENT = "parent";

    private int id;
    private String fio;
    private String userType;
    private ArrayList<Child> childs;

    public void setId(int id) {
        this.id = id;
    }

    public void setFio(String fio) {
        this.fio = fio;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public ArrayList<Child> getChilds() {
        return childs;
    }

    public void setChilds(ArrayList<Child> childs) {
        this.childs = childs;
    }

    public boolean isParent() {
        // The case is ignored, so "Parent" and "PARENT" give true; a null userType gives false.
        return TYPE_PARENT.equalsIgnoreCase(userType);
    }
}
