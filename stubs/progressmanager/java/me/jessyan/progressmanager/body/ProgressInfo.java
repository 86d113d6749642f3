/*
 * Small replacement for the me.jessyan progressmanager library, which no registry here serves;
 * written from its callers in the app (tools/Tools.java, dialog/DialogShowUrl.java).
 */
package me.jessyan.progressmanager.body;

/**
 * Progress of one transfer. Each transfer has its own id, and later transfers have higher ids.
 */
public class ProgressInfo {
    private final long id;
    private final int percent;

    public ProgressInfo(long id, int percent) {
        this.id = id;
        this.percent = percent;
    }

    public long getId() {
        return id;
    }

    /**
     * Share of the body read so far, 0 to 100.
     */
    public int getPercent() {
        return percent;
    }
}
