/*
 * Shows the selected child's final marks per subject for the date held in UserInfoManager. The
 * screen has a date header, a period label and one short column title per period type. Data comes
 * from the DataManager cache when it is present and not old, otherwise from an AsyncGetFinalMarks
 * task, and successful results are stored back in that cache. Date and child change events from
 * the event bus repeat this cache-or-request step, and onStart restarts a task that onStop
 * cancelled. When a request fails, a cached result of any age is shown before falling back to an
 * error message.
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
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.obvevex.mydiary.App;
import ru.obvevex.mydiary.CacheObject;
import ru.obvevex.mydiary.R;
import ru.obvevex.mydiary.adapter.AdapterFinal;
import ru.obvevex.mydiary.api.RequestFinal;
import ru.obvevex.mydiary.api.Result;
import ru.obvevex.mydiary.api.ResultFinal;
import ru.obvevex.mydiary.api.data.Subject;
import ru.obvevex.mydiary.busevent.EventChildChanged;
import ru.obvevex.mydiary.busevent.EventDateChanged;
import ru.obvevex.mydiary.dialog.DialogCalendar;
import ru.obvevex.mydiary.manager.AsyncRequest;
import ru.obvevex.mydiary.manager.DataManager;
import ru.obvevex.mydiary.manager.UserInfoManager;
import ru.obvevex.mydiary.tools.DateTools;
import ru.obvevex.mydiary.tools.Logger;
import ru.obvevex.mydiary.tools.Tools;
import ru.obvevex.mydiary.view.HorizScrollView;

public class FragmentFinal extends FragmentOtto
{
	private TextView mTVError;
	private SwipeRefreshLayout mRefreshLayout;
	
	private AdapterFinal mAdapter;
	/**
	 * The most recently started task, kept so it can be cancelled on stop, replaced by a new
	 * request and checked in onStart.
	 */
	private AsyncTask<Void, Void, Result> finalMarksRequest;
	
	private TextView mTVDayNumber;
	private TextView mTVDayName;
	private TextView mTVMonthYear;
	private TextView mTVPeriod;
	private ViewGroup mPeriodsContainer;
	
// ======================================================
// OnCreate & Stop
// ======================================================
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		View root = inflater.inflate(R.layout.fragment_final, null);
		
		View calendarButton = root.findViewById(R.id.calendar);
		calendarButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showCalendar();
			}
		});
		
		mTVDayNumber = root.findViewById(R.id.header_diary_day_number);
		mTVDayName = root.findViewById(R.id.header_diary_day_name);
		mTVMonthYear = root.findViewById(R.id.header_diary_monthYear);
		mTVPeriod = root.findViewById(R.id.header_year_period);
		
		mRefreshLayout = root.findViewById(R.id.swipeRefreshLayout);
		mRefreshLayout.setColorSchemeColors(getResources().getIntArray(R.array.google_colors));
		mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				makeRequest();
			}
		});
		
		mTVError = root.findViewById(R.id.error_field);
		
		// The list's header row holds the period titles container and a horizontal scroll view,
		// whose scroll changes are handed to the adapter's listener.
		View view = LayoutInflater.from(mContext).inflate(R.layout.listitem_final_header, null);
		mPeriodsContainer = view.findViewById(R.id.header_periods_container);
		ListView listView = root.findViewById(R.id.pull_refresh_list);
		listView.addHeaderView(view);
		
		// The adapter starts empty and setResultFinal refills it.
		mAdapter = new AdapterFinal(mContext, new ArrayList<Subject>(), listView);
		listView.setAdapter(mAdapter);
		
		HorizScrollView scrollView = view.findViewById(R.id.listitem_final_horizontalScrollView);
		scrollView.setOnScrollChangedListener(mAdapter.getScrollChangedListener());
		
		// The header date and the data are both set up before the view is returned.
		updateDateViews(UserInfoManager.getDate());
		fillFromCacheOrMakeRequest();
		
		return root;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// A request cancelled on stop is made again, which also ends the refresh it started.
		if(finalMarksRequest != null && finalMarksRequest.isCancelled())
			makeRequest();
	}
	
	@Override
	public void onStop()
	{
		// Cancelled on stop so a late result does not update views of a stopped fragment; onStart
		// makes it again.
		Tools.cancelRequest(finalMarksRequest);
		
		super.onStop();
	}
	
// ======================================================
// Request
// ======================================================
	
	public void makeRequest()
	{
		// The notice line is cleared even when no child is selected; in that case no task is
		// started.
		setErrorText("");
		
		if(UserInfoManager.getCurrentChild() != null)
		{
			// The previous task goes to Tools.cancelRequest before the field points at the new
			// one.
			Tools.cancelRequest(finalMarksRequest);
			// THREAD_POOL_EXECUTOR runs the task in parallel instead of on AsyncTask's default
			// serial executor.
			finalMarksRequest = new AsyncGetFinalMarks().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	private void setErrorText(String errorText)
	{
		setErrorText(errorText, ContextCompat.getColor(mContext, R.color.error_color));
	}
	
	private void setErrorText(String errorText, int color)
	{
		mTVError.setText(errorText);
		mTVError.setTextColor(color);
	}
	
// ======================================================
// Interaction
// ======================================================
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void eventDateChanged(EventDateChanged event)
	{
		// ThreadMode.MAIN delivers this on the main thread, so views can be updated directly.
		fillFromCacheOrMakeRequest();
		updateDateViews(event.getDate());
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void eventChildChanged(EventChildChanged event)
	{
		fillFromCacheOrMakeRequest();
	}
	
	private void showCalendar()
	{
		FragmentManager fm = getChildFragmentManager();
		DialogCalendar dialog = new DialogCalendar();
		dialog.show(fm, "dialog");
	}
	
// ======================================================
// UI
// ======================================================
	
	private void updateDateViews(String onDate)
	{
		// Fills the day number, weekday name and month/year from the same date string; getDayIndex
		// must return a valid index into WEEK_DAYS.
		String day = DateTools.getDay(onDate);
		mTVDayNumber.setText(day);
		
		int dayIndex = DateTools.getDayIndex(onDate);
		String dayName = DateTools.WEEK_DAYS[dayIndex];
		mTVDayName.setText(dayName);
		
		String monthYear = DateTools.getMonthYear(onDate);
		mTVMonthYear.setText(monthYear);
	}
	
	/**
	 * Rebuilds the list and the period columns from one result. A kind without an error is shown
	 * as a notice, uses the date as the period label and is not cached. Otherwise the result is
	 * cached, its subjects are added and its period types become columns. Cached results also pass
	 * through here, so they are stored again.
	 */
	private void setResultFinal(ResultFinal resultFinal)
	{
		mAdapter.clear();
		mPeriodsContainer.removeAllViews();
		
		if(resultFinal.getError() == null)
		{
			if(resultFinal.getKind() != null)
			{
				setErrorText(resultFinal.getKind(), ContextCompat.getColor(mContext, R.color.kind_color));
				mTVPeriod.setText(UserInfoManager.getDate());
			}
			else
			{
				setErrorText("");
				
				DataManager.getInstance().addResultFinal(resultFinal);
				
				for(Subject subject : resultFinal.getSubjects())
					mAdapter.add(subject);
				
				mTVPeriod.setText(resultFinal.getPeriod());
				fillPeriods(resultFinal.getPeriodTypes());
			}
		}
		else
		{
			setErrorText(resultFinal.getError().getErrorName());
		}
		
		mAdapter.notifyDataSetChanged();
	}
	
	private void fillPeriods(ArrayList<String> periodTypes)
	{
		// Clears the container first so repeated calls don't stack columns, then inflates one
		// title per period type.
		mPeriodsContainer.removeAllViews();
		
		for(int i = 0; i < periodTypes.size(); i++)
		{
			String periodType = periodTypes.get(i);
			
			View view = View.inflate(mContext, R.layout.listitem_final_header_period, null);
			TextView tv = view.findViewById(R.id.title);
			tv.setText(concatPeriod(periodType));
			mPeriodsContainer.addView(view);
		}
	}
	
	/**
	 * Builds an abbreviation from the upper-cased first character of each space-separated word,
	 * keeping at most two characters. Empty words from repeated spaces, and words that start with
	 * neither a digit nor a letter, are skipped. For example, "term 2" gives "T2", and "a b c"
	 * stops at "AB" because the length check runs before the third word. Any exception, such as
	 * from a null period, returns the input unchanged.
	 */
	private String concatPeriod(String period)
	{
		//ПОЛУГОДИЕ 1 => П1
		//ПОЛУГОДИЕ 2 => П2
		try
		{
			String[] words = period.split(" ");
			
			String result = "";
			
			for(String w : words)
			{
				if(result.length() >= 2)
					return result;
				
				if(w == null || w.length() == 0)
					continue;
				
				char ch = w.charAt(0);
				
				if(Character.isDigit(ch) || Character.isLetter(ch))
					result += Character.toUpperCase(ch);
			}
			
			return result;
		}
		catch(Exception e)
		{
			return period;
		}
	}
	
// ======================================================
// Methods
// ======================================================
	
	private void fillFromCacheOrMakeRequest()
	{
		// A fresh cache means no request at all; a null or old cache starts makeRequest.
		CacheObject cache = DataManager.getInstance().getResultFinal();
		
		if(cache != null && !cache.isOld())
		{
			setResultFinal((ResultFinal) cache.getObject());
			// Logged at error level only as a marker that the cache was used.
			Logger.e(getClass().getSimpleName(), "filledFromCache");
		}
		else
		{
			makeRequest();
		}
	}
	
	/**
	 * Fetches final marks in the background through AsyncRequest, which receives the activity;
	 * this subclass only sets the request and handles the UI around it.
	 */
	private class AsyncGetFinalMarks extends AsyncRequest
	{
		public AsyncGetFinalMarks()
		{
			super(FragmentFinal.this.getActivity());
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			setRefreshing(true);
		}
		
		@Override
		protected Result doInBackground(Void... params)
		{
			try
			{
				// The child and date are read when the task runs, not when it was created. With no
				// child selected this throws, the exception is logged and the task yields null,
				// which onPostExecute handles like a failed request.
				request = new RequestFinal(UserInfoManager.getCurrentChild().getId(), UserInfoManager.getDate());
			}
			catch(Exception ex)
			{
				Tools.logError(ex);
				return null;
			}
			
			return super.doInBackground(params);
		}
		
		@Override
		protected void onPostExecute(Result result)
		{
			super.onPostExecute(result);
			
			// Results are dropped once the fragment has no view, context or activity.
			if((getView() == null) || (getContext() == null) || (getActivity() == null))
				return;
			
			if(result != null)
			{
				setResultFinal((ResultFinal) result);
			}
			else
			{
				// The cache is used here without the isOld check, so old marks are preferred over
				// an error.
				CacheObject cacheObject = DataManager.getInstance().getResultFinal();
				if(cacheObject != null)
				{
					setResultFinal((ResultFinal) cacheObject.getObject());
				}
				else
				{
					// Can't get result and cache
					
					if(Tools.isOnline())
					{
						setErrorText(mContext.getResources().getString(R.string.error_get_data));
					}
					else
					{
						setErrorText(mContext.getResources().getString(R.string.no_internet_connection));
					}
					
					mAdapter.clear();
					mAdapter.notifyDataSetChanged();
					mPeriodsContainer.removeAllViews();
					// With nothing to show, the period label falls back to the date.
					mTVPeriod.setText(UserInfoManager.getDate());
				}
			}
			
			setRefreshing(false);
		}
		
	}
	
	/**
	 * Each call posts its own update after 1000 ms without removing earlier ones, so show and hide
	 * apply in the order they were posted, each one second late.
	 */
	private void setRefreshing(final boolean refreshing)
	{
		App.handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				mRefreshLayout.setRefreshing(refreshing);
			}
		}, 1000);
	}
}
