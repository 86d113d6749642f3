package ru.obvevex.mydiary;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

/**
 * A fix of the host, not of the app: Robolectric's TabHost looks its TabWidget up in the activity, where a
 * fragment's view being built is not yet; this finds it in the TabHost itself, as the platform does. It also puts
 * the tabs in their row, the TabWidget, where a tap selects a tab and the current one is marked. Registered
 * for every run under Robolectric, the start included, in src/test/resources/robolectric.properties.
 */
@Implements(TabHost.class)
public class TabHostShadow extends ShadowTabHost {
    @RealObject
    private TabHost tabHost;

    @Implementation
    @Override
    protected TabWidget getTabWidget() {
        return tabHost.findViewById(android.R.id.tabs);
    }

    @Implementation
    @Override
    protected void addTab(TabHost.TabSpec tabSpec) {
        super.addTab(tabSpec);
        View indicator = ((ShadowTabSpec) Shadow.extract(tabSpec)).getIndicatorAsView();
        if (indicator == null) return;
        tabHost.removeView(indicator);
        indicator.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        getTabWidget().addView(indicator);
    }

    @Implementation
    @Override
    protected void setCurrentTab(int index) {
        super.setCurrentTab(index);
        getTabWidget().setCurrentTab(index);
    }
}
