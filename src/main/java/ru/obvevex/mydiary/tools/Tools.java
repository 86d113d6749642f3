/*
 * Static helpers for reading streams, connectivity and screen checks, dp/px conversion, year
 * shifting of dd.MM.yyyy dates, Crashlytics reporting, and downloading and opening files. Several
 * helpers read device state through the static App.context, so that context must be set before
 * they run. downloadFile fetches on its own thread into the public Downloads folder and answers
 * through a DownloadListener; openFile passes a file to another app via a chooser, deriving the
 * MIME type from getFileExtension.
 */
package ru.obvevex.mydiary.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.Spanned;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.content.FileProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLException;

import me.jessyan.progressmanager.ProgressManager;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Response;

import ru.obvevex.mydiary.App;
import ru.obvevex.mydiary.api.ApiImp;
import ru.obvevex.mydiary.api.DownloadListener;
import ru.obvevex.mydiary.api.Result;
import ru.obvevex.mydiary.api.data.Child;
import ru.obvevex.mydiary.manager.UserInfoManager;

public class Tools {

    /**
     * Joins lines with no separator, since readLine drops line terminators: "a\nb" comes back as
     * "ab". Decodes with the default charset; closing the stream is left to the caller.
     */
    public static String readStreamToString(@NonNull InputStream inputStream)
            throws IOException {

        BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder responseStrBuilder = new StringBuilder();

        String inputStr;
        while ((inputStr = streamReader.readLine()) != null) {
            responseStrBuilder.append(inputStr);
        }
        return responseStrBuilder.toString();
    }

    /**
     * A network that is still connecting already counts as online.
     */
    @SuppressLint("MissingPermission")
    public static boolean isOnline() {

        ConnectivityManager connectivity =
                (ConnectivityManager) App.context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();

        return activeNetwork != null
                && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline of DENSITY_DEFAULT, e.g. 10dp at 480 dpi
     * gives 30px; uses system, not activity, display metrics.
     */
    public static float convertDpToPixel(float dp) {
        float density = Resources.getSystem().getDisplayMetrics().densityDpi;
        return dp * (density / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Truncates toward zero: 3dp at density 2.625 is 7.875, returned as 7.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (dp * (displayMetrics.density));
    }

    /**
     * Also truncates: 10px at density 3 is 3.33, returned as 3.
     */
    public static int pxToDp(int px) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (px / (displayMetrics.density));
    }

    /**
     * MD5 as 32 lowercase hex digits: BigInteger with signum 1 reads the bytes as unsigned, and
     * %032x restores leading zeros the number would drop. The bytes come from the default charset.
     */
    public static String getHash(String password) {
        String md5 = password;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(password.getBytes());
            md5 = String.format("%032x", new BigInteger(1, array));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5;
    }

    public static boolean isTabletMode() {
        return isTablet() &&
                App.context.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * smallestScreenWidthDp does not change with rotation, so neither does this answer.
     */
    public static boolean isTablet() {
        return App.context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * Calendar clamps the day when needed, so 29.02 becomes 28.02 of the previous year; returns
     * the input if it does not parse.
     */
    public static String decYear(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat(Constants.GLOBAL_DATE_FORMAT, Locale.US);
        try {
            Calendar calendar = Calendar.getInstance();
            Date startDate = sdf.parse(date);
            calendar.setTime(startDate);
            calendar.add(Calendar.YEAR, -1);
            Date newDate = calendar.getTime();
            return sdf.format(newDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Mirror of decYear, one year forward, with the same clamping and fallback.
     */
    public static String incYear(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat(Constants.GLOBAL_DATE_FORMAT, Locale.US);
        try {
            Calendar calendar = Calendar.getInstance();
            Date startDate = sdf.parse(date);
            calendar.setTime(startDate);
            calendar.add(Calendar.YEAR, 1);
            Date newDate = calendar.getTime();
            return sdf.format(newDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Checks every installed package, including those the GET_UNINSTALLED_PACKAGES flag adds, and
     * returns true on the first one carrying either listed name.
     */
    public static boolean isGooglePlayInstalled() {
        PackageManager pm = App.context.getPackageManager();
        List<PackageInfo> apps = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        for(PackageInfo pi : apps) {
            if ( (pi.packageName.equals("com.google.market") || pi.packageName.equals("com.android.vending"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * getIdentifier returns 0 when the framework has no such dimension, and the height then stays
     * 0.
     */
    public static int getStatusBarHeight() {
        int result = 0;
        int resourceId = App.context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = App.context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * The second span runs from l1 to l1+l2+1, covering the newline and the second text: "ab" and
     * "cde" give "ab\ncde" with spans [0,2) and [2,6).
     */
    public static Spannable getSpan(String primary, float primarySize, String second, float secondSize) {
        int l1 = primary.length();
        int l2 = second.length();

        Spannable s = new SpannableString(primary+"\n"+second);
        s.setSpan(new RelativeSizeSpan(primarySize), 0, l1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new RelativeSizeSpan(secondSize), l1, l1 + l2 + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    /**
     * Interrupted I/O, interrupted threads and unknown-host failures are dropped; anything else is
     * recorded with the current server URL as a custom key.
     */
    public static void logError(Throwable error) {
        if (error instanceof InterruptedIOException
                || error instanceof InterruptedException) {
            return;
        }
        if (error instanceof UnknownHostException) {
            return;
        }
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCustomKey("SERVER", UserInfoManager.getServerUrl());
        crashlytics.recordException(error);
    }

    /**
     * No filtering, unlike logError; adds the user id and, when getCurrentChild returns one, the
     * child id.
     */
    public static void logAuthError(Throwable error) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCustomKey("SERVER", UserInfoManager.getServerUrl());
        crashlytics.setCustomKey("UID", UserInfoManager.getUid());
        Child child = UserInfoManager.getCurrentChild();
        if (child != null) {
            crashlytics.setCustomKey("CHILD_ID", child.getId());
        }
        crashlytics.recordException(error);
    }

    /**
     * Always goes through a chooser titled chooserText instead of launching a default handler
     * directly.
     */
    public static void openInExternalBrowser(Context context, String url, String chooserText) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        context.startActivity(Intent.createChooser(intent, chooserText));
    }

    /**
     * True only when this call requested cancellation; a null, already cancelled or finished task
     * gives false. cancel(true) may also interrupt the running work.
     */
    public static boolean cancelRequest(AsyncTask<Void, Void, Result> task) {
        if (task == null) {
            return false;
        }
        boolean canceled = false;
        if (!task.isCancelled() && task.getStatus() != AsyncTask.Status.FINISHED) {
            canceled = true;
            task.cancel(true);
        }
        return canceled;
    }

    /**
     * Fetches src through the download API for the current server URL on a new thread and writes
     * it to the Downloads folder under filenameFromDownloadUrl's name, overwriting a same-named
     * file. The listener is called on that thread with the File, with an IOException for HTTP 404
     * or other failing codes, or with the caught certificate or I/O error.
     */
    public static void downloadFile(String src, DownloadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OkHttpClient client = ProgressManager.getInstance()
                            .with(ApiImp.getDownloadHttpClient())
                            .build();
                    Response<ResponseBody> response = null;
                    // On an SSLException TLS 1.2 is installed and the request retried once;
                    // SSLException is an IOException, so a second failure reaches the outer catch.
                    try {
                        response = ApiImp.getDownloadApi(UserInfoManager.getServerUrl(), client).downloadFile(src).execute();
                    } catch (SSLException e) {
                        Logger.w(getClass().getSimpleName(), "Wow, got SSLException, trying to enable tls12");
                        App.getInstance().installTls12();
                        response = ApiImp.getDownloadApi(UserInfoManager.getServerUrl(), client).downloadFile(src).execute();
                    }

                    if (response.isSuccessful()) {
                        InputStream is = response.body().byteStream();
                        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + filenameFromDownloadUrl(src));
                        FileOutputStream fos = new FileOutputStream(file);
                        BufferedInputStream bis = new BufferedInputStream(is);
                        try {
                            // 16 KiB buffer; each pass writes only the bytes actually read.
                            byte[] buffer = new byte[16 * 1024];
                            int read;
                            while ((read = bis.read(buffer)) != -1) {
                                fos.write(buffer, 0, read);
                            }

                            fos.flush();
                        } finally {
                            // Closing in finally releases the file even when a write throws; that
                            // exception still reaches the outer catch and the listener.
                            fos.close();
                            bis.close();
                            is.close();
                        }

                        // Called only after the streams are closed, so the file is complete when
                        // the listener sees it.
                        listener.onSuccessfullyDownloadedFile(file);
                    } else {
                        if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
                            listener.onFailedToDownloadFile(new IOException("Ссылка не найдена"));
                        } else {
                            listener.onFailedToDownloadFile(new IOException("Ошибка загрузки"));
                        }
                    }
                } catch (CertificateException | IOException e) {
                    e.printStackTrace();
                    listener.onFailedToDownloadFile(e);
                }
            }
        }).start();
    }

    /**
     * Lower-cased last path segment, so a path ending in /Report.PDF gives "report.pdf" and any
     * query is ignored; falls back to "file" when there is no segment or parsing throws.
     */
    public static String filenameFromDownloadUrl(String url) {
        String result = "file";
        try {
            Uri uri = Uri.parse(url);
            if (uri.getLastPathSegment() != null) {
                result = uri.getLastPathSegment().toLowerCase();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static boolean openFile(Context context, File file, @StringRes int openIntoHeader) {
        Uri path;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            path = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        } else {
            path = Uri.fromFile(file);
        }

        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();

        String mimeType = null;
        String fileExtension = Tools.getFileExtension(file);
        // An empty extension stops here with false; an unknown one still proceeds with a null MIME
        // type.
        if (!TextUtils.isEmpty(fileExtension)) {
            mimeType = mimeTypeMap.getMimeTypeFromExtension(fileExtension);
        } else {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setDataAndType(path, mimeType);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent targetedShareIntent = Intent.createChooser(intent, context.getString(openIntoHeader));

        // From API 30 the chooser is started without resolveActivity, which package visibility
        // rules there can make return null even when a handler exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.startActivity(targetedShareIntent);
            return true;
        }

        // Older versions start the chooser only when some app handles the intent; otherwise the
        // failure is logged and false returned.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(targetedShareIntent);
            return true;
        } else {
            Tools.logError(new IllegalStateException("No application found for handling " + fileExtension + " file!"));
        }
        return false;
    }

    /**
     * Text after the last dot: "a.xlsx" gives "xlsx", but a name with no dot gives the whole name
     * since lastIndexOf is -1. A null file is logged and yields an empty string.
     */
    public static String getFileExtension(File file) {
        if (file == null) {
            Tools.logError(new IllegalStateException("File is null"));
            return "";
        }

        return file.getName().substring(file.getName().lastIndexOf(".") + 1);
    }
}
