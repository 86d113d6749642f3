/*
 * Holds what RequestProgress builds: the subperiod, a summary row of totals and one Progress per
 * subject. When the server reports a kind, only the kind is filled instead. Every field stays null
 * until it is set.
 */
package ru.obvevex.mydiary.api;

import java.util.ArrayList;

import ru.obvevex.mydiary.api.data.Progress;

public class ResultProgress extends Result {
    private String subPeriod;
    private Progress total;
    private ArrayList<Progress> data;
    private String kind;

    public Progress getTotal() {
        return total;
    }

    public void setTotal(Progress total) {
        this.total = total;
    }

    public ArrayList<Progress> getData() {
        return data;
    }

    public void setData(ArrayList<Progress> data) {
        this.data = data;
    }

    public String getSubPeriod() {
        return subPeriod;
    }

    public void setSubPeriod(String subPeriod) {
        this.subPeriod = subPeriod;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }
}
