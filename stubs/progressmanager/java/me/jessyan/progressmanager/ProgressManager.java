/*
 * Small replacement for the me.jessyan progressmanager library, which no registry here serves;
 * written from its callers in the app (tools/Tools.java, dialog/DialogShowUrl.java).
 */
package me.jessyan.progressmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import me.jessyan.progressmanager.body.ProgressInfo;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Reports the download progress of responses to the listeners added for their URL. The progress
 * comes from the bytes of the response body as the caller reads them, against its content length.
 */
public final class ProgressManager {

    private static final ProgressManager INSTANCE = new ProgressManager();

    /** Weak keys: the listeners of a URL go away with the latest caller's URL string. */
    private final WeakHashMap<String, List<ProgressListener>> mResponseListeners = new WeakHashMap<>();
    private final AtomicLong mLastId = new AtomicLong();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Interceptor mInterceptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Response response = chain.proceed(request);
            List<ProgressListener> listeners = getListeners(request.url().toString());
            if (listeners.isEmpty() || response.body() == null) {
                return response;
            }
            return response.newBuilder()
                    .body(new ProgressResponseBody(response.body(), listeners))
                    .build();
        }
    };

    private ProgressManager() {
    }

    public static ProgressManager getInstance() {
        return INSTANCE;
    }

    /**
     * Adds the progress interceptor to the builder and returns the builder.
     */
    public OkHttpClient.Builder with(OkHttpClient.Builder builder) {
        return builder.addInterceptor(mInterceptor);
    }

    public void addResponseListener(String url, ProgressListener listener) {
        synchronized (mResponseListeners) {
            // Put again so the key is this caller's string, which lives as long as the caller.
            List<ProgressListener> listeners = mResponseListeners.remove(url);
            if (listeners == null) {
                listeners = new ArrayList<>();
            }
            listeners.add(listener);
            mResponseListeners.put(url, listeners);
        }
    }

    /**
     * Passes an error of a transfer of url to its listeners, with id -1 as no transfer is named.
     */
    public void notifyOnErorr(String url, Exception e) {
        for (ProgressListener listener : getListeners(url)) {
            listener.onError(-1, e);
        }
    }

    /** A copy, so listeners added meanwhile do not disturb a running transfer. */
    private List<ProgressListener> getListeners(String url) {
        synchronized (mResponseListeners) {
            List<ProgressListener> listeners = mResponseListeners.get(url);
            return listeners == null ? new ArrayList<ProgressListener>() : new ArrayList<>(listeners);
        }
    }

    private final class ProgressResponseBody extends ResponseBody {
        private final ResponseBody mBody;
        private final List<ProgressListener> mListeners;
        private final long mId = mLastId.incrementAndGet();
        private BufferedSource mSource;

        ProgressResponseBody(ResponseBody body, List<ProgressListener> listeners) {
            mBody = body;
            mListeners = listeners;
        }

        @Override
        public MediaType contentType() {
            return mBody.contentType();
        }

        @Override
        public long contentLength() {
            return mBody.contentLength();
        }

        @Override
        public BufferedSource source() {
            if (mSource == null) {
                mSource = Okio.buffer(new ForwardingSource(mBody.source()) {
                    private long mRead;
                    private int mPercent = -1;

                    @Override
                    public long read(Buffer sink, long byteCount) throws IOException {
                        long count = super.read(sink, byteCount);
                        if (count != -1) {
                            mRead += count;
                        }
                        long length = contentLength();
                        // Without a known length the transfer shows 0 until its end.
                        int percent = length > 0 ? (int) (mRead * 100 / length) : (count == -1 ? 100 : 0);
                        if (percent != mPercent) {
                            mPercent = percent;
                            dispatch(new ProgressInfo(mId, percent));
                        }
                        return count;
                    }
                });
            }
            return mSource;
        }

        private void dispatch(final ProgressInfo info) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (ProgressListener listener : mListeners) {
                        listener.onProgress(info);
                    }
                }
            });
        }
    }
}
