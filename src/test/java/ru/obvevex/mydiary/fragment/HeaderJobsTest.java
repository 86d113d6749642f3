/*
 * Checks the main screen's header against the test server: switching to the other child from the
 * header popup, logging out after a confirm dialog, and the "more" menu that opens the nutrition
 * and SKUD pages. Each test starts from openMain with the parent logged in and the first child
 * chosen, then uses waitFor wherever data arrives asynchronously. moreButtonShown blocks until
 * both page URLs are known, page fetches a page's body so its content can be checked, and pick
 * drives the popup menu's listener directly.
 */
package ru.obvevex.mydiary.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import ru.obvevex.mydiary.ActivityLogin;
import ru.obvevex.mydiary.ActivityMain;
import ru.obvevex.mydiary.ActivityNutrition;
import ru.obvevex.mydiary.App;
import ru.obvevex.mydiary.Cache;
import ru.obvevex.mydiary.R;
import ru.obvevex.mydiary.api.RequestMeeting;
import ru.obvevex.mydiary.api.data.Meeting;
import ru.obvevex.mydiary.manager.AuthManager;
import ru.obvevex.mydiary.manager.UserInfoManager;

/** The header: child switch, logout, the nutrition and SKUD pages. */
public class HeaderJobsTest extends MainScreenBase {

    /** Waits until the header has both pages' URLs, shown as the "more" menu. */
    private static View moreButtonShown(ActivityMain main) {
        View more = main.findViewById(R.id.btn_more);
        // Blocks until the loads finish; the two asserts then check that the single-page buttons
        // stay hidden while the menu offers both pages.
        waitFor(() -> more.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.btn_nutrition).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btn_skud).getVisibility());
        return more;
    }

    private static String page(String url) throws Exception {
        // Reads the whole body over a plain URL connection, outside the app's client, so the check
        // sees what the server renders for the current child.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void pickingTheOtherChildReloadsTheScreenAndNutrition() throws Exception {
        ActivityMain main = openMain();
        // Waiting here first makes sure the first child's URLs were loaded, so the GONE check
        // after the switch shows that the switch cleared them.
        View more = moreButtonShown(main);
        // Tab 2 is the meetings list, whose first row tells which child's class the data belongs
        // to.
        tapTab(main, 2);
        ListView meetings = loadedList(main);
        assertEquals("Родительское собрание 5А", ((Meeting) meetings.getAdapter().getItem(0)).getTitle());

        ListView children = childrenPopup(main).getContentView().findViewById(R.id.popup_childs_list_childs);
        assertEquals(2, children.getAdapter().getCount());
        // Position 1 is the second child; the null view is enough, as only the position and id
        // reach the list's click listener.
        children.performItemClick(null, 1, 1);
        assertEquals(2, UserInfoManager.getCurrentChild().getId());
        assertEquals("Иванова Анна", text(main, R.id.header_child));
        assertEquals("7Б", text(main, R.id.header_school));
        // Right after the switch the old URLs are dropped and the menu is hidden until the new
        // child's URLs arrive.
        assertNull(UserInfoManager.getNutritionUrl(false));
        assertEquals(View.GONE, more.getVisibility());

        // The same ListView is kept, so this waits until its adapter shows the second child's
        // class meeting first.
        waitFor(() -> meetings.getAdapter().getCount() > 0
                && "Собрание 7Б: итоги четверти".equals(((Meeting) meetings.getAdapter().getItem(0)).getTitle()));
        moreButtonShown(main);
        // Both URLs, nutrition (false) and SKUD (true), must now render the second child's name
        // and class.
        assertTrue(page(UserInfoManager.getNutritionUrl(false)).contains("Иванова Анна, 7Б"));
        assertTrue(page(UserInfoManager.getNutritionUrl(true)).contains("Иванова Анна, 7Б"));
    }

    @Test
    public void logoutAfterConfirmEndsTheSessionAndOpensLogin() throws Exception {
        ActivityMain main = openMain();
        tapTab(main, 2);
        loadedList(main);
        // Kept to prove at the end that the server no longer accepts this session once logout
        // completes.
        String session = AuthManager.getCookies();

        // the popup's logout asks first; cancelling keeps the user in
        childrenPopup(main).getContentView().findViewById(R.id.popup_childs_logout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the dismiss and any posted callbacks before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNotNull(UserInfoManager.getUserInfo());

        // This time the confirm dialog is reached through btn_header_child and accepted.
        main.findViewById(R.id.btn_header_child).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming finishes the main screen, starts the login screen, and clears the user info,
        // the stored password and the cache.
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
        assertNull(UserInfoManager.getUserInfo());
        assertNull(UserInfoManager.getPassword());
        assertEquals(0, new Cache(App.context).getCount());
        // The cookies are cleared asynchronously, so this waits rather than asserting at once.
        waitFor(() -> "".equals(AuthManager.getCookies()));

        // the server has ended that session
        AuthManager.setCookies(session);
        // With the old cookie put back, the request gets 401, so logout ended the session on the
        // server as well.
        assertEquals(401, new RequestMeeting(1).execute().getError().getErrorCode());
    }

    @Test
    public void moreMenuOpensEachPageInAppOrInTheBrowser() {
        ActivityMain main = openMain();
        View more = moreButtonShown(main);
        String food = UserInfoManager.getNutritionUrl(false), skud = UserInfoManager.getNutritionUrl(true);
        // The two items must lead to different pages, or the URL checks below could not tell them
        // apart.
        assertNotEquals(food, skud);

        // a recent web view shows the page in the app
        RoboWebSettings.setDefaultUserAgentOverride("Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.6099.230 Mobile Safari/537.36");
        // The finally block restores the default user agent, so the later pick and later tests see
        // Robolectric's own.
        try {
            pick(more, R.id.skud);
        } finally {
            RoboWebSettings.setDefaultUserAgentOverride(null);
        }
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityNutrition.class.getName(), next.getComponent().getClassName());
        // The in-app page gets its URL through the extra_url string extra.
        assertEquals(skud, next.getStringExtra("extra_url"));

        // an old one (Robolectric's own user agent has no Chrome) hands it to the browser
        pick(more, R.id.nutrition);
        next = shadowOf(main).getNextStartedActivity();
        // The browser route wraps a view intent in a chooser; that intent's data is the nutrition
        // URL.
        assertEquals(Intent.ACTION_CHOOSER, next.getAction());
        assertEquals(food, ((Intent) next.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
    }

    private static void pick(View more, int item) {
        // The click builds the popup menu; Robolectric keeps the latest one, and its listener is
        // called with the item as a tap would call it.
        more.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }
}
