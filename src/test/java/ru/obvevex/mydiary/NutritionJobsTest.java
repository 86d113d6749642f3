package ru.obvevex.mydiary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import ru.obvevex.mydiary.api.RequestNutritionUrl;
import ru.obvevex.mydiary.api.ResultNutritionUrl;
import ru.obvevex.mydiary.tools.XlsxDownloaderJavaScriptInterface;

/** The nutrition page: ActivityNutrition shows the child's food page and saves what the page downloads. */
public class NutritionJobsTest extends ServerTestBase {
    private ActivityController<ActivityNutrition> controller;
    private ActivityNutrition page;
    private WebView webView;
    private String url;
    private File downloads;

    @Before
    public void openPage() {
        assertNull(logIn(PARENT, PARENT_PASSWORD).getError());
        url = ((ResultNutritionUrl) new RequestNutritionUrl(1, false).execute()).getUrl();
        controller = Robolectric.buildActivity(ActivityNutrition.class, ActivityNutrition.getInstance(App.context, url)).setup();
        page = controller.get();
        webView = page.findViewById(R.id.webView);
        // as on a device, Downloads lies in the external storage that FileProvider's external-path names
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
    }

    @After
    public void closePage() {
        if (!page.isDestroyed()) controller.pause().stop().destroy();
    }

    /** The dialog a saved file brings up, once it shows. */
    private static AlertDialog savedDialog() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void pageShowsAndItsReportIsSavedToDownloadsThenOpened() throws Exception {
        ShadowWebView web = shadowOf(webView);
        assertEquals(url, web.getLastLoadedUrl());
        assertEquals("Иванов Алексей", ((TextView) page.findViewById(R.id.header_child)).getText().toString());

        // the page's report link: from API 29 the download manager saves it into Downloads
        String report = url + "/food-report-1.csv";
        web.getDownloadListener().onDownloadStart(report, "", "attachment", "text/csv", 0);
        DownloadManager manager = page.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertEquals(report, shadowOf(shadowOf(manager).getRequest(0)).getUri().toString());

        // below API 29, once writing is allowed, the app downloads it itself
        page.onRequestPermissionsResult(5126, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        AlertDialog dialog = savedDialog();
        File file = new File(downloads, "food-report-1.csv");
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).startsWith("Дата;Меню\n"));
        assertEquals(page.getString(R.string.dialog_report_downloaded_text, "food-report-1.csv", "Download"), message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, open.getAction());
        Intent view = open.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://ru.obvevex.mydiary.provider/downloads/food-report-1.csv", view.getDataString());

        // the download manager's "complete" broadcast brings the same dialog for a file now in Downloads
        dialog.dismiss();
        page.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        assertNotSame(dialog, savedDialog());
        // leaving the page stops listening for downloads
        closePage();
        assertTrue(shadowOf(page.getApplication()).getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).isEmpty());
    }

    @Test
    public void blobIsSavedAsXlsxAndPdfGoesToTheBrowser() throws Exception {
        ShadowWebView web = shadowOf(webView);
        String blob = "blob:" + serverUrl + "3c9e5a1f";
        web.getDownloadListener().onDownloadStart(blob, "", "", XlsxDownloaderJavaScriptInterface.FILE_EXTENSION_XLSX, 0);
        assertEquals(XlsxDownloaderJavaScriptInterface.getBase64StringFromBlobUrl(blob), web.getLastLoadedUrl());

        // the script hands the blob to the "Android" bridge as a data URL
        byte[] sheet = "PK\u0003\u0004 sheet".getBytes(StandardCharsets.ISO_8859_1);
        ((XlsxDownloaderJavaScriptInterface) web.getJavascriptInterface("Android")).getBase64FromBlobData(
                "data:application/vnd.openxmlformats-officedocument.spreadsheetml.sheet;base64,"
                        + Base64.encodeToString(sheet, Base64.NO_WRAP));
        File[] saved = downloads.listFiles((dir, name) -> name.matches("report_\\d+\\.xlsx"));
        assertEquals(1, saved.length);
        assertArrayEquals(sheet, Files.readAllBytes(saved[0].toPath()));
        assertEquals(page.getString(R.string.dialog_report_downloaded_text, saved[0].getName(), "Download"), message(savedDialog()));

        // a pdf link opens in the browser, other links stay in the page
        String pdf = serverUrl + "files/worksheet.pdf";
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, pdf));
        Intent browser = shadowOf(page).getNextStartedActivity();
        assertEquals(pdf, ((Intent) browser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(webView, url + "?week=2"));
    }
}
