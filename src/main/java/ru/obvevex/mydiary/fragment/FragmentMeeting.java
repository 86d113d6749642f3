/*
 * Lists the current child's meetings with pull-to-refresh. The list comes from the DataManager
 * cache while that cache is present and not old, and from the server otherwise. Date and child
 * change events rerun the same cache-or-request check on the main thread. Error-free results
 * without a kind are cached. When a request yields nothing, the cached result is shown if there is
 * one; otherwise an error message is chosen by connectivity. One text view serves both for errors
 * and for the result's kind text.
 */
package ru.obvevex.mydiary.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.obvevex.mydiary.App;
import ru.obvevex.mydiary.CacheObject;
import ru.obvevex.mydiary.R;
import ru.obvevex.mydiary.adapter.AdapterMeeting;
import ru.obvevex.mydiary.api.RequestMeeting;
import ru.obvevex.mydiary.api.Result;
import ru.obvevex.mydiary.api.ResultMeeting;
import ru.obvevex.mydiary.api.data.Child;
import ru.obvevex.mydiary.api.data.Meeting;
import ru.obvevex.mydiary.busevent.EventChildChanged;
import ru.obvevex.mydiary.busevent.EventDateChanged;
import ru.obvevex.mydiary.manager.AsyncRequest;
import ru.obvevex.mydiary.manager.DataManager;
import ru.obvevex.mydiary.manager.UserInfoManager;
import ru.obvevex.mydiary.tools.Logger;
import ru.obvevex.mydiary.tools.Tools;

public class FragmentMeeting extends FragmentOtto {

    /**
     * Holds the running request so that a new refresh can cancel it before starting another.
     */
    private AsyncTask<Void, Void, Result> meetingRequest;
    private SwipeRefreshLayout mRefreshLayout;

    private TextView errorTextView;

    private AdapterMeeting mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_meeting, null);
        mRefreshLayout = v.findViewById(R.id.swipeRefreshLayout);
        mRefreshLayout.setColorSchemeColors(getResources().getIntArray(R.array.google_colors));
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                makeRequest();
            }
        });
        errorTextView = v.findViewById(R.id.error_field);

        // The adapter starts empty and is filled only in setResultMeeting.
        mAdapter = new AdapterMeeting(mContext, new ArrayList<Meeting>());
        ((ListView) v.findViewById(R.id.pull_refresh_list)).setAdapter(mAdapter);
        // Runs during onCreateView, so errorTextView and mAdapter must already be assigned above.
        fillFromCacheOrMakeRequest();

        return v;
    }

    private void makeRequest() {
        // Clears the old message and cancels any earlier request through Tools.cancelRequest
        // before starting a new one.
        setErrorText("");
        Tools.cancelRequest(meetingRequest);
        meetingRequest = new AsyncGetMeetings().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setErrorText(String text) {
        setErrorText(text, ContextCompat.getColor(mContext, R.color.error_color));
    }

    private void setErrorText(String text, int color) {
        errorTextView.setText(text);
        errorTextView.setTextColor(color);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventDateChanged(EventDateChanged dateChanged) {
        fillFromCacheOrMakeRequest();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventChildChanged(EventChildChanged childChanged) {
        fillFromCacheOrMakeRequest();
    }

    private void setResultMeeting(ResultMeeting r) {
        // Clearing first makes each result replace the list rather than add to it.
        mAdapter.clear();
        if (r.getError() == null) {
            // A result with a kind shows that text in kind_color with an empty list and is not
            // cached; only plain successes reach DataManager.
            if (r.getKind() != null) {
                setErrorText(r.getKind(), ContextCompat.getColor(mContext, R.color.kind_color));
            } else {
                setErrorText("");
                DataManager.getInstance().addResultMeeting(r);

                for (Meeting meeting : r.getMeetings()) {
                    mAdapter.add(meeting);
                }
            }
        } else {
            setErrorText(r.getError().getErrorName());
        }
        mAdapter.notifyDataSetChanged();
    }

    private void fillFromCacheOrMakeRequest() {
        CacheObject c = DataManager.getInstance().getResultMeeting();
        // A missing or old cache entry goes to the network; a fresh one is shown without a
        // request.
        if (c == null || c.isOld()) {
            makeRequest();
        } else {
            setResultMeeting((ResultMeeting) c.getObject());
            Logger.e(getClass().getSimpleName(), "filledFromCache");
        }
    }


    /**
     * Async request on the server, getting result from there if it online, or from cache (if exists)
     * if there no internet connect, or some else error
     */
    private class AsyncGetMeetings extends AsyncRequest {
        public AsyncGetMeetings() {
            super(getActivity());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setRefreshing(true);
        }

        @Override
        protected Result doInBackground(Void... params) {
            Child child = UserInfoManager.getCurrentChild();
            // With no child selected, null is returned, which onPostExecute handles through the
            // cache-or-error branch.
            if (child == null) {
                return null;
            }
            try {
                request = new RequestMeeting(child.getId());
            } catch (Exception e) {
                Tools.logError(e);
                return null;
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);
            if (result != null) { // хорошо! нормальная загрузка!
                setResultMeeting((ResultMeeting) result);
            } else {
                CacheObject c = DataManager.getInstance().getResultMeeting();
                if (c != null) { //eсли кэш есть, и имеем дело с ошибкой проверяем кэш
                    setResultMeeting((ResultMeeting) c.getObject());
                } else {
                    // With no cache, the message depends on connectivity: a generic data error
                    // when online, a no-connection notice otherwise.
                    if (Tools.isOnline()) {
                        setErrorText(mContext.getResources().getString(R.string.error_get_data));
                    } else {
                        setErrorText(mContext.getResources().getString(R.string.no_internet_connection));
                    }
                    mAdapter.clear(); // даже после ошибки с новыми данными очищаем предыдущие
                    mAdapter.notifyDataSetChanged(); //обновляем, что кеш пуст
                }
            }
            setRefreshing(false);
        }
    }


    private void setRefreshing(final boolean refreshing) {
        // Both showing and hiding are posted 1000 ms after the call, so their order holds.
        // Example: a request that takes 200 ms shows the spinner at 1000 ms and hides it at 1200
        // ms.
        App.handler.postDelayed(new Runnable() { //после задержки обновить индикатор обновления
            @Override
            public void run() {
                mRefreshLayout.setRefreshing(refreshing);
            }
        }, 1000);
    }
}
