/*
 * Runs a subclass-supplied request in the background and, when its error code is 401, tries one
 * silent re-login with the stored server URL, login and password before running the request once
 * more. onPreExecute reads the push registration token on the calling thread, doInBackground does
 * the request and re-login work, and onPostExecute drops the activity reference. Subclasses must
 * set request before execute, since doInBackground calls it with no null check. If re-login cannot
 * be tried or fails, local session data is cleared and the login screen is started.
 */
package ru.obvevex.mydiary.manager;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import ru.obvevex.mydiary.ActivityLogin;
import ru.obvevex.mydiary.api.RequestLogin;
import ru.obvevex.mydiary.api.Result;
import ru.obvevex.mydiary.api.ResultLogin;
import ru.obvevex.mydiary.api.SupportRequest;
import ru.obvevex.mydiary.tools.Logger;
import ru.obvevex.mydiary.tools.Tools;

public abstract class AsyncRequest extends AsyncTask<Void, Void, Result> {

	/**
	 * Set by subclasses; it runs once, or twice when a re-login succeeds.
	 */
	protected SupportRequest request;
	protected Activity activity;
	/**
	 * Read in onPreExecute and passed to the re-login request; it stays null if activity was null
	 * at that point.
	 */
	private String deviceToken;

	public AsyncRequest(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (activity == null) {
			return;
		}
		deviceToken = FcmManager.getInstance(activity).getRegistrationId();
		Logger.w(getClass().getSimpleName(), "start network request");
	}

	@Override
	protected Result doInBackground(Void... params) {
		// Callers get a null result when the screen is gone or finishing, and no request is sent.
		if (activity == null || activity.isFinishing()) {
			return null;
		}
		boolean logout = false;
		Result result = request.execute();
		// Only error code 401 leads to re-login; any other error is returned unchanged.
		if (result != null && result.getError() != null && result.getError().getErrorCode() == 401) { // нужно перелогиниться
			if (activity == null) {
				return result;
			}
			String serverURL = UserInfoManager.getServerUrl();
			String login = UserInfoManager.getLogin();
			String password = UserInfoManager.getPassword();
			if (TextUtils.isEmpty(serverURL) || TextUtils.isEmpty(login) || TextUtils.isEmpty(password)) { // сохраненных логина и
																										  // пароля нет.
																										  // Отлогинимся
				long hours = (System.currentTimeMillis() - UserInfoManager.getSignInTime()) / 1000 / 60 / 60;
				// hours is whole hours since the last sign-in. For example, 90 hours is under 96
				// (four days), so the error is reported, while 100 hours is not. A stored sign-in
				// time of 0 gives a very large value, so no report is made.
				if (hours < 24 * 4) {
					Tools.logAuthError(new IllegalStateException("401: " + this.request.toString() + ", alive for " + hours + " hours, resp: " + result.getError()));
				}
				logout = true;
			} else { // пытаемся перелогиниться
				RequestLogin logRequest = new RequestLogin(serverURL, login, password, deviceToken,
						"ru.obvevex.mydiary");
				// On success AuthManager.login saves the new user info, which also resets the
				// sign-in time.
				ResultLogin resultLogin = AuthManager.login(logRequest);
				if (resultLogin == null || resultLogin.getError() != null) { // не получилось.
																			 // Отлогинимся
					logout = true;
				} else { // получилось. Еще раз выполним запрос
					// The retry result replaces the 401 result even if it fails again; there is no
					// further retry.
					result = request.execute();
				}
			}
		}
		// Local data is cleared without telling the server, then the login screen is started from
		// this background thread.
		if (logout) {
			AuthManager.logout(false);
			activity.startActivity(ActivityLogin.getIntent(activity));
		}

		return result;
	}

	@Override
	protected void onPostExecute(Result result) {
		super.onPostExecute(result);
		Logger.w(getClass().getSimpleName(), "end network request");
		// Cleared so the finished task no longer holds the activity.
		activity = null;
	}
}
