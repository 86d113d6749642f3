/*
 * Drives sign-in through ESIA. ActivityLogin's ESIA button starts ActivityLoginESIA for a result,
 * and its WebView opens the server's send-authn-request page. The test fetches that page itself
 * and copies its Set-Cookie headers into CookieManager. It then passes the redirect to the
 * WebViewClient, which finishes with RESULT_OK so ActivityLogin can log in and open ActivityMain.
 * The other tests call the WebViewClient's error callbacks directly to check retry, cancel and the
 * certificate dialog. The helpers open the activity with a host extra and build the WebView
 * arguments.
 */
package ru.obvevex.mydiary;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import ru.obvevex.mydiary.manager.AuthManager;
import ru.obvevex.mydiary.manager.UserInfoManager;

/** Sign-in through the state services page. Robolectric's WebView loads nothing, so the test plays the page. */
public class EsiaLoginTest extends ServerTestBase {

    @Test
    public void signInPageCookiesLogInWithoutPassword() throws Exception {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        // The ESIA button appears only after the server check ends, so the click waits for it.
        waitFor(() -> login.findViewById(R.id.login_btnEsia).getVisibility() == android.view.View.VISIBLE);
        login.findViewById(R.id.login_btnEsia).performClick();
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(ActivityLoginESIA.class.getName(), started.intent.getComponent().getClassName());
        // The click records the login type as ESIA before the page opens.
        assertTrue(UserInfoManager.getIsLoginTypeEsia());

        ActivityLoginESIA esia = Robolectric.buildActivity(ActivityLoginESIA.class, started.intent).setup().get();
        WebView web = esia.findViewById(R.id.webView);
        String page = shadowOf(web).getLastLoadedUrl();
        // The first argument prints the loaded URL if the prefix check fails.
        assertTrue(page, page.startsWith(serverUrl + "auth/esia/send-authn-request?source=mobile&"));

        // The sign-in page: its reply sets the session cookie in the WebView and redirects to rest/login.
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        // Redirects are not followed, so the 302, its Location and its cookies can be read here.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        String next = connection.getHeaderField("Location");
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                // Cookies are stored under the redirect target so the client finds them when it
                // intercepts rest/login.
                header.getValue().forEach(cookie -> CookieManager.getInstance().setCookie(next, cookie));
            }
        }
        connection.disconnect();
        // True means the client takes over rest/login instead of loading it. With the session
        // cookie present, it ends the activity with RESULT_OK.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next));
        assertTrue(esia.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(esia).getResultCode());

        // Delivers the ESIA result to ActivityLogin. Its login then runs off the main thread,
        // hence the wait for finishing.
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(esia).getResultIntent());
        waitFor(login::isFinishing);
        assertEquals(ActivityMain.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The stored user info comes from this ESIA session; its first child has id 4.
        assertEquals(4, UserInfoManager.getUserInfo().getChilds().get(0).getId());
        assertTrue(AuthManager.isLoggedIn());
    }

    @Test
    public void pageErrorsRetryRefusedConnectionFiveTimesOrCancel() {
        ActivityLoginESIA esia = open();
        WebView web = esia.findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Without a session cookie, rest/login is not taken over and a toast asks the user to
        // enable cookies.
        assertFalse(client.shouldOverrideUrlLoading(web, serverUrl + "rest/login"));
        assertEquals("Включите поддержку cookies", ShadowToast.getTextOfLatestToast());
        // A refused connection for a subresource, not the main frame, causes no reload and no
        // finish.
        client.onReceivedError(web, request(serverUrl + "esia.css", false), error("net::ERR_CONNECTION_REFUSED"));
        // Each refused main-frame load reloads the failed page. The first four leave the activity
        // open, and the fifth cancels it with a failure toast.
        for (int i = 1; i <= 4; i++) {
            String page = serverUrl + "auth/esia/page" + i;
            client.onReceivedError(web, request(page, true), error("net::ERR_CONNECTION_REFUSED"));
            assertEquals(page, shadowOf(web).getLastLoadedUrl());
            assertFalse(esia.isFinishing());
        }
        client.onReceivedError(web, request(serverUrl + "auth/esia/page5", true), error("net::ERR_CONNECTION_REFUSED"));
        assertCancelled(esia);
        assertEquals(esia.getString(R.string.error_failed_to_login), ShadowToast.getTextOfLatestToast());

        ActivityLoginESIA other = open();
        WebView otherWeb = other.findViewById(R.id.webView);
        // A name-resolution error cancels at once, with no retry.
        shadowOf(otherWeb).getWebViewClient().onReceivedError(otherWeb, request(serverUrl, true), error("net::ERR_NAME_NOT_RESOLVED"));
        assertCancelled(other);
    }

    @Test
    public void certificateErrorStopsTheLoadAndOffersToLeave() {
        ActivityLoginESIA esia = open();
        WebView web = esia.findViewById(R.id.webView);
        // An array, so the anonymous handler can set a flag the test reads.
        boolean[] cancelled = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        // The certificate is null; only the error kind and URL are supplied.
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, serverUrl));
        // The client cancels the load rather than proceeding.
        assertTrue(cancelled[0]);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(esia.getString(R.string.notification_error_ssl_cert_invalid),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button leaves the page. Idling the main looper lets the finish and result
        // take effect.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertCancelled(esia);
    }

    private ActivityLoginESIA open() {
        // open supplies only the host extra, from which the activity builds its page.
        Intent intent = new Intent(App.context, ActivityLoginESIA.class).putExtra("host", serverUrl);
        return Robolectric.buildActivity(ActivityLoginESIA.class, intent).setup().get();
    }

    private static void assertCancelled(Activity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    /**
     * Only the URL and the main-frame flag vary between calls; the other answers are fixed.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Every error reports ERROR_CONNECT, so only the description tells a refused connection from
     * an unresolved name.
     */
    private static WebResourceError error(String description) {
        return new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return description; }
        };
    }
}
