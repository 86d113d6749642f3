package ru.obvevex.mydiary;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TabHost;

import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.greenrobot.eventbus.EventBus;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ru.obvevex.mydiary.api.RequestLogin;
import ru.obvevex.mydiary.api.ResultLogin;
import ru.obvevex.mydiary.manager.AuthManager;
import ru.obvevex.mydiary.manager.DataManager;
import ru.obvevex.mydiary.manager.UserInfoManager;
import stubserver.SchoolServer;

/**
 * Runs the app's code under Robolectric against the stub server of stubs/, started once per test class on a free
 * port, with the directory setting pointing at it. A fixed school day in term time keeps the data stable.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public abstract class ServerTestBase {
    /** A Wednesday in the second quarter. */
    protected static final String SCHOOL_DAY = "17.12.2025";
    protected static final String PARENT = "ivanova", PARENT_PASSWORD = "parent1";
    protected static final String PUPIL = "petrov", PUPIL_PASSWORD = "pupil1";

    protected static SchoolServer server;
    protected static String serverUrl;

    @BeforeClass
    public static void startServer() throws Exception {
        server = SchoolServer.start(0);
        serverUrl = "http://127.0.0.1:" + server.port() + "/";
        System.setProperty("mydiary.directory", serverUrl + "my_diary");
        System.setProperty("mydiary.directory.dev", serverUrl + "dev/my_diary");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void chooseServer() {
        UserInfoManager.setServerURL(serverUrl);
        UserInfoManager.setServerName("school");
    }

    /**
     * Each test starts like a new process: the statics an earlier test left (bus subscribers, the cache bound to its
     * data folder, the date, the child) are dropped.
     */
    @Before
    public void freshStatics() throws Exception {
        for (Object[] f : new Object[][] {{EventBus.class, "defaultInstance"}, {DataManager.class, "instance"},
                {UserInfoManager.class, "sDate"}, {UserInfoManager.class, "sCurrentChild"}}) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // FileProvider keeps the roots (data folders) of the first test that used it
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Logs in as the login screen does on success: the user, the credentials and the cookies are stored. */
    protected static ResultLogin logIn(String login, String password) {
        ResultLogin result = AuthManager.login(new RequestLogin(serverUrl, login, password, "", "ru.obvevex.mydiary"));
        UserInfoManager.setLogin(login);
        UserInfoManager.setPassword(password);
        return result;
    }

    /** A pull of a list to refresh it (the swipe gesture calls this listener). */
    protected static void pull(SwipeRefreshLayout layout) {
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A tap on the indicator of a tab, of the navigation or, with its id, of the weekdays. */
    protected static void tapTab(Activity activity, int tab) {
        tapTab(activity, R.id.tabhost_search_options, tab);
    }

    protected static void tapTab(Activity activity, int tabHost, int tab) {
        ((TabHost) activity.findViewById(tabHost)).getTabWidget().getChildTabViewAt(tab).performClick();
    }

    /** Runs the main looper until the condition holds, while background tasks talk to the server. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
