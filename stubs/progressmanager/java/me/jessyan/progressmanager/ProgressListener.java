/*
 * Small replacement for the me.jessyan progressmanager library, which no registry here serves;
 * written from its callers in the app (tools/Tools.java, dialog/DialogShowUrl.java).
 */
package me.jessyan.progressmanager;

import me.jessyan.progressmanager.body.ProgressInfo;

/**
 * Receives the progress of the transfers of one URL: onProgress on the main thread, onError on the
 * thread that reports the error.
 */
public interface ProgressListener {

    void onProgress(ProgressInfo progressInfo);

    void onError(long id, Exception e);
}
