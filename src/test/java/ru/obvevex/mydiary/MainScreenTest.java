/*
 * Opens ActivityMain after a password login and checks the header's child and class, the four tabs
 * and the fragment each one shows, and how the page strip backgrounds tile. It also checks the
 * notification question: "Allow" requests the permission and "Never ask" keeps the dialog from
 * returning. The controller field holds the current activity so that start and the After method
 * can tear it down.
 */
package ru.obvevex.mydiary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.obvevex.mydiary.fragment.FragmentDiary;
import ru.obvevex.mydiary.fragment.FragmentFinal;
import ru.obvevex.mydiary.fragment.FragmentMeeting;
import ru.obvevex.mydiary.fragment.FragmentProgress;
import ru.obvevex.mydiary.manager.UserInfoManager;

/** The main screen after login (SDK 35 asks for the notification permission). */
public class MainScreenTest extends ServerTestBase {
    private ActivityController<ActivityMain> controller;

    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private ActivityMain start() {
        // Tearing down the previous activity first means only one ActivityMain is alive at a time.
        // The After method does the same at the end of the test.
        if (controller != null) controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        return controller.get();
    }

    private static String text(ActivityMain main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void headerTabsStripsAndNotificationQuestion() {
        assertNull(logIn(PARENT, PARENT_PASSWORD).getError());
        ActivityMain main = start();
        assertEquals("Иванов Алексей", text(main, R.id.header_child));
        // The school field shows only the class part, "5А".
        assertEquals("5А", text(main, R.id.header_school));

        TabHost tabs = main.findViewById(R.id.tabhost_search_options);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.mainContainer) instanceof FragmentDiary);
        // Diary opens first. Tapping tabs 1, 2, 3 and then 0 gives Progress, Meeting, Final and
        // Diary again, so tab (i + 1) % 4 maps to screens[i].
        Class<?>[] screens = {FragmentProgress.class, FragmentMeeting.class, FragmentFinal.class, FragmentDiary.class};
        for (int i = 0; i < screens.length; i++) {
            tapTab(main, (i + 1) % 4);
            assertTrue(tabs.getTabWidget().getChildTabViewAt((i + 1) % 4).isSelected());
            assertSame(screens[i], main.getSupportFragmentManager().findFragmentById(R.id.mainContainer).getClass());
        }

        // The center strip repeats vertically and clamps horizontally; the top and bottom strips
        // also clamp horizontally.
        BitmapDrawable center = (BitmapDrawable) main.findViewById(R.id.page_strip_center).getBackground();
        assertEquals(Shader.TileMode.REPEAT, center.getTileModeY());
        assertEquals(Shader.TileMode.CLAMP, center.getTileModeX());
        assertEquals(Shader.TileMode.CLAMP, ((BitmapDrawable) main.findViewById(R.id.page_strip_top).getBackground()).getTileModeX());
        assertEquals(Shader.TileMode.CLAMP, ((BitmapDrawable) main.findViewById(R.id.page_strip_bottom).getBackground()).getTileModeX());

        // "Allow" asks the system; "Never ask" keeps the question away on later starts
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(question.isShowing());
        assertEquals("Разрешить приложению показывать уведомления?",
                ((TextView) question.findViewById(android.R.id.message)).getText().toString());
        // The positive button leads to a system request for POST_NOTIFICATIONS, checked after
        // idling.
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);

        main = start();
        question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(question.isShowing());
        // The negative button stores the never-ask choice. On the next start no new dialog opens,
        // so the latest dialog is still the one already answered.
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UserInfoManager.neverAskNotificationPermission());
        start();
        assertSame(question, ShadowDialog.getLatestDialog());
    }
}
