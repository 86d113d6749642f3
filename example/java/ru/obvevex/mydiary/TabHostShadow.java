package ru.obvevex.mydiary;

import android.widget.TabHost;
import android.widget.TabWidget;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabHost;

/**
 * A fix of the host, not of the app: Robolectric's TabHost looks its TabWidget up in the activity, where a
 * fragment's view being built is not yet; this finds it in the TabHost itself, as the platform does. Registered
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
}
