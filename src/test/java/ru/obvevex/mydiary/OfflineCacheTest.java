/*
 * Checks how cached data behaves at start-up and when the school server fails, as seen on the
 * meetings screen. The test logs in against the shared test server and stores a diary and a
 * meetings result through DataManager. It then ages those cache rows with age() and points the
 * server URL at a ReplyServer that answers every request with an HTML error. After ActivityMain
 * starts, it checks which cached entries survive, that the meetings tab shows the cached meeting,
 * and which error texts two later pulls show. close() tears down the activity and the reply server
 * after each test.
 */
package ru.obvevex.mydiary;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateUtils;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import ru.obvevex.mydiary.api.ResultDiary;
import ru.obvevex.mydiary.api.ResultMeeting;
import ru.obvevex.mydiary.api.data.Meeting;
import ru.obvevex.mydiary.manager.DataManager;
import ru.obvevex.mydiary.manager.UserInfoManager;

/** The cache at start and when the school server fails, on the meetings screen. */
public class OfflineCacheTest extends ServerTestBase {
    /**
     * Left null until the test creates it, which is why close() checks before stopping it.
     */
    private ReplyServer failing;
    private ActivityController<ActivityMain> controller;

    /**
     * The activity is paused, stopped and destroyed before the server stops; each step runs only
     * if the test got far enough to create it.
     */
    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
        if (failing != null) failing.stop();
    }

    /** Makes the cached rows of a type look written the given time ago. */
    static void age(String type, long millis) {
        SQLiteDatabase db = new Cache(App.context).getWritableDatabase();
        db.execSQL("update table_cache set date = date - ? where type = ?", new Object[] {millis, type});
        db.close();
    }

    @Test
    public void oldDroppedStaleReloadedCacheShownThenFailureTexts() throws Exception {
        assertNull(logIn(PARENT, PARENT_PASSWORD).getError());
        DataManager.getInstance().addResultDiary(new ResultDiary(), 1, SCHOOL_DAY);
        ResultMeeting meetings = new ResultMeeting();
        meetings.setMeetings(new ArrayList<>(List.of(new Meeting("2025-12-18 в 18:30", "Кабинет 201", "Собрание из кэша"))));
        DataManager.getInstance().addResultMeeting(meetings);
        // The diary rows end up just over a day old and the meeting rows two hours old, so the two
        // entries fall on different sides of whatever age check the start-up runs.
        age("diary", DateUtils.DAY_IN_MILLIS + 1000);
        age("meeting", 2 * DateUtils.HOUR_IN_MILLIS);
        // a school server that fails every request with an HTML page
        failing = new ReplyServer().reply(500, "<html>Ошибка</html>");
        // The URL changes only after logIn, so the login itself still went to the shared test
        // server.
        UserInfoManager.setServerURL(failing.url());

        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = controller.get();
        // After start-up the diary entry that is over a day old is gone, while the two-hour-old
        // meetings entry is still there.
        assertNull(DataManager.getInstance().getResultDiary(1, SCHOOL_DAY));
        assertNotNull(DataManager.getInstance().getResultMeeting());

        tapTab(main, 2);
        ListView list = main.findViewById(R.id.pull_refresh_list);
        // waitFor keeps running the main looper, for at most 15 seconds, while the background
        // request fails and the list fills from the cache.
        waitFor(() -> list.getAdapter().getCount() == 1);
        // Exactly one meetings request reached the failing server; its failure still leaves the
        // cached meeting on screen.
        assertEquals(1, failing.requests.stream().filter(r -> r.startsWith("/rest/school_meetings")).count());
        assertEquals("Собрание из кэша", ((Meeting) list.getAdapter().getItem(0)).getTitle());

        // a pull asks again (showing the cache stored it anew): the maintenance and the connection texts
        TextView error = main.findViewById(R.id.error_field);
        // From here, requests get a 502 with an HTML body; the test expects the maintenance text
        // for this reply.
        failing.reply(502, "<html>Ошибка</html>");
        pull(main.findViewById(R.id.swipeRefreshLayout));
        waitFor(() -> error.getText().toString().startsWith("Уважаемые пользователи! В настоящий момент на сервере производятся"));
        // On this failure the list is emptied rather than kept from the cache.
        assertEquals(0, list.getAdapter().getCount());

        int closedPort;
        // Binding to port 0 picks a free port; closing the socket leaves nothing listening there,
        // so the next request has its connection refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        UserInfoManager.setServerURL("http://127.0.0.1:" + closedPort + "/");
        pull(main.findViewById(R.id.swipeRefreshLayout));
        waitFor(() -> error.getText().toString().equals("Проблемы с подключением, пожалуйста, повторите позже."));
    }
}
