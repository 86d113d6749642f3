package ru.obvevex.mydiary;

import android.text.format.DateUtils;

/**
 * Pairs a cached result with the millisecond time it was saved.
 */
public class CacheObject {
    private Object object;
    private long date;

    public CacheObject(long date, Object object) {
        this.date = date;
        this.object = object;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public boolean isOld() {
        long currentTime = System.currentTimeMillis();
        long difference = currentTime - date;
        // Old once at least an hour has passed: saved at 0 and checked at 3,599,999 is fresh,
        // while 3,600,000 is old.
        return difference >= DateUtils.HOUR_IN_MILLIS;
    }
}
