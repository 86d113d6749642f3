/*
 * Checks that a data request answered with 401 logs in again with the stored password and then
 * succeeds, or, when that login cannot succeed, logs the user out and opens the login screen. Each
 * case logs in for real and then plants a bogus session cookie to force the 401. The first test
 * goes through ActivityMain and waits for the diary list. The second drives AsyncRequest directly
 * through the meetings helper.
 */
package ru.obvevex.mydiary.manager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.TimeUnit;

import ru.obvevex.mydiary.ActivityLogin;
import ru.obvevex.mydiary.ActivityMain;
import ru.obvevex.mydiary.R;
import ru.obvevex.mydiary.ServerTestBase;
import ru.obvevex.mydiary.api.RequestMeeting;
import ru.obvevex.mydiary.api.Result;
import ru.obvevex.mydiary.api.ResultMeeting;

/** A data request answered with 401 logs in again, or logs the user out. */
public class SessionRenewalTest extends ServerTestBase {

    @Test
    public void expiredSessionIsRenewedWithTheStoredPasswordAndTheDiaryShown() {
        logIn(PARENT, PARENT_PASSWORD);
        // The bogus cookie makes the first diary request come back with 401.
        AuthManager.setCookies("sessionid=expired");
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        UserInfoManager.setDate(SCHOOL_DAY);
        waitFor(() -> {
            ExpandableListView list = main.findViewById(R.id.pull_refresh_expandable_list);
            return list != null && list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0;
        });
        // A 32 hex digit session id shows that renewal replaced the bogus cookie with a fresh one
        // from the server.
        assertTrue(AuthManager.getCookies().matches(".*sessionid=[0-9a-f]{32}.*"));
        assertTrue(AuthManager.isLoggedIn());
        // No started activity means the user was never sent to the login screen.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void unauthorizedReplyIsRetriedAfterANewLoginOrLogsOut() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        logIn(PARENT, PARENT_PASSWORD);
        AuthManager.setCookies("sessionid=expired");
        Result renewed = meetings(activity);
        assertNull(renewed.getError());
        assertNotNull(((ResultMeeting) renewed).getMeetings());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With null there is no password to retry with, and "parent2" is one the retried login
        // rejects; both must end in a full logout.
        for (String password : new String[] {null, "parent2"}) {
            logIn(PARENT, PARENT_PASSWORD);
            UserInfoManager.setPassword(password);
            AuthManager.setCookies("sessionid=expired");
            assertEquals(401, meetings(activity).getError().getErrorCode());
            assertNull(UserInfoManager.getUserInfo());
            assertNull(UserInfoManager.getPassword());
            assertEquals("", AuthManager.getCookies());
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(ActivityLogin.class.getName(), intent.getComponent().getClassName());
            // The login intent must carry FLAG_ACTIVITY_CLEAR_TOP.
            assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        }
    }

    private static Result meetings(Activity activity) throws Exception {
        AsyncRequest task = new AsyncRequest(activity) {
        };
        task.request = new RequestMeeting(1);
        // Runs the request on the thread pool and blocks up to 15 seconds for its Result, so
        // renewal or logout is done before the asserts.
        return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get(15, TimeUnit.SECONDS);
    }
}
