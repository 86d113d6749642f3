package ru.obvevex.mydiary.fragment;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.TimeZone;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.obvevex.mydiary.ActivityMain;
import ru.obvevex.mydiary.R;
import ru.obvevex.mydiary.ServerTestBase;
import ru.obvevex.mydiary.manager.UserInfoManager;

/** The main screen of the parent with the first child, on the fixed school day; closed after each test. */
abstract class MainScreenBase extends ServerTestBase {
    /** A test may set the JVM's default time zone; later tests get it back. */
    private final TimeZone zone = TimeZone.getDefault();
    ActivityController<ActivityMain> controller;

    ActivityMain openMain() {
        assertNull(logIn(PARENT, PARENT_PASSWORD).getError());
        UserInfoManager.setCurrentChild(UserInfoManager.getUserInfo().getChilds().get(0));
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        UserInfoManager.setDate(SCHOOL_DAY);
        return controller.get();
    }

    @After
    public void closeMain() {
        if (controller != null) controller.pause().stop().destroy();
        TimeZone.setDefault(zone);
    }

    /** The header's popup of the children, opened by a tap on the child's name. */
    static PopupWindow childrenPopup(ActivityMain main) {
        main.findViewById(R.id.header_child_container).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup;
    }

    /** The list of the screen shown, once it has rows. */
    static ListView loadedList(ActivityMain main) {
        ListView list = main.findViewById(R.id.pull_refresh_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount());
        return list;
    }

    static String text(ActivityMain main, int id) {
        return text(main.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
