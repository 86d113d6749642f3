/*
 * Runs ActivityLogin under Robolectric against the test server from ServerTestBase, plus
 * ReplyServer instances that answer with fixed bodies. It covers splash timing and the school
 * chosen in DialogServers with its hour-long cached list. It also covers the ESIA availability
 * check with its ten-second recheck, password login failures and success, and the triple tap that
 * switches to debug mode. The helpers find views by id or walk view trees for snackbars and dialog
 * fields. idleFor advances the main looper clock so timed posts run at known moments.
 */
package ru.obvevex.mydiary;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.obvevex.mydiary.api.Server;
import ru.obvevex.mydiary.api.data.Child;
import ru.obvevex.mydiary.dialog.DialogServers;
import ru.obvevex.mydiary.manager.AuthManager;
import ru.obvevex.mydiary.manager.DataManager;
import ru.obvevex.mydiary.manager.UserInfoManager;

/** The login screen from its launch: splash, school, ESIA check, password login and debug mode. */
public class LoginJobsTest extends ServerTestBase {

    /** Material keeps its snackbar queue in a static that outlives the looper of an earlier test. */
    @Before
    public void forgetEarlierSnackbars() throws Exception {
        // The field is private, so it is opened by reflection and set to null on the class
        // (static, hence the null target), dropping the earlier test's queue.
        Field manager = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
        manager.setAccessible(true);
        manager.set(null, null);
    }

    @Test
    public void launchShowsSplashThenFormOrGoesToMainAfterOneSecond() {
        ActivityLogin first = start();
        assertTrue(shown(first, R.id.login_splash_icon));
        // The form container shows while the splash is up. After 2.1 s of looper time the main
        // content replaces the splash, and with nobody logged in nothing else is started.
        waitFor(() -> shown(first, R.id.login_main_content2));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(shown(first, R.id.login_main_content));
        assertFalse(shown(first, R.id.login_splash_icon));
        assertNull(shadowOf(first).getNextStartedActivity());

        // With a stored login, the next launch goes to ActivityMain after about a second. At 900
        // ms nothing is started and no form shows, and by 1100 ms ActivityMain is started and the
        // login screen finishes.
        logIn(PARENT, PARENT_PASSWORD);
        ActivityLogin again = start();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(shadowOf(again).getNextStartedActivity());
        assertFalse(shown(again, R.id.login_main_content));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(ActivityMain.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void serverIsChosenFromTheDirectoryListCachedForAnHour() throws Exception {
        // With no stored server, the list comes from the directory. The finally block sets the
        // directory property back to serverUrl + "my_diary".
        UserInfoManager.setServerURL(null);
        UserInfoManager.setServerName(null);
        ActivityLogin login = start();
        ListView list = openServers(login);
        // The directory lists one school. Clicking it stores its URL and name and shows the name
        // in login_url, and the ESIA check then runs for it.
        waitFor(() -> list.getAdapter().getCount() == 1);
        String name = ((Server) list.getAdapter().getItem(0)).getName();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitFor(() -> shown(login, R.id.login_btnEsia));
        assertEquals(serverUrl, UserInfoManager.getServerUrl());
        assertEquals(name, UserInfoManager.getServerName());
        assertEquals(name, ((TextView) login.findViewById(R.id.login_url)).getText().toString());

        // A directory that answers only with an error shows whether the list is fetched again.
        ReplyServer directory = new ReplyServer().reply(200, "{\"success\":false,\"error_code\":1,\"error_name\":\"Каталог недоступен\"}");
        System.setProperty("mydiary.directory", directory.url() + "my_diary");
        try {
            ListView cached = openServers(login);
            // Within the hour the list comes from the cache, so the failing directory is not asked
            // and the single school remains.
            assertEquals(1, cached.getAdapter().getCount());
            serversDialog(login).dismiss();
            // Idling lets the dismissal finish before the dialog is opened again.
            shadowOf(getMainLooper()).idle();

            SQLiteDatabase db = new Cache(App.context).getWritableDatabase();
            // Back-dating every cache row by an hour makes the servers list old. The next open
            // then asks the directory, shows its error_name in a snackbar in the dialog's window,
            // and leaves the list empty.
            db.execSQL("update table_cache set date = ?", new Object[] {System.currentTimeMillis() - 3600000L});
            db.close();
            ListView stale = openServers(login);
            View root = serversDialog(login).getDialog().getWindow().getDecorView();
            waitFor(() -> snackbarShows(root, "Каталог недоступен"));
            assertEquals(0, stale.getAdapter().getCount());
        } finally {
            System.setProperty("mydiary.directory", serverUrl + "my_diary");
            directory.stop();
        }
    }

    @Test
    public void esiaCheckShowsButtonFormOrUnavailableAndRetriesEveryTenSeconds() throws Exception {
        ActivityLogin login = start();
        // The test server allows both login kinds, so the ESIA button and the form show. The login
        // button text joins two strings with a newline.
        waitFor(() -> shown(login, R.id.login_btnEsia));
        assertTrue(shown(login, R.id.login_main_content2));
        assertFalse(shown(login, R.id.login_unavailable_text));
        assertEquals(login.getString(R.string.login_enter2_1) + "\n" + login.getString(R.string.login_enter2_2),
                ((TextView) login.findViewById(R.id.login_btnLogin)).getText().toString());

        // This reply makes the screen hide the ESIA button and the form and show
        // login_unavailable.
        ReplyServer other = new ReplyServer().reply(200, "{\"result\":\"NO\",\"esia_only\":\"OK\"}");
        try {
            login.onServerChanged(new Server("Школа 2", other.url(), new ArrayList<>()));
            waitFor(() -> shown(login, R.id.login_unavailable_text));
            assertEquals(login.getString(R.string.login_unavailable), unavailableText(login));
            assertFalse(shown(login, R.id.login_btnEsia));
            assertFalse(shown(login, R.id.login_main_content2));

            // An HTML body instead of JSON makes the screen show the failed-login text in the same
            // place.
            other.reply(200, "<html>Авторизация в сети</html>");
            login.onServerChanged(new Server("Школа 2", other.url(), new ArrayList<>()));
            waitFor(() -> login.getString(R.string.error_failed_to_login).equals(unavailableText(login)));
            // The recheck runs 10 s later and gets a reply that allows password login only. At 9.9
            // s the error still shows; at 10 s the form appears without the ESIA button.
            other.reply(200, "{\"result\":\"NO\",\"esia_only\":\"NO\"}");
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(9900));
            assertTrue(shown(login, R.id.login_unavailable_text));
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            waitFor(() -> shown(login, R.id.login_main_content2));
            assertFalse(shown(login, R.id.login_unavailable_text));
            assertFalse(shown(login, R.id.login_btnEsia));
        } finally {
            other.stop();
        }
    }

    @Test
    public void passwordLoginStoresUserAndOpensMainOrShowsItsErrors() throws Exception {
        ActivityLogin login = start();
        waitFor(() -> shown(login, R.id.login_main_content2));
        EditText name = login.findViewById(R.id.login_login);
        EditText password = login.findViewById(R.id.login_password);
        View button = login.findViewById(R.id.login_btnLogin);

        name.setText(PARENT);
        button.performClick();
        // An empty password is caught before any request and marked on the password field.
        assertEquals(login.getString(R.string.login_error_empty_fileds), String.valueOf(password.getError()));

        password.setText("parent2");
        button.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // For a wrong password, the server's message appears in an alert dialog with the
        // login-error title.
        assertEquals("Неверный логин или пароль", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(login.getString(R.string.error_login_error_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        ReplyServer other = new ReplyServer().reply(200, "{\"success\":false,\"error_code\":403,\"error_name\":\"Учётная запись заблокирована\"}");
        // try-with-resources closes the socket, which ends its accept thread.
        try (ServerSocket plain = plainTextServer()) {
            UserInfoManager.setServerURL(other.url());
            button.performClick();
            // A failure reply shows its error_name in a snackbar instead of a dialog.
            waitFor(() -> snackbarShows(login.getWindow().getDecorView(), "Учётная запись заблокирована"));
            // the user waits until the snackbar is gone before trying again
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));

            // A success reply with an empty childs list is still rejected, again through a
            // snackbar.
            other.reply(200, "{\"success\":true,\"id\":7,\"fio\":\"Орлова Нина\",\"type\":\"parent\",\"childs\":[]}");
            button.performClick();
            waitFor(() -> snackbarShows(login.getWindow().getDecorView(), "Ошибка: пустой список учеников у данного пользователя"));
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));

            // https to a port that answers in plain HTTP fails the TLS handshake, and the screen
            // reports it as an invalid certificate.
            UserInfoManager.setServerURL("https://127.0.0.1:" + plain.getLocalPort() + "/");
            button.performClick();
            waitFor(() -> snackbarShows(login.getWindow().getDecorView(), login.getString(R.string.notification_error_ssl_cert_invalid)));
        } finally {
            other.stop();
        }
        // None of the failures stored a user or left the login screen.
        assertNull(UserInfoManager.getUserInfo());
        assertFalse(login.isFinishing());

        UserInfoManager.setServerURL(serverUrl);
        password.setText(PARENT_PASSWORD);
        button.performClick();
        waitFor(login::isFinishing);
        assertEquals(ActivityMain.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(PARENT, UserInfoManager.getLogin());
        assertEquals(PARENT_PASSWORD, UserInfoManager.getPassword());
        // Success clears the password field but keeps the login and password in UserInfoManager,
        // the session cookie, and the user's two children.
        assertEquals("", password.getText().toString());
        assertTrue(AuthManager.getCookies().contains("sessionid="));
        List<Child> childs = UserInfoManager.getUserInfo().getChilds();
        assertEquals(2, childs.size());
        assertEquals("Иванов Алексей", childs.get(0).getFio());
        assertEquals("5А, МБОУ «Средняя школа № 1», г. Якутск", childs.get(0).getSchool());
        assertEquals(2, childs.get(1).getId());
        assertTrue(AuthManager.isLoggedIn());
    }

    @Test
    public void tripleTapOnTitleAsksPasswordAndSwitchesToTheDevDirectory() {
        ActivityLogin login = start();
        waitFor(() -> shown(login, R.id.login_main_content2));
        // A wrong debug password leaves debug mode off and shows no toast.
        tripleTap(login);
        enterDebugPassword(login, "debug");
        assertFalse(App.instance.debugMode);
        assertNull(ShadowToast.getLatestToast());

        tripleTap(login);
        // The right password turns debug mode on and confirms it with a toast.
        enterDebugPassword(login, "1q2w3e$R");
        assertTrue(App.instance.debugMode);
        assertEquals(login.getString(R.string.mode_changed_to_debug), ShadowToast.getTextOfLatestToast());

        ListView list = openServers(login);
        // In debug mode the directory lists two servers, and that list is not kept where
        // getResultServers reads.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertNull(DataManager.getInstance().getResultServers());
    }

    private static ActivityLogin start() {
        return Robolectric.buildActivity(ActivityLogin.class).setup().get();
    }

    /**
     * Checks only the view's own visibility, not its parents'. The id must exist in the layout.
     */
    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String unavailableText(Activity activity) {
        TextView text = activity.findViewById(R.id.login_unavailable_text);
        // Returns null while the text is hidden, so a wait cannot match text left over from an
        // earlier state.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    private static DialogServers serversDialog(ActivityLogin login) {
        // Null when no dialog with the tag "server_dialog" is attached.
        return (DialogServers) login.getSupportFragmentManager().findFragmentByTag("server_dialog");
    }

    private static ListView openServers(ActivityLogin login) {
        // Clicking the server name opens the dialog. Idling commits the fragment so its view
        // exists before it is searched.
        login.findViewById(R.id.login_url).performClick();
        shadowOf(getMainLooper()).idle();
        return serversDialog(login).getView().findViewById(R.id.listView);
    }

    private static void tripleTap(ActivityLogin login) {
        View title = login.findViewById(R.id.login_title);
        for (int i = 0; i < 3; i++) {
            // Each tap is a down and an up at the same instant at (1, 1), so the three register as
            // quick successive taps.
            long now = SystemClock.uptimeMillis();
            title.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            title.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        }
        shadowOf(getMainLooper()).idle();
    }

    private static void enterDebugPassword(ActivityLogin login, String text) {
        // The password dialog is found by its tag, and the text goes into the first EditText in
        // its window.
        DialogFragment fragment = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("debug_dialog");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** True when a snackbar with this text is in the window of the view. */
    private static boolean snackbarShows(View root, String text) {
        List<TextView> texts = new ArrayList<>();
        collect(root, TextView.class, texts);
        for (TextView view : texts) {
            // A match needs both Material's snackbar_text id and the exact text.
            if (view.getId() == com.google.android.material.R.id.snackbar_text && text.equals(view.getText().toString())) {
                return true;
            }
        }
        return false;
    }

    private static <T extends View> T find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        // Throws IndexOutOfBoundsException when no view of the type exists.
        return found.get(0);
    }

    /**
     * Depth-first with the parent before its children, so the list follows tree order.
     */
    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** A port that answers a TLS greeting with plain HTTP, as a server without a certificate does. */
    private static ServerSocket plainTextServer() throws Exception {
        // Port 0 picks a free port, and the socket is bound to loopback only with a backlog of 50.
        ServerSocket plain = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket socket = plain.accept()) {
                    socket.setSoTimeout(5000);
                    InputStream in = socket.getInputStream();
                    // Reads the client's first bytes, its TLS greeting, then answers with a plain
                    // HTTP status line that is not a TLS record.
                    in.read(new byte[16384]);
                    socket.getOutputStream().write("HTTP/1.1 400 Bad Request\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    // Holds the connection until the client closes it or the 5 s read timeout
                    // throws.
                    while (in.read() != -1) {
                        // until the client gives up
                    }
                } catch (Exception e) {
                    // Errors on one connection are ignored. Once the test closes the socket,
                    // accept throws and the loop ends.
                    if (plain.isClosed()) {
                        return;
                    }
                }
            }
        });
        // A daemon thread never keeps the JVM alive after the tests.
        thread.setDaemon(true);
        thread.start();
        return plain;
    }
}
