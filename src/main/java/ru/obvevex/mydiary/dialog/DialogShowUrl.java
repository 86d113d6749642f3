/*
 * Downloads the file at a URL passed in the fragment arguments into a "download" folder under the
 * app cache, shows its progress, then hands the file to another app. onAttach derives the folder
 * and a per-URL file name, and onViewCreated registers a progress listener keyed by the URL before
 * starting the request. The request runs on a background thread, writes the body to the cache file
 * and posts showDownloadFile back through the handler made in onCreateView. Failures delete the
 * partial file and reach the same listener's onError through ProgressManager, while Cancel shares
 * a volatile flag and call with that thread.
 */
package ru.obvevex.mydiary.dialog;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;

import me.jessyan.progressmanager.ProgressListener;
import me.jessyan.progressmanager.ProgressManager;
import me.jessyan.progressmanager.body.ProgressInfo;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import ru.obvevex.mydiary.App;
import ru.obvevex.mydiary.R;
import ru.obvevex.mydiary.api.ApiImp;
import ru.obvevex.mydiary.manager.UserInfoManager;
import ru.obvevex.mydiary.tools.Logger;
import ru.obvevex.mydiary.tools.Tools;
import ru.obvevex.mydiary.view.TextViewRobotoLight;
import ru.obvevex.mydiary.view.TextViewRobotoMedium;

public class DialogShowUrl extends DialogBaseFragment implements View.OnClickListener {

    /**
     * Key under which newInstance stores the URL and onAttach reads it back.
     */
    private static final String BUNDLE_URL = "show_url";
    TextViewRobotoMedium tvTitle;
    TextViewRobotoLight tvUrl;
    ProgressBar mProgress;
    private View btnCancel;
    private File pathSave;
    private Handler mHandler;
    private String downloadUrl;
    private String mSavedNameFile;
    /**
     * Written by the download thread and read and cleared by Cancel on the UI thread, so it is
     * volatile.
     */
    private volatile Call<ResponseBody> mNetCall;
    private volatile boolean mCancelled;
    /**
     * Newest progress event seen; events whose id is lower than its id are ignored.
     */
    private ProgressInfo mLastDownloadingInfo;

    /**
     * The URL goes into the arguments bundle, which the framework keeps when it recreates the
     * fragment.
     */
    public static DialogShowUrl newInstance(String url) {

        DialogShowUrl fragment = new DialogShowUrl();
        Bundle args = new Bundle();
        args.putString(BUNDLE_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        downloadUrl = getArguments().getString(BUNDLE_URL);

        File cacheDir = new File(activity.getCacheDir(), "download");
        cacheDir.mkdir();
        pathSave = cacheDir;

        // Computed once so the title text, the cache check, the download and the open step all use
        // the same path.
        mSavedNameFile = filenameFromDownloadUrl(downloadUrl);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_show_url, container, false);
        getDialog().setCanceledOnTouchOutside(false);

        // Bound to the thread running onCreateView, the UI thread, and used to bring worker-thread
        // results back to the views.
        mHandler = new Handler();
        tvTitle = view.findViewById(R.id.title);
        tvUrl = view.findViewById(R.id.url);
        mProgress = view.findViewById(R.id.progressBar);
        btnCancel = view.findViewById(R.id.btn_cancel);

        btnCancel.setOnClickListener(this);

        tvTitle.setText("Загрузка...");
        tvUrl.setText(mSavedNameFile);

        updateDialogSize(400, ViewGroup.LayoutParams.WRAP_CONTENT);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registered before the request starts so progress from the first bytes of this URL is
        // caught.
        ProgressManager.getInstance().addResponseListener(downloadUrl, getDownloadListener());

        makeRequestDownloadFile();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btn_cancel: {

                // The flag stops a call that the download thread has not yet stored.
                mCancelled = true;
                // Cancelling makes execute or the body read on the worker thread fail with an
                // IOException, which leads to the partial file being deleted.
                if (mNetCall != null) {
                    mNetCall.cancel();
                    mNetCall = null;
                }
                dismiss();
                break;
            }

        }

    }

    /**
     * The hash of the whole URL keeps URLs that end in the same segment apart, so "/a/report.pdf"
     * and "/b/report.pdf" get different prefixes; the hash may be negative, giving a leading "-".
     * If parsing or hashing throws, as with a null URL, the name stays "file".
     */
    private String filenameFromDownloadUrl(String downloadUrl) {

        String fileName = "file";

        try {

            Uri uri = Uri.parse(downloadUrl);
            fileName = downloadUrl.hashCode() + "_" + uri.getLastPathSegment();
            fileName = fileName.toLowerCase();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return fileName;
    }

    private void showDownloadFile() {

        // The call can come from a posted runnable after the dialog has closed, so it returns when
        // the fragment no longer has a view or host.
        if (getView() == null || getContext() == null || getActivity() == null) {
            return;
        }

        File downloadedFile = new File(pathSave, mSavedNameFile);

        // length() is also 0 for a missing file, so an empty or missing file only shows the
        // message and leaves the dialog open.
        if (downloadedFile.length() <= 0) {
            mProgress.setVisibility(View.INVISIBLE);
            tvTitle.setText("Пустой файл (нулевой размер)");
            return;
        }

        // If no app opens the file, a file with no extension gets a generic error and the dialog
        // stays open. With an extension, the toast names it and the dialog still closes.
        boolean opened = Tools.openFile(mContext, downloadedFile, R.string.dialog_report_downloaded_open);
        if (!opened) {
            String extension = Tools.getFileExtension(downloadedFile);
            if (TextUtils.isEmpty(extension)) {
                Toast.makeText(mContext, getString(R.string.error_downloading_report), Toast.LENGTH_SHORT).show();
                return;
            } else {
                Toast.makeText(
                        mContext,
                        getString(R.string.dialog_report_downloaded_application_needed, extension),
                        Toast.LENGTH_SHORT).show();
            }
        }

        dismiss();
    }

    private void makeRequestDownloadFile() {

        // Run with a one-day age before the cache check, so a file from an earlier download is
        // reused only if this cleanup leaves it.
        ApiImp.clearCacheDir(pathSave, DateUtils.DAY_IN_MILLIS);

        File file = new File(pathSave, mSavedNameFile);
        // An existing file counts as a finished download, because failed downloads delete their
        // file.
        if (file.exists()) {
            showDownloadFile();
            return;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {

                    // Wrapping the client through ProgressManager makes response bodies report
                    // progress to the listener registered for this URL.
                    OkHttpClient okHttpClient = ProgressManager.getInstance().with(
                            ApiImp.getDownloadHttpClient()
                    ).build();

                    Response<ResponseBody> response;

                    try {
                        Call<ResponseBody> call = mNetCall = ApiImp.getDownloadApi(UserInfoManager.getServerUrl(), okHttpClient)
                                .downloadFile(downloadUrl);
                        if (mCancelled) call.cancel();
                        response = call.execute();
                    } catch (SSLException e) {
                        Logger.w(getClass().getSimpleName(), "Wow, got SSLException, trying to enable tls12");
                        App.getInstance().installTls12();

                        Call<ResponseBody> call = mNetCall = ApiImp.getDownloadApi(UserInfoManager.getServerUrl(), okHttpClient)
                                .downloadFile(downloadUrl);
                        if (mCancelled) call.cancel();
                        response = call.execute();
                    }

                    if (response.isSuccessful()) {
                        InputStream is = response.body().byteStream();

                        File file = new File(pathSave, mSavedNameFile);

                        FileOutputStream fos = new FileOutputStream(file);
                        BufferedInputStream bis = new BufferedInputStream(is);

                        try {
                            // Copies in 16 KB chunks until read returns -1 at end of stream.
                            byte[] buffer = new byte[16 * 1024];
                            int count;
                            while ((count = bis.read(buffer)) != -1) {
                                fos.write(buffer, 0, count);
                            }
                            fos.flush();
                        } finally {
                            fos.close();
                            bis.close();
                            is.close();
                        }

                        // showDownloadFile touches views, so it is posted to the UI thread instead
                        // of being run here.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showDownloadFile();
                            }
                        });

                    } else {
                        // A 404 gets its own message. Both throws are IOExceptions, so onError
                        // shows their text as the title.
                        if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
                            throw new IOException("Ссылка не найдена");
                        }
                        throw new IOException("Ошибка загрузки");
                    }

                } catch (CertificateException | IOException ex) {
                    ex.printStackTrace();
                    // A file cut short by a failure or Cancel would be taken as whole next time.
                    new File(pathSave, mSavedNameFile).delete();
                    ProgressManager.getInstance().notifyOnErorr(downloadUrl, ex);
                }


            }
        }).start();
    }

    private void updateProgress(int val) {

        mProgress.setMax(10);

        mProgress.setMax(100);
        mProgress.setProgress(val);
    }

    private ProgressListener getDownloadListener() {

        return new ProgressListener() {
            @Override
            public void onProgress(ProgressInfo progressInfo) {

                if (mLastDownloadingInfo == null) {
                    mLastDownloadingInfo = progressInfo;
                }

                // Ids tell requests apart: after an event with id 6 has been seen, late events
                // with id 5 are dropped.
                if (progressInfo.getId() < mLastDownloadingInfo.getId()) {
                    return;
                } else if (progressInfo.getId() > mLastDownloadingInfo.getId()) {
                    mLastDownloadingInfo = progressInfo;
                }

                int percent = mLastDownloadingInfo.getPercent();
                updateProgress(percent);
            }

            @Override
            public void onError(long id, final Exception e) {
                // onError is reached from the worker thread through notifyOnErorr, so the view
                // update is posted to the UI thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Fills the bar so the failed download looks finished next to the error
                        // text.
                        updateProgress(100);
                        tvTitle.setText(e == null ? "Ошибка загрузки" : e.getLocalizedMessage());
                    }
                });
            }
        };

    }
}
