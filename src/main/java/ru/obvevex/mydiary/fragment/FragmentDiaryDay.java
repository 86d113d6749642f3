/*
 * Shows the lessons of one date for the currently selected child in an expandable list, with
 * swipe-to-refresh and a notice line above it. Loading goes through the parent FragmentDiary.
 * getDiaryDayData first receives the day, then refills and sorts the shared mLessons list. It then
 * asks the parent for additional materials by lesson id and attaches them to the matching lessons.
 * Both callbacks drop their result once the fragment has lost its view, and results for a child
 * other than the one selected at request time are ignored. Attachment taps open an in-app dialog
 * or an external browser, and remark-seen events are handed to the parent.
 */
package ru.obvevex.mydiary.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.obvevex.mydiary.App;
import ru.obvevex.mydiary.R;
import ru.obvevex.mydiary.adapter.AdapterDiary;
import ru.obvevex.mydiary.api.ResultDiary;
import ru.obvevex.mydiary.api.data.AdditionalMaterial;
import ru.obvevex.mydiary.api.data.Day;
import ru.obvevex.mydiary.api.data.Lesson;
import ru.obvevex.mydiary.api.data.ShowFile;
import ru.obvevex.mydiary.dialog.DialogShowUrl;
import ru.obvevex.mydiary.manager.UserInfoManager;
import ru.obvevex.mydiary.tools.Logger;
import ru.obvevex.mydiary.tools.Tools;

public class FragmentDiaryDay extends FragmentOtto
{
	private static final String TAG = "FragmentDiaryDay";
	
	private SwipeRefreshLayout mRefreshLayout;
	private TextView mTVError;
	private AdapterDiary mAdapter;
	private ExpandableListView mExpandableListView;
	/**
	 * Holds the last posted indicator update, so the next setRefreshing call can remove it before
	 * it runs.
	 */
	private Runnable runRefreshLayout = null;
	
	/**
	 * Given to the adapter in onCreateView and never reassigned, so each result clears and refills
	 * it in place.
	 */
	private final ArrayList<Lesson> mLessons = new ArrayList<Lesson>();
	
	private String mDate;
	
	private static final String BUNDLE_DATE = "date";
	
	/**
	 * The date travels in the arguments bundle so that onCreate can read it back into mDate.
	 */
	public static FragmentDiaryDay getInstance(String date)
	{
		FragmentDiaryDay fragment = new FragmentDiaryDay();
		Bundle bundle = new Bundle();
		bundle.putString(BUNDLE_DATE, date);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// getArguments() is used without a null check, so instances must be created through
		// getInstance.
		mDate = getArguments().getString(BUNDLE_DATE);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View root = inflater.inflate(R.layout.fragment_diary_day, null);
		
		mRefreshLayout = root.findViewById(R.id.swipeRefreshLayout);
		mRefreshLayout.setColorSchemeColors(getResources().getIntArray(R.array.google_colors));
		mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				getDiaryDayData(true);
			}
		});
		
		mTVError = root.findViewById(R.id.error_field);
		
		AdapterDiary.OnAdapterDiaryListener listener = new AdapterDiary.OnAdapterDiaryListener()
		{
			@Override
			public void onAdapterDiaryUrlClick(ShowFile showFile)
			{
				onAttachmentClicked(showFile);
			}
			
			@Override
			public void onRemarkSeen(Lesson lesson)
			{
				handleRemarkSeen(lesson);
			}
		};
		
		mAdapter = new AdapterDiary(mContext, mLessons, listener);
		
		mExpandableListView = root.findViewById(R.id.pull_refresh_expandable_list);
		mExpandableListView.setGroupIndicator(null);
		mExpandableListView.setAdapter(mAdapter);
		mExpandableListView.setDividerHeight(2);
		
		return root;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// The first load passes false; only swipe-to-refresh passes true for forceMakeRequest.
		getDiaryDayData(false);
	}
	
	public void setDate(String date)
	{
		// Reloads without forcing a request; a null date makes getDiaryDayData return without
		// loading.
		mDate = date;
		getDiaryDayData(false);
	}
	
	/**
	 * Only the first Day of the result is shown. When that day has no lessons, its error is shown
	 * in the error color. Its kind, if present, then overwrites it in the kind color, so a day
	 * with both shows only the kind. A result with an error shows only the error name and leaves
	 * the list empty.
	 */
	private void setResultDiary(ResultDiary resultDiary, int requestChildId)
	{
		// Ignore results requested for a child that is no longer selected
		if(UserInfoManager.getCurrentChild() == null || UserInfoManager.getCurrentChild().getId() != requestChildId)
			return;
		
		mLessons.clear();
		
		Day day = null;
		
		if(resultDiary.getError() == null)
		{
			// The list is emptied here, but the previous notice text stays and the groups are not
			// collapsed.
			if(resultDiary.getDays() == null)
			{
				Logger.w(TAG, "Days are null!");
				mAdapter.notifyDataSetChanged();
				return;
			}
			// Cleared before the day is examined, so an empty days list ends with no text and no
			// lessons.
			setErrorText("", 0);
			if(resultDiary.getDays().size() > 0)
			{
				day = resultDiary.getDays().get(0);
				
				ArrayList<Lesson> lessons = day.getLessons();
				
				if(lessons.size() > 0)
				{
					mLessons.addAll(lessons);
					// Puts the lessons in start-time order; LessonComparator moves lessons without
					// a time to the end.
					Collections.sort(mLessons, new LessonComparator());
				}
				else
				{
					if(day.getError() != null)
						setErrorText(day.getError(), ContextCompat.getColor(mContext, R.color.error_color));
					if(day.getKind() != null)
						setErrorText(day.getKind(), ContextCompat.getColor(mContext, R.color.kind_color));
				}
			}
		}
		else
		{
			setErrorText(resultDiary.getError().getErrorName(), ContextCompat.getColor(mContext, R.color.error_color));
		}
		
		// Свернем все группы
		for(int i = 0; i < mAdapter.getGroupCount(); i++)
			mExpandableListView.collapseGroup(i);
		
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Stores the materials on the first lesson in mLessons whose id equals lessonId. Null or empty
	 * lists are ignored, so that lesson keeps whatever materials it already had.
	 */
	private void setResultAdditionalMaterials(List<AdditionalMaterial> additionalMaterials, int requestChildId, int lessonId)
	{
		// Ignore results requested for a child that is no longer selected
		if(additionalMaterials == null || additionalMaterials.isEmpty() || UserInfoManager.getCurrentChild() == null || UserInfoManager.getCurrentChild().getId() != requestChildId)
			return;
		
		for(int i = 0; i < mLessons.size(); i++)
		{
			Lesson lesson = mLessons.get(i);
			if(lesson.getLessonInfo().getId() == lessonId)
			{
				lesson.setAdditionalMaterials(additionalMaterials);
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
	}
	
	private void setErrorText(String errorText, int color)
	{
		mTVError.setText(errorText);
		mTVError.setTextColor(color);
	}
	
	/**
	 * Runs a two-step load through the parent: day data first, then additional materials for the
	 * lesson ids that step produced. Returns without any request when no child is selected or no
	 * date is set.
	 */
	private void getDiaryDayData(final boolean forceMakeRequest)
	{
		if(UserInfoManager.getCurrentChild() == null || mDate == null)
			return;
		
		// Child id at request time, checked again when the data arrives
		final int requestChildId = UserInfoManager.getCurrentChild().getId();
		
		// With no parent fragment, nothing is requested and the refresh indicator is never
		// started.
		FragmentDiary fragmentDiary = (FragmentDiary) getParentFragment();
		if(fragmentDiary != null)
		{
			setRefreshing(true);
			
			fragmentDiary.getDiaryDayData(mDate, forceMakeRequest, resultDiary ->
			{
				if((getView() == null) || (getContext() == null) || (getActivity() == null))
					return;
				
				// It stays empty on failure or for a day with no lessons, and the materials request
				// is still made with the empty list.
				final List<Integer> lessonIds = new ArrayList<Integer>();
				
				if(resultDiary != null)
				{
					// If the child changed meanwhile, setResultDiary returns early and mLessons
					// keeps its earlier content, which is where the ids below come from.
					setResultDiary(resultDiary, requestChildId);
					
					if(mLessons.size() > 0)
						for(int i = 0; i < mLessons.size(); i++)
							lessonIds.add(mLessons.get(i).getLessonInfo().getId());
				}
				else
				{
					if(Tools.isOnline())
						setErrorText(mContext.getString(R.string.error_get_data), ContextCompat.getColor(mContext, R.color.error_color));
					else
						setErrorText(mContext.getString(R.string.no_internet_connection), ContextCompat.getColor(mContext, R.color.error_color));
					
					// A null result empties the list and leaves lessonIds empty.
					mLessons.clear();
					mAdapter.notifyDataSetChanged();
				}
				
				// setRefreshing(false) comes right after this call and does not wait for the
				// materials callback.
				fragmentDiary.getAdditionalMaterialsData(lessonIds, forceMakeRequest, materialsByLesson ->
				{
					if((getView() == null) || (getContext() == null) || (getActivity() == null))
						return;
					
					if(materialsByLesson == null)
						return;
					
					// Each id is looked up separately; setResultAdditionalMaterials skips a
					// missing or empty entry.
					for(Integer lessonId: lessonIds)
						setResultAdditionalMaterials(materialsByLesson.get(lessonId), requestChildId, lessonId);
				});
				
				setRefreshing(false);
			});
		}
	}
	
	/**
	 * Debounces the indicator. Each call removes the pending update and posts a new one, after 500
	 * ms to show it and 100 ms to hide it. For example, a load that finishes after 200 ms removes
	 * the pending show and posts a hide at 300 ms, so the spinner never appears.
	 */
	private void setRefreshing(final boolean refreshing)
	{
		if(runRefreshLayout != null) App.handler.removeCallbacks(runRefreshLayout);
		
		long delay = refreshing ? 500 : 100;
		
		runRefreshLayout = new Runnable()
		{
			@Override
			public void run()
			{
				mRefreshLayout.setRefreshing(refreshing);
			}
		};
		
		App.handler.postDelayed(runRefreshLayout, delay);
	}
	
	private void onAttachmentClicked(ShowFile showFile)
	{
		String url = showFile.getUrl();
		
		try
		{
			URL parsedUrl = new URL(url);
			// getFile() leaves out the host, so dots in the host name don't count, but it includes
			// any query string.
			String path = parsedUrl.getFile();
			
			if(TextUtils.isEmpty(path))
			{
				openAttachmentInBrowser(url);
				return;
			}
			
			int dotIndex = path.lastIndexOf(".");
			
			if(dotIndex == -1)
			{
				openAttachmentInBrowser(url);
				return;
			}
			
			String extension = path.substring(dotIndex);
			
			if(TextUtils.isEmpty(extension))
			{
				openAttachmentInBrowser(url);
				return;
			}
			
			FragmentManager fm = getChildFragmentManager();
			DialogShowUrl dialog = DialogShowUrl.newInstance(showFile.getUrl());
			dialog.show(fm, "showFile");
		}
		catch(MalformedURLException m)
		{
			openAttachmentInBrowser(url);
		}
	}
	
	private void openAttachmentInBrowser(String url)
	{
		Tools.openInExternalBrowser(getContext(), url, getString(R.string.listitem_diary_child_homework));
	}
	
	private void handleRemarkSeen(Lesson lesson)
	{
		// The parent handles remarks; without a parent the event is only logged.
		FragmentDiary fragmentDiary = (FragmentDiary) getParentFragment();
		
		if (fragmentDiary == null)
		{
			Logger.w(TAG, "Parent fragment is null!");
			return;
		}
		
		fragmentDiary.handleRemarkSeen(lesson);
	}
	
	/**
	 * Orders lessons by comparing their getTimeFrom() values with compareTo. When a lesson has no
	 * lesson info or no start time, it compares after the other lesson, so such lessons collect at
	 * the end of the list.
	 */
	class LessonComparator implements Comparator<Lesson>
	{
		@Override
		public int compare(Lesson lesson1, Lesson lesson2)
		{
			if(lesson1.getLessonInfo() == null || lesson1.getLessonInfo().getTimeFrom() == null)
				return 1;
			else if(lesson2.getLessonInfo() == null || lesson2.getLessonInfo().getTimeFrom() == null)
				return -1;
			else
				return lesson1.getLessonInfo().getTimeFrom().compareTo(lesson2.getLessonInfo().getTimeFrom());
		}
	}
}
