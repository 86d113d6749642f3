/*
 * Runs the ESIA sign-in inside a WebView and hands the resulting session cookies back to the
 * caller through the activity result. onCreate reads the base host from the launching intent, and
 * initWebView builds the start URL and loads it. The WebViewClient then watches each navigation.
 * Once a URL containing /rest/login is reached with cookies present, it stores them in
 * AuthManager, sets RESULT_OK and finishes. Main-frame load errors go to onFailedToLoadLoginPage,
 * which retries refused connections a few times and otherwise ends with RESULT_CANCELED, while
 * ProgressChromeClient drives the progress bar.
 */
package ru.obvevex.mydiary;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import ru.obvevex.mydiary.manager.AuthManager;
import ru.obvevex.mydiary.manager.FcmManager;
import ru.obvevex.mydiary.tools.Logger;

public class ActivityLoginESIA extends BaseActivity {

    private static final String TAG = "ActivityLoginESIA";
    /**
     * Exact description text the WebView reports for a refused connection; only errors matching it
     * are retried.
     */
    private static final String ERROR_CONNECTION_REFUSED = "net::ERR_CONNECTION_REFUSED";
    public static final String URL_ESIA_LOGIN = "auth/esia/send-authn-request";
    /**
     * Counts refused-connection failures for this activity instance and is never reset, so five
     * refusals in total end the login.
     */
    private int countFailedToLoadUrl;

    private ProgressBar mProgressBarWebview;
    private WebView webView;
    private String host;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = this.getWindow();
            if (window != null) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }

        setContentView(R.layout.activity_login_esia);

        // Base address supplied by whoever starts this activity; it prefixes the start URL built
        // in initWebView.
        host = getIntent().getStringExtra("host");
        mProgressBarWebview = findViewById(R.id.progressBarWebview);

        // Runs after host and the progress bar are assigned, because the start URL and
        // ProgressChromeClient both use them.
        initWebView(savedInstanceState);
    }

    private void initWebView(Bundle savedInstanceState) {

        webView = findViewById(R.id.webView);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(mWebViewClient);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new ProgressChromeClient());
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21+, HTTPS pages are not allowed to load HTTP subresources.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        // On recreation the saved WebView state is restored instead of starting a new login, so
        // the cookie store is not wiped mid-flow.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            // A fresh start clears every cookie, so the cookies read at /rest/login come only from
            // this login. The legacy call is made first, and on API 21+ the newer call is also
            // made, with no callback.
            CookieManager
                    .getInstance()
                    .removeAllCookie();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager
                        .getInstance()
                        .removeAllCookies(null);
            }

            String registrationId = FcmManager.getInstance(this).getRegistrationId();
            String appPackageName = getPackageName();
            // The FCM token is sent only when one exists. An empty id gives
            // "source=mobile&appPackageName=<package name>".
            String loginParams = TextUtils.isEmpty(registrationId)
                    ? String.format("source=mobile&appPackageName=%s", appPackageName)
                    : String.format("source=mobile&deviceTokenAndroid=%s&appPackageName=%s",
                    registrationId, appPackageName);
            String url = host+ URL_ESIA_LOGIN+ "?"+ loginParams;

            Logger.d(TAG, "request url = " + url);
            webView.loadUrl(url);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the WebView history so that onCreate can hand it to restoreState after recreation.
        webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    private WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	Logger.d(TAG, "shouldOverrideUrlLoading for url: " + url);
        	// Any URL containing /rest/login is treated as the end of the ESIA flow. The cookies
        	// the WebView holds for that URL are passed to AuthManager as one string.
        	if(url.contains("/rest/login")) {
        		String cookies = CookieManager.getInstance().getCookie(url);
        		if (!TextUtils.isEmpty(cookies)) {
        			Logger.d(TAG, "Received cookies from esia login");
                    AuthManager.setCookies(cookies);
                    Intent intent = new Intent();
                    setResult(Activity.RESULT_OK, intent);
        			finish();
        			return true; // останавливаем переход по url
        		}
        		// When no cookies are found, the navigation goes ahead (false is returned) and the
        		// user only gets a toast asking to enable cookies.
        		Toast.makeText(ActivityLoginESIA.this, "Включите поддержку cookies", Toast.LENGTH_SHORT).show();
        	}
            return false;
        }


        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // The load is cancelled before anything else, so the page never continues over a bad
            // certificate. The dialog's only button returns RESULT_CANCELED and closes the
            // activity.
            handler.cancel();
            if (isFinishing()) return;

            AlertDialog.Builder b = new AlertDialog.Builder(ActivityLoginESIA.this)
                    .setMessage(R.string.notification_error_ssl_cert_invalid)
                    .setNegativeButton("отмена",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    setResult(Activity.RESULT_CANCELED, intent);
                                    finish();
                                }
                            });
            b.show();
        }

        @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors in subframes such as images or scripts are only logged; only the main
                // page failing counts as a login failure.
                if (request.isForMainFrame()) {
                    Logger.w(TAG, "error for main frame:" + error.getDescription());
                    onFailedToLoadLoginPage(request.getUrl().toString(), error.getDescription().toString());
                } else {
                    Logger.w(TAG, "error for secondary frame:" + error.getDescription());
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Logger.w(TAG, "old api error for main frame:" + errorCode+", "+description);
                onFailedToLoadLoginPage(failingUrl, description);
            }
    };

    private class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            Logger.d(TAG, "on progress changed: " + newProgress);

            // Shows the bar again when a new page starts loading after an earlier page hid it at
            // 100.
            if (newProgress < 100 && mProgressBarWebview.getVisibility() == View.GONE) {
                mProgressBarWebview.setVisibility(View.VISIBLE);
            }

            mProgressBarWebview.setProgress(newProgress);

            if (newProgress == 100) {
                mProgressBarWebview.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Example: refused connections number 1 through 4 reload failingUrl; the fifth raises the
     * count to 5 and calls onFailedToLogin. Any other error description fails at once.
     */
    private void onFailedToLoadLoginPage(String failingUrl, String errorDescription) {
        if (ERROR_CONNECTION_REFUSED.equals(errorDescription)) {
            if (++countFailedToLoadUrl >= 5) {
                onFailedToLogin();
            } else { // try load page again:
                webView.loadUrl(failingUrl);
            }
        } else {
            onFailedToLogin();
        }
    }

    /**
     * Common failure exit: it shows a toast, returns RESULT_CANCELED with an empty intent, and
     * closes the activity.
     */
    private void onFailedToLogin() {
        Toast.makeText(ActivityLoginESIA.this, R.string.error_failed_to_login, Toast.LENGTH_SHORT).show();
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }
}
