/*
 * Shows a web page passed in by URL inside a WebView, with a header naming the current child and
 * school, and handles links and file downloads from that page. onCreate checks the URL, fills the
 * header and then calls initWebView, which sets up link routing, a JavaScript bridge and a
 * download listener. A download stores its URL in downloadUrl and goes through
 * handleDownloadStart. From Android Q on, files go through DownloadManager and a completion
 * receiver; earlier versions first need storage permission and then use Tools.downloadFile. Both
 * paths end in onSuccessfullyDownloadedFile, which offers to open the file in a dialog.
 */
package ru.obvevex.mydiary;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Browser;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

import ru.obvevex.mydiary.api.DownloadListener;
import ru.obvevex.mydiary.api.data.Child;
import ru.obvevex.mydiary.manager.UserInfoManager;
import ru.obvevex.mydiary.tools.Logger;
import ru.obvevex.mydiary.tools.Tools;
import ru.obvevex.mydiary.tools.XlsxDownloaderJavaScriptInterface;

public class ActivityNutrition extends BaseActivity implements DownloadListener {
    private static final String TAG = "ActivityNutrition";
    private static final String EXTRA_URL = "extra_url";
    
    /**
     * Builds the launch intent with the page URL under EXTRA_URL; a null or empty URL makes
     * onCreate finish at once.
     */
    public static Intent getInstance(Context context, String url) {
        Intent intent = new Intent(context, ActivityNutrition.class);
        intent.putExtra(EXTRA_URL, url);
        return intent;
    }

    private TextView mTVChild, mTVSchool;
    /**
     * Loaded only on a fresh start; when saved state exists, the WebView restores its own page
     * instead.
     */
    String url;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nutrition);
        url = getIntent().getStringExtra(EXTRA_URL);

        // The early return skips all view setup, so nothing below may assume the WebView exists
        // after this branch.
        if (TextUtils.isEmpty(url)) {
            Logger.e(TAG, "URL is empty!");
            finish();
            return;
        }

        // Tablets may rotate freely; phones are locked to portrait.
        if (Tools.isTablet()) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setTopPadding();

        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Must run before the density check below, because it is what assigns mTVSchool.
        updateChildText();

        initWebView(savedInstanceState);

        // On low and medium density screens the school line is hidden and only the child's name
        // stays in the header.
        int density = getResources().getDisplayMetrics().densityDpi;
        if(density == DisplayMetrics.DENSITY_LOW || density == DisplayMetrics.DENSITY_MEDIUM) {
            mTVSchool.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering a receiver that was never registered throws IllegalArgumentException,
        // hence the flag check.
        if (receiverRegistered) {
            unregisterReceiver(receiver);
        }
        // Destroy WebView
        if (webView != null) {
            // The page is blanked and cleared before destroy() so the WebView drops its content
            // and memory first.
            webView.loadUrl("");
            webView.clearView();
            webView.freeMemory();
            webView.removeAllViews();
            webView.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as with a cancelled request, counts as denied.
        boolean isPermissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        switch (requestCode) {
            case REQUEST_CODE_STORAGE_PERMISSION:
                if (isPermissionGranted) {
                    // Resumes the download that was waiting for permission, using the downloadUrl
                    // stored before the request.
                    downloadFile();
                } else {
                    Toast.makeText(ActivityNutrition.this, getString(R.string.error_permissions_required), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
    
    @Override
    public void onSuccessfullyDownloadedFile(final File file) {
        // Download callbacks may arrive off the main thread, so the dialog is posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A dialog cannot be shown on a closing activity, so a late callback is dropped.
                if (ActivityNutrition.this.isFinishing()) {
                    return;
                }
                showReportDownloadedDialog(file);
            }
        });
    }

    @Override
    public void onFailedToDownloadFile(Exception e) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ActivityNutrition.this, getString(R.string.error_downloading_report), Toast.LENGTH_SHORT).show();
            }
        });
        // The error is logged on the calling thread; only the toast needs the UI thread.
        Tools.logError(e);
    }
    
    private void setTopPadding() {
        // From KitKat on, the toolbar is moved down by the status bar height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            findViewById(R.id.toolbar).setPadding(0, Tools.getStatusBarHeight(),0,0);
        }
    }

    
    private WebView webView;
    /**
     * Matches DownloadManager completion broadcasts; used only when the receiver is registered in
     * handleDownloadStart.
     */
    private final IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
    /** Set once the receiver is registered, so that onDestroy unregisters it. */
    private boolean receiverRegistered;
    /**
     * Shared by the download listener, the receiver and the download methods; each new download
     * replaces it, so only the latest one is tracked.
     */
    private String downloadUrl;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.isEmpty(downloadUrl)) {
                return;
            }
            // Rebuilds the same Downloads path that handleDownloadStart gave DownloadManager; the
            // download ID in the broadcast is not read.
            File file = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    Tools.filenameFromDownloadUrl(downloadUrl)
            );
            // The dialog appears only if the file is actually present at that path.
            if (file.exists()) {
                onSuccessfullyDownloadedFile(file);
            }
        }
    };

    private void updateChildText() {
        mTVChild = findViewById(R.id.header_child);
        mTVSchool = findViewById(R.id.header_school);
        Child child = UserInfoManager.getCurrentChild();
        // With no current child, both header texts keep their layout values.
        if (mTVChild != null && child != null) mTVChild.setText(child.getFio());
        if (mTVSchool != null && child != null) {
            String school = child.getSchool();
            // The school name is cut at its first comma: "School 5, North District" shows as
            // "School 5"; a name with no comma is kept whole.
            int pos = school.indexOf(',');
            if (pos != -1) school = school.substring(0, pos);
            mTVSchool.setText(school);
        }
    }
    
    private void initWebView(Bundle savedInstanceState) {
        webView = findViewById(R.id.webView);

        // Passing true also clears disk files, so every visit to this screen fetches the page
        // fresh.
        webView.clearCache(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false lets the WebView load the URL itself.
                if (request.getUrl() == null) return false;
                // PDF links are checked first, so they go to the external browser even when an app
                // could handle the URL.
                if (checkForPdfFile(request.getUrl().toString())) return true;
                if (checkBrowsingIntent(ActivityNutrition.this, request.getUrl().toString())) return true;

                return false;
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Older WebView versions call this String overload; it follows the same routing.
                if (checkForPdfFile(url)) return true;
                if (checkBrowsingIntent(ActivityNutrition.this, url)) return true;

                return false;
            }

            private boolean checkForPdfFile(String url) {
                // The match is case-sensitive, so a link ending in ".PDF" is not caught here.
                if (url.endsWith(".pdf")) {
                    Tools.openInExternalBrowser(ActivityNutrition.this, url, getString(R.string.header_nutrition));
                    return true;
                }
                return false;
            }
            
            private boolean checkBrowsingIntent(Context context, String url) {
                Intent intent;
                try {
                    // Plain web URLs also parse, into a view intent whose data is the URL; only
                    // unparsable strings fail.
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                } catch (Exception e) {
                    Log.w(TAG, "Bad URI " + url, e);
                    // On a parse failure, the WebView tries to load the URL itself.
                    return false;
                }
                // Sanitize the Intent, ensuring web pages can not bypass browser
                // security (only access to BROWSABLE activities).
                if (Pattern.compile("(?i)((?:http|https|file):\\/\\/|(?:inline|data|about|chrome|javascript):)(.*)").matcher(url).matches()) {
                    // check if specialized handler available first
                    if (!isSpecializedHandlerAvailable(context, intent)) {
                        return false;
                    }
                }
                // Limits the target to activities that accept browsable intents, drops any
                // explicit component and removes the URI permission grant flags the page could
                // have set.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                // The selector is restricted the same way, since it decides how the intent is
                // resolved.
                Intent selector = intent.getSelector();
                if (selector != null) {
                    selector.addCategory(Intent.CATEGORY_BROWSABLE);
                    selector.setComponent(null);
                }

                // Pass the package name as application ID.
                intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
                try {
                    context.startActivity(intent);
                }
                catch (ActivityNotFoundException ex) {
                    Tools.logError(ex);
                }
                // True is returned even when no activity was found, so the WebView never tries to
                // load a scheme it cannot handle.
                return true;
            }

            /**
             * Search for intent handlers that are specific to this URL aka, specialized
             * apps like the Maps app.
             */
            private boolean isSpecializedHandlerAvailable(Context context, Intent intent) {
                PackageManager pm = context.getPackageManager();
                // GET_RESOLVED_FILTER fills ResolveInfo.filter, which the generic-handler check
                // reads.
                List<ResolveInfo> handlers = pm.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
                if (handlers == null || handlers.size() == 0) {
                    return false;
                }
                for (ResolveInfo resolveInfo : handlers) {
                    IntentFilter filter = resolveInfo.filter;
                    // Handlers with no filter, or whose filter names no data authority and no path
                    // (such as a browser taking any http URL), do not count; the first handler
                    // that does count is enough.
                    if (isNullOrGenericHandler(filter)) continue;

                    return true;
                }
                return false;
            }

            private boolean isNullOrGenericHandler(IntentFilter filter) {
                return filter == null ||
                        (filter.countDataAuthorities() == 0 &&
                                filter.countDataPaths() == 0);
            }
        });

        // Exposes the interface to page scripts under the name "Android"; downloadBlob relies on
        // it to fetch blob downloads.
        webView.addJavascriptInterface(new XlsxDownloaderJavaScriptInterface(ActivityNutrition.this), "Android");
        webView.setDownloadListener(new android.webkit.DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // The URL is stored on the field because the permission callback and the receiver
                // read it later.
                downloadUrl = url;
                handleDownloadStart();
            }
        });

        // Fits wide pages to the screen and allows pinch zoom without the on-screen zoom buttons.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets an HTTPS page load some HTTP sub-resources instead of
            // blocking all of them.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Restore webView state in case of screen rotation, etc.
        if (savedInstanceState != null) {
            // After rotation or recreation, history and page come from the bundle, and the URL is
            // not reloaded.
            webView.restoreState(savedInstanceState);
        } else {
            // Remove saved cookies
            CookieManager.getInstance().removeAllCookie();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().removeAllCookies(null);
            }

            webView.loadUrl(url);
        }
    }

    private void handleDownloadStart() {
        // An empty URL is logged and ignored, so no receiver is registered and no permission is
        // asked for.
        if (TextUtils.isEmpty(downloadUrl)) {
            Logger.w(TAG, "Download url is empty!");
            return;
        }

        // From Q on, no storage permission is requested; older versions go through the permission
        // check below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Is blob download?
            if (XlsxDownloaderJavaScriptInterface.isUrlBlob(downloadUrl)) {
                // Blob URLs exist only inside the page, so DownloadManager cannot fetch them and
                // the page is asked to read them instead.
                downloadBlob();
            }
            else {
                final DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                // The file name from Tools.filenameFromDownloadUrl must match the one the receiver
                // rebuilds, or the existence check there fails.
                final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl))
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, Tools.filenameFromDownloadUrl(downloadUrl))
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                downloadManager.enqueue(request);

                // Android 13 and later accept an explicit export flag; older versions have only
                // the two-argument overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
                } else {
                    registerReceiver(receiver, filter);
                }
                // Set after registration so that onDestroy unregisters the receiver exactly when
                // it was registered.
                receiverRegistered = true;
            }
        } else {
            if (ActivityCompat.checkSelfPermission(ActivityNutrition.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // Permission already granted
                downloadFile();
            } else {
                // Request permissions
                ActivityCompat.requestPermissions(ActivityNutrition.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_STORAGE_PERMISSION);
            }
        }
    }
    
    /**
     * Reached either directly when permission was already granted, or from
     * onRequestPermissionsResult after a grant.
     */
    private void downloadFile() {
        // Is blob download?
        if (XlsxDownloaderJavaScriptInterface.isUrlBlob(downloadUrl)) {
            downloadBlob();
        }
        else {
            // This activity is passed in and implements DownloadListener, whose two callbacks
            // above report the outcome.
            Tools.downloadFile(downloadUrl, ActivityNutrition.this);
        }
    }
    
    private void downloadBlob() {
        // Use JavaScriptInterface to download Blob-URl file
        webView.loadUrl(XlsxDownloaderJavaScriptInterface.getBase64StringFromBlobUrl(downloadUrl));
    }

    
    /**
     * Matched in onRequestPermissionsResult to send a storage grant back to downloadFile.
     */
    private static final int REQUEST_CODE_STORAGE_PERMISSION = 5126;

    private void showReportDownloadedDialog(final File file) {
        // The folder shown is the file's direct parent: for ".../Download/menu.xlsx" the message
        // gets "menu.xlsx" and "Download".
        String folderName = file.getParentFile().getName();
        String message = getString(R.string.dialog_report_downloaded_text, file.getName(), folderName);

        new AlertDialog.Builder(ActivityNutrition.this)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_report_downloaded_open, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opening fails when no app can take the file; the toast then names the
                        // missing extension, or shows a general error if there is none.
                        boolean fileOpened = Tools.openFile(ActivityNutrition.this, file, R.string.header_nutrition);

                        if (!fileOpened) {
                            String fileExtension = Tools.getFileExtension(file);
                            if (TextUtils.isEmpty(fileExtension)) {
                                Toast.makeText(ActivityNutrition.this, getString(R.string.error_downloading_report), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(ActivityNutrition.this, getString(R.string.dialog_report_downloaded_application_needed, fileExtension), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_report_downloaded_close, null)
                .setCancelable(false)
                .show();
    }

}
