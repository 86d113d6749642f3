/*
 * Lists scores in an expandable list, either for the one subject passed in the fragment arguments
 * or for all subjects when none is given. mSubject serves as both the request parameter and the
 * cache key. On creation and on date or child change events it uses a fresh cached ResultScores
 * for that subject, or else starts an AsyncGetScores task. Results are copied into mScores, the
 * same list the adapter was built on, and shown by notifying the adapter. A failed fetch falls
 * back to any cached result before it shows a connectivity-based error.
 */
package ru.obvevex.mydiary.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.obvevex.mydiary.App;
import ru.obvevex.mydiary.CacheObject;
import ru.obvevex.mydiary.R;
import ru.obvevex.mydiary.adapter.AdapterScores;
import ru.obvevex.mydiary.api.RequestScores;
import ru.obvevex.mydiary.api.Result;
import ru.obvevex.mydiary.api.ResultScores;
import ru.obvevex.mydiary.api.data.Score;
import ru.obvevex.mydiary.busevent.EventChildChanged;
import ru.obvevex.mydiary.busevent.EventDateChanged;
import ru.obvevex.mydiary.dialog.DialogCalendar;
import ru.obvevex.mydiary.manager.AsyncRequest;
import ru.obvevex.mydiary.manager.DataManager;
import ru.obvevex.mydiary.manager.UserInfoManager;
import ru.obvevex.mydiary.tools.DateTools;
import ru.obvevex.mydiary.tools.Logger;
import ru.obvevex.mydiary.tools.Tools;

public class FragmentScore extends FragmentOtto {

    private SwipeRefreshLayout mRefreshLayout;
    private TextView mTVError, mTVDayNumber, mTVDayName, mTVMonthYear;

    private AdapterScores mAdapter;

    /**
     * The adapter holds this same list, so updates mean clearing and refilling it, then calling
     * notifyDataSetChanged.
     */
    private ArrayList<Score> mScores = new ArrayList<>();

    public static final String BUNDLE_SUBJECT = null;

    /**
     * Null stands for all subjects. The same value is passed to RequestScores and used as the
     * DataManager cache key.
     */
    private String mSubject = null;

    private AsyncTask<Void, Void, ru.obvevex.mydiary.api.Result> scoresRequest;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_scores, null);

        mRefreshLayout = root.findViewById(R.id.swipeRefreshLayout);
        mRefreshLayout.setColorSchemeColors(getResources().getIntArray(R.array.google_colors));
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                makeRequest();
            }
        });

        mTVError = root.findViewById(R.id.error_field);

        mAdapter = new AdapterScores(mContext, mScores);

        ExpandableListView listView = root.findViewById(R.id.pull_refresh_list);
        listView.setGroupIndicator(null);
        listView.setAdapter(mAdapter);

        // Without arguments, mSubject stays null and the all-subjects view is shown.
        if (getArguments() != null) {
            mSubject = getArguments().getString(BUNDLE_SUBJECT);
        }

        TextView textViewTitle = root.findViewById(R.id.fragment_scores_title);
        // The title and the adapter's all-subjects flag follow mSubject, so the adapter knows
        // whether to show every subject or just one.
        if (mSubject != null) {
            textViewTitle.setText(mSubject);
            mAdapter.setIsAllSubjects(false);
        } else {
            textViewTitle.setText("\u0412\u0441\u0435 \u043f\u0440\u0435\u0434\u043c\u0435\u0442\u044b");
            mAdapter.setIsAllSubjects(true);
        }

        root.findViewById(R.id.calendar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCalendar();
            }
        });
        mTVDayNumber = root.findViewById(R.id.header_diary_day_number);
        mTVDayName = root.findViewById(R.id.header_diary_day_name);
        mTVMonthYear = root.findViewById(R.id.header_diary_monthYear);
        updateDateViews(UserInfoManager.getDate());
        // On tablets this fragment sits inside FragmentProgress's container, which has its own
        // calendar button, so this one is hidden.
        if (Tools.isTabletMode()) {
            root.findViewById(R.id.calendar).setVisibility(View.GONE);
        }

        fillFromCacheOrMakeRequest();
        return root;
    }

    /**
     * The previous fetch is cancelled before the child check, so a running fetch is stopped even
     * when no child is selected.
     */
    private void makeRequest() {
        setErrorText("");
        Tools.cancelRequest(scoresRequest);
        if (UserInfoManager.getCurrentChild() != null) {
            scoresRequest = new AsyncGetScores().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            setRefreshing(false);
        }
    }

    private class AsyncGetScores extends AsyncRequest {

        public AsyncGetScores() {
            super(getActivity());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setRefreshing(true);
        }

        @Override
        protected Result doInBackground(Void... params) {

            // The request takes the child id, the current stored date and the subject filter,
            // which may be null.
            request = new RequestScores(UserInfoManager.getCurrentChild().getId(), UserInfoManager.getDate(), mSubject);
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);
            if (result != null) {
                setResultScores((ResultScores) result);
            } else {
                CacheObject cache = DataManager.getInstance().getResultScores(mSubject);
                if (cache != null) {
                    setResultScores((ResultScores) cache.getObject());
                } else {
                    mScores.clear();
                    mAdapter.notifyDataSetChanged();
                    if (Tools.isOnline()) {
                        setErrorText(mContext.getResources().getString(R.string.error_get_data));
                    } else {
                        setErrorText(mContext.getResources().getString(R.string.no_internet_connection));
                    }
                }

            }
            setRefreshing(false);
        }
    }

    /**
     * Unlike the progress screen, this sets only the text and keeps the view's existing color.
     */
    private void setErrorText(String message) {
        mTVError.setText(message);
    }

    private void showCalendar() {
        FragmentManager fm = getChildFragmentManager();
        DialogCalendar dialog = new DialogCalendar();
        dialog.show(fm, "dialog");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventDateChanged(EventDateChanged event) {
        fillFromCacheOrMakeRequest();
        updateDateViews(event.getDate());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventChildChanged(EventChildChanged event) {
        fillFromCacheOrMakeRequest();
    }

    private void updateDateViews(String date) {
        mTVDayNumber.setText(DateTools.getDay(date));
        mTVDayName.setText(DateTools.WEEK_DAYS[DateTools.getDayIndex(date)]);
        mTVMonthYear.setText(DateTools.getMonthYear(date));
    }

    /**
     * On success the result is cached under mSubject and its scores replace the list. On error the
     * list stays empty and the error name is shown.
     */
    private void setResultScores(ResultScores result) {
        mScores.clear();
        if (result.getError() == null) {
            setErrorText("");
            DataManager.getInstance().addResultScores(mSubject, result);
            mScores.addAll(result.getScores());
        } else {
            setErrorText(result.getError().getErrorName());
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * A present, not-old cache entry for mSubject is shown without a network call. Otherwise
     * makeRequest runs.
     */
    public void fillFromCacheOrMakeRequest() {
        CacheObject cache = DataManager.getInstance().getResultScores(mSubject);
        if (cache != null && !cache.isOld()) {
            setResultScores((ResultScores) cache.getObject());
            Logger.e(this.getClass().getSimpleName(), "filledFromCache");
        } else {
            makeRequest();
        }
    }

    /**
     * The spinner change runs 1000 ms after posting, so an "off" posted after an "on" still takes
     * effect after it.
     */
    private void setRefreshing(final boolean value) {
        App.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mRefreshLayout.setRefreshing(value);
            }
        }, 1000);
    }
}
