/*
 * Lets a WebView save a blob: spreadsheet as a file. getBase64StringFromBlobUrl builds a
 * javascript: URL that, loaded in the page, fetches the blob, reads it as a data URL and calls
 * Android.getBase64FromBlobData, so this object must be registered under INTERFACE_NAME, whose
 * value is that name. The callback strips the prefix, decodes the Base64 and writes
 * report_<millis>.xlsx to the public Downloads folder, then notifies the listener given to the
 * constructor.
 */
package ru.obvevex.mydiary.tools;

import android.os.Environment;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileOutputStream;

import ru.obvevex.mydiary.api.DownloadListener;

public class XlsxDownloaderJavaScriptInterface {
    public static final String INTERFACE_NAME = "Android";
    private static final String CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    public static final String FILE_EXTENSION_XLSX = "xlsx";

    private final DownloadListener listener;

    public XlsxDownloaderJavaScriptInterface(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Case-sensitive prefix check only.
     */
    public static boolean isUrlBlob(String url) {
        return url.startsWith("blob");
    }

    /**
     * The script posts back only on HTTP status 200; for a non-blob URL it just logs to the
     * console.
     */
    public static String getBase64StringFromBlobUrl(String blobUrl){
        if(isUrlBlob(blobUrl)){
            return "javascript: var xhr = new XMLHttpRequest();" +
                    "xhr.open('GET', '" + blobUrl + "', true);" +
                    "xhr.setRequestHeader('Content-type','" + CONTENT_TYPE + "');" +
                    "xhr.responseType = 'blob';" +
                    "xhr.onload = function(e) {" +
                    "    if (this.status == 200) {" +
                    "        var blobXlsx = this.response;" +
                    "        var reader = new FileReader();" +
                    "        reader.readAsDataURL(blobXlsx);" +
                    "        reader.onloadend = function() {" +
                    "            base64data = reader.result;" +
                    "            Android.getBase64FromBlobData(base64data);" +
                    "        }" +
                    "    }" +
                    "};" +
                    "xhr.send();";
        }
        return "javascript: console.log('It is not a Blob URL');";
    }


    /**
     * Runs on the WebView's JavaScript bridge thread, not the UI thread, and so does the listener.
     */
    @JavascriptInterface
    public void getBase64FromBlobData(String base64Data) {
        convertBase64StringToXlsxAndStoreIt(base64Data);
    }

    /**
     * The millisecond timestamp gives a new name each time; only the write is inside the try, and
     * any exception there goes to onFailedToDownloadFile.
     */
    private void convertBase64StringToXlsxAndStoreIt(String base64Xlsx) {
        final String currentDateTime = String.valueOf(System.currentTimeMillis());
        final File reportFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "report_" + currentDateTime + ".xlsx");

        // Removes the prefix readAsDataURL puts before the payload, only at the start and only for
        // the xlsx type.
        base64Xlsx = base64Xlsx.replaceFirst("^data:" + CONTENT_TYPE + ";base64,", "");
        byte[] xlsxAsBytes = Base64.decode(base64Xlsx, Base64.DEFAULT);
        try (FileOutputStream os = new FileOutputStream(reportFile, false)) {
            os.write(xlsxAsBytes);
            os.flush();
            listener.onSuccessfullyDownloadedFile(reportFile);
        } catch (Exception e) {
            listener.onFailedToDownloadFile(e);
        }
    }
}
