package ru.obvevex.mydiary;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateUtils;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import ru.obvevex.mydiary.api.ResultDiary;
import ru.obvevex.mydiary.api.ResultMeeting;
import ru.obvevex.mydiary.api.data.Meeting;
import ru.obvevex.mydiary.manager.DataManager;
import ru.obvevex.mydiary.manager.UserInfoManager;

/** Job 21: the cache at start and when the school server fails, on the meetings screen. */
public class OfflineCacheTest extends ServerTestBase {
    private final AtomicInteger meetingsAsked = new AtomicInteger();
    private volatile int status = 500;
    private HttpServer failing;
    private ActivityController<ActivityMain> controller;

    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
        if (failing != null) failing.stop(0);
    }

    /** Makes the cached rows of a type look written the given time ago. */
    static void age(String type, long millis) {
        SQLiteDatabase db = new Cache(App.context).getWritableDatabase();
        db.execSQL("update table_cache set date = date - ? where type = ?", new Object[] {millis, type});
        db.close();
    }

    /** A school server that fails every request: an HTML page with the status set. */
    private String startFailingServer() throws Exception {
        failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", ex -> {
            if (ex.getRequestURI().getPath().endsWith("school_meetings")) meetingsAsked.incrementAndGet();
            byte[] page = "<html>Ошибка</html>".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, page.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(page);
            }
        });
        failing.start();
        return "http://127.0.0.1:" + failing.getAddress().getPort() + "/";
    }

    @Test
    public void oldDroppedStaleReloadedCacheShownThenFailureTexts() throws Exception {
        assertNull(logIn(PARENT, PARENT_PASSWORD).getError());
        DataManager.getInstance().addResultDiary(new ResultDiary(), 1, SCHOOL_DAY);
        ResultMeeting meetings = new ResultMeeting();
        meetings.setMeetings(new ArrayList<>(List.of(new Meeting("2025-12-18 в 18:30", "Кабинет 201", "Собрание из кэша"))));
        DataManager.getInstance().addResultMeeting(meetings);
        age("diary", DateUtils.DAY_IN_MILLIS + 1000);
        age("meeting", 2 * DateUtils.HOUR_IN_MILLIS);
        UserInfoManager.setServerURL(startFailingServer());

        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = controller.get();
        assertNull(DataManager.getInstance().getResultDiary(1, SCHOOL_DAY));
        assertNotNull(DataManager.getInstance().getResultMeeting());

        ((TabHost) main.findViewById(R.id.tabhost_search_options)).setCurrentTab(2);
        ListView list = main.findViewById(R.id.pull_refresh_list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, meetingsAsked.get());
        assertEquals("Собрание из кэша", ((Meeting) list.getAdapter().getItem(0)).getTitle());

        // a pull asks again (showing the cache stored it anew): the maintenance and the connection texts
        TextView error = main.findViewById(R.id.error_field);
        status = 502;
        pull(main.findViewById(R.id.swipeRefreshLayout));
        waitFor(() -> error.getText().toString().startsWith("Уважаемые пользователи! В настоящий момент на сервере производятся"));
        assertEquals(0, list.getAdapter().getCount());

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        UserInfoManager.setServerURL("http://127.0.0.1:" + closedPort + "/");
        pull(main.findViewById(R.id.swipeRefreshLayout));
        waitFor(() -> error.getText().toString().equals("Проблемы с подключением, пожалуйста, повторите позже."));
    }
}
