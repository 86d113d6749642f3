/*
 * Shows a progress summary for the current child and date in a pull-to-refresh list, under a date
 * header with a calendar button. Rows come from DataManager's cached progress result when it is
 * fresh; otherwise an AsyncGetProgress task fetches them in the background. Both paths end in
 * setResultProgress, which shows an error or notice, or caches a successful result and fills the
 * adapter. Tapping a row opens FragmentScore for that subject, nested in this fragment on tablets
 * or through ActivityMain on phones. Date and child change events rerun the cache-or-request path.
 */
package ru.obvevex.mydiary.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.obvevex.mydiary.ActivityMain;
import ru.obvevex.mydiary.App;
import ru.obvevex.mydiary.CacheObject;
import ru.obvevex.mydiary.R;
import ru.obvevex.mydiary.adapter.AdapterProgress;
import ru.obvevex.mydiary.api.RequestProgress;
import ru.obvevex.mydiary.api.Result;
import ru.obvevex.mydiary.api.ResultProgress;
import ru.obvevex.mydiary.api.data.Child;
import ru.obvevex.mydiary.api.data.Progress;
import ru.obvevex.mydiary.busevent.EventChildChanged;
import ru.obvevex.mydiary.busevent.EventDateChanged;
import ru.obvevex.mydiary.dialog.DialogCalendar;
import ru.obvevex.mydiary.manager.AsyncRequest;
import ru.obvevex.mydiary.manager.DataManager;
import ru.obvevex.mydiary.manager.UserInfoManager;
import ru.obvevex.mydiary.tools.DateTools;
import ru.obvevex.mydiary.tools.Logger;
import ru.obvevex.mydiary.tools.Tools;

public class FragmentProgress extends FragmentOtto {

    private SwipeRefreshLayout mRefreshLayout;
    /**
     * On a successful load the adapter holds the total row first, then one row per subject.
     */
    private AdapterProgress mAdapter;
    private TextView errorTextView;

    private TextView textViewDayNumber;
    private TextView textViewDayName;
    private TextView textViewMonthYear;
    private TextView textViewTitle;

    /**
     * Keeps the running fetch so that the next makeRequest can cancel it before starting another.
     */
    private AsyncTask<Void, Void, ru.obvevex.mydiary.api.Result> progressRequest;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Only the tablet layout is used with showScores' nested transaction, which needs
        // R.id.childFragmentContainer in this view.
        View root = inflater.inflate((Tools.isTabletMode() ? R.layout.fragment_progress_tablet : R.layout.fragment_progress), null);
        mRefreshLayout = root.findViewById(R.id.swipeRefreshLayout);
        mRefreshLayout.setColorSchemeColors(getResources().getIntArray(R.array.google_colors));
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                makeRequest();
            }
        });

        ListView listView = root.findViewById(R.id.pull_refresh_list);
        // The adapter starts empty and is filled only by setResultProgress.
        listView.setAdapter(mAdapter = new AdapterProgress(mContext, new ArrayList<Progress>()));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast holds because setResultProgress only adds Progress objects to this
                // adapter.
                Progress progress = (Progress) parent.getAdapter().getItem(position);
                String lesson = progress.getTitle();
                // the "all subjects" row opens scores without a subject filter
                showScores(lesson.equalsIgnoreCase("\u0412\u0441\u0435 \u043f\u0440\u0435\u0434\u043c\u0435\u0442\u044b") ? null : lesson);
            }
        });

        errorTextView = root.findViewById(R.id.error_field);

        root.findViewById(R.id.calendar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCalendar();
            }
        });
        textViewDayNumber = root.findViewById(R.id.header_diary_day_number);
        textViewDayName = root.findViewById(R.id.header_diary_day_name);
        textViewMonthYear = root.findViewById(R.id.header_diary_monthYear);
        // The header starts from UserInfoManager's stored date, because no date event has arrived
        // yet.
        updateDateViews(UserInfoManager.getDate());
        textViewTitle = root.findViewById(R.id.progress_title);

        // A fresh cache entry fills the list at once without a network call.
        fillFromCacheOrMakeRequest();
        return root;
    }

    /**
     * Clears any old message, then starts a new fetch on the thread pool so it does not wait
     * behind other AsyncTasks. With no current child nothing is fetched and only the spinner is
     * stopped.
     */
    private void makeRequest() {
        setErrorText("");
        if (UserInfoManager.getCurrentChild() != null) {
            Tools.cancelRequest(progressRequest);
            progressRequest = new AsyncGetProgress().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            setRefreshing(false);
        }
    }

    /**
     * Sets the inherited request field to a RequestProgress, then lets AsyncRequest run it. It
     * returns null when there is no child or the request cannot be built, which sends
     * onPostExecute to the cache fallback.
     */
    private class AsyncGetProgress extends AsyncRequest {

        public AsyncGetProgress() {
            super(getActivity());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setRefreshing(true);
        }

        @Override
        protected Result doInBackground(Void... params) {

            // The child is read again on the worker thread, because it can change between
            // makeRequest and this point.
            Child currentChild = UserInfoManager.getCurrentChild();
            if (currentChild == null) {
                return null;
            }
            try {
                request = new RequestProgress(currentChild.getId(), UserInfoManager.getDate());
            } catch (Exception e) {
                Tools.logError(e);
                return null;
            }
            // The super call runs the request assigned above, so that assignment must come first.
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);
            if (result != null) {
                setResultProgress((ResultProgress) result);
            } else {
                CacheObject cache = DataManager.getInstance().getResultProgress();
                if (cache != null) {
                    setResultProgress((ResultProgress) cache.getObject());
                } else {
                    mAdapter.clear();
                    mAdapter.notifyDataSetChanged();
                    if (Tools.isOnline()) {
                        setErrorText(mContext.getString(R.string.error_get_data));
                    } else {
                        setErrorText(mContext.getString(R.string.no_internet_connection));
                    }
                }
            }
            // The spinner is stopped on every branch, including the failure ones.
            setRefreshing(false);
        }
    }

    /**
     * Plain errors use error_color, while setResultProgress shows server notices in kind_color.
     */
    private void setErrorText(String message) {
        setErrorText(message, ContextCompat.getColor(mContext, R.color.error_color));
    }

    private void setErrorText(String message, int color) {
        errorTextView.setText(message);
        errorTextView.setTextColor(color);
    }

    private void showCalendar() {
        FragmentManager fm = getChildFragmentManager();
        DialogCalendar dialog = new DialogCalendar();
        dialog.show(fm, "dialog");
    }

    /**
     * A null title means no subject filter. FragmentScore then loads and labels all subjects.
     */
    private void showScores(String title) {
        Bundle bundle = new Bundle();
        bundle.putString(FragmentScore.BUNDLE_SUBJECT, title);
        FragmentScore fragment = new FragmentScore();
        fragment.setArguments(bundle);
        if (Tools.isTabletMode()) {
            getChildFragmentManager().beginTransaction().replace(R.id.childFragmentContainer, fragment)
                    .commit();
        } else {
            ((ActivityMain) getActivity()).showFragment(fragment, EFragments.progress_scores);
        }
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
        textViewDayNumber.setText(DateTools.getDay(date));
        // getDayIndex must return an index within WEEK_DAYS, or this lookup throws.
        textViewDayName.setText(DateTools.WEEK_DAYS[DateTools.getDayIndex(date)]);
        textViewMonthYear.setText(DateTools.getMonthYear(date));
    }

    /**
     * There are three outcomes. An error shows its name and clears the title, a non-null kind
     * shows that text with an empty list, and otherwise the result is cached and listed.
     */
    private void setResultProgress(ResultProgress result) {
        mAdapter.clear();
        if (result.getError() == null) {
            if (result.getKind() != null) {
                setErrorText(result.getKind(), ContextCompat.getColor(mContext, R.color.kind_color));
            } else {
                setErrorText("");
                // Only error-free results without a kind are cached, so a failed or notice result
                // never replaces a good cached one.
                DataManager.getInstance().addResultProgress(result);
                // The total goes in before the per-subject rows, so it is always the first row.
                mAdapter.add(result.getTotal());
                for (Progress progress : result.getData()) {
                    mAdapter.add(progress);
                }
                textViewTitle.setText(result.getSubPeriod());
            }
        } else {
            setErrorText(result.getError().getErrorName());
            textViewTitle.setText("");
        }
        // A single notify after all changes also removes stale rows on the error and notice paths.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Cached data that is present and not old is shown directly; missing or old data triggers
     * makeRequest. Old data is still used later as the fallback in onPostExecute.
     */
    private void fillFromCacheOrMakeRequest() {
        CacheObject cache = DataManager.getInstance().getResultProgress();
        if (cache != null && !cache.isOld()) {
            setResultProgress((ResultProgress) cache.getObject());
            Logger.e(this.getClass().getSimpleName(), "filledFromCache");
        } else {
            makeRequest();
        }
    }

    /**
     * Each spinner change is posted to run 1000 ms later. For a fetch that ends 300 ms after it
     * starts, "on" is applied at about 1000 ms and "off" at about 1300 ms, so the posts take
     * effect in the order they were made.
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
