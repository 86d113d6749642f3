/*
 * Each test starts a fresh ReplyServer and sets a status and body per case, to reach replies the
 * shared test server never gives. RequestServers reads the directory from a system property, while
 * RequestCheckEsia reads the current server URL; RequestLogin is given the URL directly. The cases
 * cover URL completion, incomplete or failed directory replies, case-insensitive ESIA flags and
 * their defaults, HTTP errors, and a login during maintenance. After each test the reply server
 * stops and the directory property is restored, since one test redirects it.
 */
package ru.obvevex.mydiary.api;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;

import ru.obvevex.mydiary.ReplyServer;
import ru.obvevex.mydiary.ServerTestBase;
import ru.obvevex.mydiary.manager.UserInfoManager;

/** The directory, ESIA check and login replies the stub server never gives. */
public class LoginRequestsTest extends ServerTestBase {
    private ReplyServer reply;

    @Before
    public void startReplies() throws IOException {
        reply = new ReplyServer();
    }

    /**
     * The property is restored to the shared server so that later tests in the class do not read
     * the directory from a stopped server.
     */
    @After
    public void stopReplies() {
        reply.stop();
        System.setProperty("mydiary.directory", serverUrl + "my_diary");
    }

    @Test
    public void directoryUrlsAreCompletedAndIncompleteRepliesRejected() {
        System.setProperty("mydiary.directory", reply.url() + "my_diary");
        reply.reply(200, "{\"success\":true,\"data\":[{\"name\":\"Лицей\",\"url\":\"lyceum.example/diary\",\"extended_version\":true,"
                + "\"features\":[\"diary\"]},null,{\"name\":\"Гимназия\",\"url\":\"https://gymnasium.example\",\"extended_version\":false,\"features\":[]}]}");
        ArrayList<Server> servers = new RequestServers(false).execute().getServers();
        assertEquals(2, servers.size());
        assertEquals("http://lyceum.example/diary/", servers.get(0).getUrl());
        assertEquals("https://gymnasium.example/", servers.get(1).getUrl());

        // A failure reply gives no servers list but carries the error's code and name.
        reply.reply(200, "{\"success\":false,\"error_code\":5,\"error_name\":\"Каталог недоступен\"}");
        ResultServers failed = new RequestServers(false).execute();
        assertNull(failed.getServers());
        assertEquals(5, failed.getError().getErrorCode());
        assertEquals("Каталог недоступен", failed.getError().getErrorName());

        // An entry without extended_version makes execute() return null for the whole reply; the
        // next reply shows the same for a missing features key.
        reply.reply(200, "{\"success\":true,\"data\":[{\"name\":\"Лицей\",\"url\":\"lyceum.example\",\"features\":[]}]}");
        assertNull(new RequestServers(false).execute());
        reply.reply(200, "{\"success\":true,\"data\":[{\"name\":\"Лицей\",\"url\":\"lyceum.example\",\"extended_version\":true}]}");
        assertNull(new RequestServers(false).execute());
        // An HTTP 500 also gives null, though the body would parse.
        reply.reply(500, "{\"success\":true,\"data\":[]}");
        assertNull(new RequestServers(false).execute());
    }

    @Test
    public void esiaCheckFlagsIgnoreCaseAndHttpErrorsMeanNoEsia() {
        UserInfoManager.setServerURL(reply.url());
        // The flags match ignoring case: "ok", "Ok" and "NEW" all count as set, and "false" turns
        // advertising off.
        reply.reply(200, "{\"result\":\"ok\",\"esia_only\":\"Ok\",\"start_interface\":\"NEW\",\"advertising\":\"false\"}");
        ResultCheckEsia all = new RequestCheckEsia().execute();
        assertTrue(all.getEsia());
        assertTrue(all.isEsiaOnly());
        assertTrue(all.getNewInterface());
        assertFalse(all.isAdvertising());

        // With no keys, every flag is off except advertising, which is on when absent.
        reply.reply(200, "{}");
        ResultCheckEsia none = new RequestCheckEsia().execute();
        assertFalse(none.getEsia());
        assertFalse(none.isEsiaOnly());
        assertFalse(none.getNewInterface());
        assertTrue(none.isAdvertising());

        // A 404 is read as a server without ESIA, with no error.
        reply.reply(404, "<html>Not found</html>");
        ResultCheckEsia missing = new RequestCheckEsia().execute();
        assertFalse(missing.getEsia());
        assertNull(missing.getError());

        // A 502, unlike the 404, comes back as an error with the HTTP status as its code.
        reply.reply(502, "<html>Bad gateway</html>");
        assertEquals(502, new RequestCheckEsia().execute().getError().getErrorCode());
    }

    @Test
    public void loginDuringMaintenanceGivesTheMaintenanceMessage() {
        // A 502 on login yields the shared maintenance text as the message and no user info.
        reply.reply(502, "<html>Bad gateway</html>");
        ResultLogin result = new RequestLogin(reply.url(), PARENT, PARENT_PASSWORD, "", "ru.obvevex.mydiary").execute();
        assertEquals(SupportRequest.ERROR_NAME_MAINTENANCE, result.getMessage());
        assertNull(result.getUserInfo());
    }
}
