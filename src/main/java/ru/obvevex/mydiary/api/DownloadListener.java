/*
 * Callback pair for a download's outcome: the exception or the file.
 */
package ru.obvevex.mydiary.api;

import java.io.File;

public interface DownloadListener
{

	void onFailedToDownloadFile(Exception e);

	void onSuccessfullyDownloadedFile(File f);
}
