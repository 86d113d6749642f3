/*
 * Lists selectable servers and reports the tapped one to the host, which must implement
 * OnServerChangeListener. fillData shows cached servers from DataManager when they are present and
 * not old. Otherwise it starts AsyncGetServers, which also runs on swipe-to-refresh. The task
 * fetches the list off the main thread and caches it only outside debug mode; on failure it falls
 * back to any cached list or shows a snackbar. New data replaces the contents of mServers, the
 * list passed to the adapter, followed by a change notification.
 */
package ru.obvevex.mydiary.dialog;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

import ru.obvevex.mydiary.App;
import ru.obvevex.mydiary.CacheObject;
import ru.obvevex.mydiary.R;
import ru.obvevex.mydiary.adapter.AdapterServers;
import ru.obvevex.mydiary.api.RequestServers;
import ru.obvevex.mydiary.api.ResultServers;
import ru.obvevex.mydiary.api.Server;
import ru.obvevex.mydiary.manager.DataManager;
import ru.obvevex.mydiary.tools.Tools;

@SuppressWarnings("FieldCanBeLocal")
public class DialogServers extends DialogBaseFragment implements AdapterView.OnItemClickListener {

    private ArrayList<Server> mServers = new ArrayList<>();
    private OnServerChangeListener listener;
    private AdapterServers mAdapter;
    private SwipeRefreshLayout mRefreshLayout;
    @SuppressWarnings("FieldCanBeLocal")
    private View mView;
    /**
     * Argument key for the debug flag; in debug mode fillData ignores the cache and fresh results
     * are not stored.
     */
    private static final String ARG_DEBUG = "debug";

    private boolean debug;

    /**
     * Use this factory so the debug flag survives fragment re-creation through the arguments
     * bundle.
     */
    public static DialogServers getInstance(boolean debug) {
        DialogServers fragment = new DialogServers();
        Bundle args = new Bundle();
        args.putBoolean(ARG_DEBUG, debug);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement OnServerChangeListener.
        listener = (OnServerChangeListener) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            debug = getArguments().getBoolean(ARG_DEBUG);
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_servers, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mView = view;
        mRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        mRefreshLayout.setColorSchemeColors(getResources().getIntArray(R.array.google_colors));
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                makeRequest();
            }
        });
        mAdapter = new AdapterServers(mContext, mServers);
        ListView lv = view.findViewById(R.id.listView);
        lv.setAdapter(mAdapter);
        lv.setOnItemClickListener(this);

        fillData();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Server server = mAdapter.getItem(position);
        listener.onServerChanged(server);
        dismiss();
    }

    public void fillData() {
        CacheObject cacheObject = DataManager.getInstance().getResultServers();

        // Debug mode always refetches, even when a fresh cache entry exists.
        if (cacheObject == null || cacheObject.isOld() || debug) {
            makeRequest();
        } else {
            ResultServers resultServers = (ResultServers) cacheObject.getObject();
            mServers.clear();
            mServers.addAll(resultServers.getServers());
            mAdapter.notifyDataSetChanged();
        }
    }

    private void makeRequest() {
        // The task copies the debug flag at creation, so the request matches the mode the dialog
        // was opened in.
        AsyncGetServers asyncGetServers = new AsyncGetServers(debug);
        asyncGetServers.execute();
    }

    private class AsyncGetServers extends AsyncTask<Void, Void, ResultServers> {
        private final boolean debug;

        public AsyncGetServers(boolean debug) {
            this.debug = debug;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setRefreshing(true);
        }

        @Override
        protected ResultServers doInBackground(Void... params) {
            // A null result is handled in onPostExecute by falling back to the cache.
            return new RequestServers(debug).execute();
        }

        @Override
        protected void onPostExecute(ResultServers result) {
            super.onPostExecute(result);

            setRefreshing(false);

            if (result != null) {
                if (result.getError() == null) {
                    try {
                        if (mContext.getPackageManager().getInstallerPackageName(mContext.getPackageName()) == null) {
                            result.setServers(result.getServers());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Debug results are shown but not cached, so they never replace the list used
                    // in normal mode.
                    if (!debug) {
                        DataManager.getInstance().addResultServers(result);
                    }
                    mServers.clear();
                    mServers.addAll(result.getServers());
                    mAdapter.notifyDataSetChanged();
                } else {
                    // An error result is shown by its name and leaves the current list unchanged.
                    Snackbar.make(mView, result.getError().getErrorName(), Snackbar.LENGTH_LONG).show();
                }
            } else {
                // With no result at all, any cached list is shown even if it is old; only when
                // there is none does the message depend on connectivity.
                CacheObject cacheObject = DataManager.getInstance().getResultServers();
                if (cacheObject != null) {
                    ResultServers resultServers = (ResultServers) cacheObject.getObject();
                    mServers.clear();
                    mServers.addAll(resultServers.getServers());
                    mAdapter.notifyDataSetChanged();
                } else {
                    if (!Tools.isOnline()) {
                        Snackbar.make(mView, R.string.no_internet_connection, Snackbar.LENGTH_LONG).show();
                    } else {
                        Snackbar.make(mView, R.string.error_get_data, Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Both the start and stop updates are delayed by one second on the shared handler, so they run
     * in the order posted. The spinner therefore appears a second late and stays for about as long
     * as the request took.
     */
    private void setRefreshing(final boolean isRefreshing) {
        App.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mRefreshLayout.setRefreshing(isRefreshing);
            }
        }, 1000L);
    }

    /**
     * Implemented by the host context to receive the chosen server.
     */
    public interface OnServerChangeListener {
        void onServerChanged(Server server);
    }
}
