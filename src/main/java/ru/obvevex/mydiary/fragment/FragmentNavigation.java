/*
 * Builds a four-tab bar (diary, progress, meeting, final) whose tabs have empty placeholder
 * content. Each tab's tag is an EFragments name. When the user changes tab, the tag is turned back
 * into EFragments and passed to the host, which must implement INavigation. The current tab is
 * saved and restored by tag. setSelectedTab lets the host change tab without triggering the
 * callback.
 */
package ru.obvevex.mydiary.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import ru.obvevex.mydiary.R;

public class FragmentNavigation extends FragmentOtto implements TabHost.TabContentFactory, TabHost.OnTabChangeListener {
	public static final String TAG = "FragmentNavigation";

	/**
	 * These indices match the order in which initTabs adds the tabs.
	 */
	public static final int TAB_NUM_DIARY = 0,
		TAB_NUM_PROGRESS = 1,
		TAB_NUM_MEETING = 2,
		TAB_NUM_FINAL = 3;
	private final String BUNDLE_TAB = "tab";

	private TabHost mTabs;
	private INavigation mCallbackListener;
	
	public interface INavigation {
		void onNavigationClick(EFragments type);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mCallbackListener = (INavigation) context;
	}

	public void setSelectedTab(int tabIndex) {
		// The listener is detached so that a selection made in code does not call back into the
		// host.
		mTabs.setOnTabChangedListener(null);
		mTabs.setCurrentTab(tabIndex);
		mTabs.setOnTabChangedListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_navigation, null);
		mTabs = v.findViewById(R.id.tabhost_search_options);
		initTabs(mTabs);

		if (savedInstanceState != null) {
			String tag = savedInstanceState.getString(BUNDLE_TAB);
			if (tag != null) {
				mTabs.setCurrentTabByTag(tag);
			}
		} else {
			mTabs.setCurrentTab(TAB_NUM_DIARY);
		}

		// The listener is attached only after the first selection, so neither the default nor the
		// restored tab fires onNavigationClick.
		mTabs.setOnTabChangedListener(this);
		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(BUNDLE_TAB, mTabs.getCurrentTabTag());
		super.onSaveInstanceState(outState);
	}

	private void initTabs(TabHost tabs) {
		// TabHost requires setup() before addTab when it is not hosted in a TabActivity.
		tabs.setup(); //обязательно
		tabs.getTabWidget().setDividerDrawable(R.drawable.tab_navigation_divider);
		tabs.getTabWidget().setShowDividers(TabWidget.SHOW_DIVIDER_MIDDLE);

		// Tags are enum names so that onTabChanged can map them back with valueOf.
		tabs.addTab(createTabSpec(EFragments.diary.toString(), R.string.tab_diary, R.drawable.selector_tab_diary));
		tabs.addTab(createTabSpec(EFragments.progress.toString(), R.string.tab_progress, R.drawable.selector_tab_progress));
		tabs.addTab(createTabSpec(EFragments.meeting.toString(), R.string.tab_meeting, R.drawable.selector_tab_meeting));
		tabs.addTab(createTabSpec(EFragments.tab_final.toString(), R.string.tab_final, R.drawable.selector_tab_final));
	}

	private TabHost.TabSpec createTabSpec(String tag, int name, int iconRes) {
		TabHost.TabSpec tab = mTabs.newTabSpec(tag);
		tab.setContent(this);
		tab.setIndicator(createIndicator(name, iconRes));
		return tab;
	}

	private View createIndicator(int name, int iconRes) {
		View v = LayoutInflater.from(mContext).inflate(R.layout.tab_navigation, null);
		TextView tv = v.findViewById(R.id.tab_navigation_text);
		tv.setText(getString(name));
		ImageView iV = v.findViewById(R.id.tab_navigation_image);
		iV.setImageResource(iconRes);
		return v;
	}

	@Override
	public View createTabContent(String tag) {
		// Tabs act only as buttons, so each content area is a bare placeholder view.
		return new View(mContext);
	}

	@Override
	public void onTabChanged(String key) {
		if (key != null && key.length() > 0) {
			// valueOf throws for an unknown name; only the tags added in initTabs reach this
			// point.
			EFragments type = EFragments.valueOf(key);
			mCallbackListener.onNavigationClick(type);
		}
	}
}
