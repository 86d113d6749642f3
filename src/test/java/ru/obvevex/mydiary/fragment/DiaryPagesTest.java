/*
 * Checks how FragmentDiary batches day requests and how a day page handles links, against a local
 * HttpServer that each test starts on a free port. open logs in on the shared stub server and then
 * points UserInfoManager at this server. From then on every diary, materials and file request
 * lands in answer, which records each range or download in asked. Tests steer the replies through
 * failure and materials, which the server thread reads, and compare asked with the requests they
 * expect.
 */
package ru.obvevex.mydiary.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.obvevex.mydiary.fragment.DiaryJobsTest.*;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import ru.obvevex.mydiary.ActivityMain;
import ru.obvevex.mydiary.R;
import ru.obvevex.mydiary.ServerTestBase;
import ru.obvevex.mydiary.api.ResultDiary;
import ru.obvevex.mydiary.api.data.Lesson;
import ru.obvevex.mydiary.manager.DataManager;
import ru.obvevex.mydiary.manager.UserInfoManager;
import ru.obvevex.mydiary.tools.DateTools;

/**
 * FragmentDiary's batching of day requests and its answers to the day pages, and a page's links, against a school
 * server that notes each diary range asked and answers one lesson "Урок <date>" a day (23.12.2025: kind and error),
 * the lesson materials as a test sets them (by default none), and breaks off the download of cut.pdf.
 */
public class DiaryPagesTest extends ServerTestBase {
    /**
     * Matches the dd.MM.yyyy dates used in the diary query and replies.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    /**
     * Synchronized because the server thread appends while the test thread reads and clears it.
     */
    private final List<String> asked = Collections.synchronizedList(new ArrayList<>());
    /**
     * Volatile because the test thread sets them and the server thread reads them; null means the
     * default answer.
     */
    private volatile String failure, materials;
    /**
     * Counts materials requests whatever the answer.
     */
    private final AtomicInteger materialsAsked = new AtomicInteger();
    private HttpServer school;
    private ActivityController<ActivityMain> controller;
    private ActivityMain main;

    @Before
    public void startSchool() throws Exception {
        // Port 0 lets the system pick a free port, which schoolUrl reads back.
        school = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        school.createContext("/", this::answer);
        school.start();
    }

    @After
    public void stop() {
        if (controller != null) controller.pause().stop().destroy();
        // stop(0) closes the server at once, without waiting for open exchanges.
        school.stop(0);
    }

    /**
     * Serves every path on the server's own thread.
     */
    private void answer(HttpExchange ex) throws IOException {
        if (ex.getRequestURI().getPath().endsWith("/cut.pdf")) {
            // the transfer breaks off after 10 of 100 bytes
            asked.add("cut.pdf");
            // The header promises 100 bytes, but only 10 zero bytes are sent before the exchange
            // closes, so the client gets a short body.
            ex.sendResponseHeaders(200, 100);
            ex.getResponseBody().write(new byte[10]);
            ex.getResponseBody().flush();
            ex.close();
            return;
        }
        // The default body, used for materials when none is set and for any other path.
        String query = ex.getRequestURI().getQuery(), body = "{\"success\":true,\"kind\":\"Нет материалов\"}";
        if (ex.getRequestURI().getPath().endsWith("/diary")) {
            // Each replaceAll keeps only the captured value:
            // "from_date=14.12.2025&to_date=16.12.2025" gives 14.12.2025 and 16.12.2025.
            String from = query.replaceAll(".*from_date=([^&]*).*", "$1"), to = query.replaceAll(".*to_date=([^&]*).*", "$1");
            // Recorded as "from-to", for example "14.12.2025-16.12.2025".
            asked.add(from + "-" + to);
            StringBuilder days = new StringBuilder();
            // Both ends are included, so 14 to 16 gives three days.
            for (LocalDate d = LocalDate.parse(from, DAY); !d.isAfter(LocalDate.parse(to, DAY)); d = d.plusDays(1)) {
                String date = d.format(DAY);
                // Each day is a [date, object] pair. 23.12.2025 has a kind and an error instead of
                // lessons. Every other day has one lesson named after its date, with three
                // homework links: a missing PDF and a link without an extension on the stub
                // server, and the cut PDF here.
                days.append(days.length() > 0 ? ",[\"" : "[\"").append(date).append("\",").append(date.equals("23.12.2025")
                        ? "{\"kind\":\"Каникулы\",\"error\":\"Сбой\"}]" : "{\"lessons\":[{\"discipline\":\"Урок " + date
                        + "\",\"lesson\":[1,\"08:30\",\"09:15\",\"" + date + "\"],\"homework\":[\"" + serverUrl
                        + "files/missing.pdf\",\"" + serverUrl + "files\",\"" + schoolUrl() + "cut.pdf\"]}]}]");
            }
            // failure replaces the whole reply, but the range has already been recorded.
            body = failure != null ? failure : "{\"success\":true,\"days\":[" + days + "]}";
        } else if (ex.getRequestURI().getPath().endsWith("/additional_materials")) {
            materialsAsked.incrementAndGet();
            if (materials != null) body = materials;
        }
        // The length is counted in UTF-8 bytes, since each Cyrillic letter takes two bytes.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The main screen on the date, once its first day (today) has been loaded from the noting server. */
    private void open(String date) {
        assertNull(logIn(PARENT, PARENT_PASSWORD).getError());
        // Only the login goes to the stub server; diary requests after it come here.
        UserInfoManager.setServerURL(schoolUrl());
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        main = controller.get();
        waitFor(() -> DataManager.getInstance().getResultDiary(1, DateTools.getToday()) != null);
        // Drops the range asked for today, so tests see only the requests for the chosen date.
        asked.clear();
        UserInfoManager.setDate(date);
    }

    private String schoolUrl() {
        return "http://127.0.0.1:" + school.getAddress().getPort() + "/";
    }

    private String firstLesson(int position) {
        return ((Lesson) lessons(main, position).getExpandableListAdapter().getGroup(0)).getDiscipline();
    }

    private String dialogTitle() {
        // null while no file dialog is shown on page 1000.
        DialogFragment dialog = (DialogFragment) page(main, 1000).getChildFragmentManager().findFragmentByTag("showFile");
        return dialog == null ? null : ((TextView) dialog.getView().findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void threeDaysInOneRequestThenDayByDay() {
        open(MONDAY);
        assertEquals("Урок 14.12.2025", firstLesson(999));
        assertEquals("Урок 15.12.2025", firstLesson(1000));
        assertEquals("Урок 16.12.2025", firstLesson(1001));
        // A single request covered Monday and both its neighbours.
        assertEquals(List.of("14.12.2025-16.12.2025"), asked);
        ResultDiary cached = (ResultDiary) DataManager.getInstance().getResultDiary(1, MONDAY).getObject();
        // The cache holds each day on its own: Monday's entry has only Monday.
        assertEquals(1, cached.getDays().size());
        assertEquals(MONDAY, cached.getDays().get(0).getDate());

        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1001);
        // Page 1002 (the 17th) is the only uncached neighbour, so it gets a one-day request.
        assertEquals("Урок 17.12.2025", firstLesson(1002));
        assertEquals(List.of("14.12.2025-16.12.2025", "17.12.2025-17.12.2025"), asked);

        // pull to refresh asks again for a day already cached; a failed answer leaves an error text, no lessons
        failure = "{\"success\":false,\"error_code\":500,\"error_name\":\"Сбой сервера\"}";
        pull(page(main, 1001).getView().findViewById(R.id.swipeRefreshLayout));
        waitFor(() -> asked.size() == 3 && errorText(page(main, 1001)).equals("Не удалось получить данные"));
        // The refresh asks again for the 16th alone, although that day was cached.
        assertEquals("16.12.2025-16.12.2025", asked.get(2));
        assertEquals(0, list(page(main, 1001)).getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void failedMaterialsAndADayAnsweredWithTheViewGoneAreAskedAgain() throws Exception {
        // Both materials requests fail at first.
        materials = "{\"success\":false,\"error_code\":500,\"error_name\":\"Сбой сервера\"}";
        open(MONDAY);
        assertEquals("Урок 15.12.2025", firstLesson(1000));
        // today's and Monday's lessons asked for materials, both failed; a pull asks again
        waitFor(() -> materialsAsked.get() == 2);
        // From here on, the materials answer carries one file for lesson 1.
        materials = "{\"success\":true,\"data\":[[{\"lesson_id\":1,\"name\":\"Памятка\",\"file\":\"" + serverUrl + "files/reading.txt\"}]]}";
        pull(page(main, 1000).getView().findViewById(R.id.swipeRefreshLayout));
        // The pull must ask for the materials again; the wait holds until the lesson has them.
        waitFor(() -> ((Lesson) list(page(main, 1000)).getExpandableListAdapter().getGroup(0)).getAdditionalMaterials() != null);

        // the days of a new date are answered while the diary's view is gone; they load when it is back
        UserInfoManager.setDate("22.12.2025");
        FragmentManager manager = main.getSupportFragmentManager();
        FragmentDiary diary = (FragmentDiary) manager.findFragmentByTag("diary");
        // Detaching removes the diary's view while its request for the new date is under way.
        manager.beginTransaction().detach(diary).commitNow();
        // Reads the private asyncGetDiary task by reflection; renaming that field breaks this
        // test.
        Field field = FragmentDiary.class.getDeclaredField("asyncGetDiary");
        field.setAccessible(true);
        AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) field.get(diary);
        // Waits until the task has finished with no view to show its days in.
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        // The request for the 22nd covered 21 to 23.
        assertEquals("21.12.2025-23.12.2025", asked.get(asked.size() - 1));
        manager.beginTransaction().attach(diary).commitNow();
        // Attaching again shows the days that arrived while the view was gone.
        assertEquals("Урок 22.12.2025", firstLesson(1000));
    }

    @Test
    public void cachedDayCountsTowardTheBatchAndKindWinsOverError() {
        assertNull(logIn(PARENT, PARENT_PASSWORD).getError());
        // A cached day for 21.12 is added before opening, with the fields the page needs to show
        // it.
        DataManager.getInstance().addResultDiary(new Gson().fromJson("{\"days\":[{\"date\":\"21.12.2025\",\"lessons\":[{"
                + "\"discipline\":\"Из кэша\",\"lessonInfo\":{\"id\":1},\"attendance\":{},\"marks\":[]}]}]}",
                ResultDiary.class), 1, "21.12.2025");
        open("22.12.2025");
        assertEquals("Из кэша", firstLesson(999));
        assertEquals("Урок 22.12.2025", firstLesson(1000));
        // Only the 22nd and 23rd are asked: the cached 21st counts toward the three-day batch.
        assertEquals(List.of("22.12.2025-23.12.2025"), asked);
        waitFor(() -> !errorText(page(main, 1001)).isEmpty());
        TextView error = page(main, 1001).getView().findViewById(R.id.error_field);
        // The 23rd has both a kind and an error; the kind is the one shown, in kind_color.
        assertEquals("Каникулы", error.getText().toString());
        assertEquals(ContextCompat.getColor(main, R.color.kind_color), error.getCurrentTextColor());
    }

    @Test
    public void linkWithoutExtensionOpensBrowserAndMissingOrCutFileShowsError() {
        open(MONDAY);
        View row = expand(lessons(main, 1000), 0);
        // A link without an extension opens a chooser at once with the link itself, with no
        // download and no wait.
        textView(row, serverUrl + "files").performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(serverUrl + "files", view.getDataString());

        textView(row, serverUrl + "files/missing.pdf").performClick();
        // The missing file gives a not-found dialog and starts no activity.
        waitFor(() -> "Ссылка не найдена".equals(dialogTitle()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // a download that broke off leaves no file that a second tap would open as whole
        for (int tap = 1; tap <= 2; tap++) {
            // Each pass closes the dialog left by the tap before it: first the missing file's,
            // then the cut file's.
            DialogFragment dialog = (DialogFragment) page(main, 1000).getChildFragmentManager().findFragmentByTag("showFile");
            dialog.getView().findViewById(R.id.btn_cancel).performClick();
            textView(row, schoolUrl() + "cut.pdf").performClick();
            // An effectively final copy of tap for the lambda.
            int requests = tap;
            // The server must see one request per tap, so the second tap downloads again rather
            // than opening the cut copy. The dialog must also have left its loading title.
            waitFor(() -> Collections.frequency(asked, "cut.pdf") == requests && !"Загрузка...".equals(dialogTitle()));
            // No viewer is started for the broken download.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
    }
}
