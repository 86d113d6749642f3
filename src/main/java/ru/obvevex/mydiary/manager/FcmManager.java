/*
 * Keeps the push registration token in its own private preferences file. When a different token is
 * stored, it sends the token to the server by repeating a login with the saved credentials on a
 * new thread. The single instance keeps the preferences taken from the context given on its first
 * creation.
 */
package ru.obvevex.mydiary.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import ru.obvevex.mydiary.api.RequestLogin;
import ru.obvevex.mydiary.tools.Logger;

public class FcmManager {

	private static final String TAG = "DiaryFCM";
	private static final String PROPERTY_REG_ID = "fcm_registration_id";
	private static final String NAME_SHARED_PREFERENCES = "DiaryFCM_preferences";

	/**
	 * Set by the first getInstance call; later context arguments are ignored.
	 */
	private static FcmManager instance = null;
	private final SharedPreferences prefs;

	private FcmManager(Context context) {
		super();
		this.prefs = getFCMPreferences(context);
	}

	public static FcmManager getInstance(Context context) {
		if (instance == null) {
			instance = new FcmManager(context);
		}
		return instance;
	}

	private SharedPreferences getFCMPreferences(Context context) {
		return context.getSharedPreferences(NAME_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	}

	public String getRegistrationId() {
		// A missing key gives the empty default, which callers get as "no token".
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.length() == 0) {
			Logger.i(TAG, "Registration not found.");
			return "";
		}

		return registrationId;
	}

	public void storeRegistrationId(String regid) {
		// An unchanged token neither rewrites preferences nor contacts the server; regid must not
		// be null here.
		if (regid.equals(getRegistrationId())) {
			Logger.w(TAG, "Token is same!");
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regid);
		// apply writes to disk in the background, while reads through prefs see the new value at
		// once.
		editor.apply();
		sendRegistrationIdToBackend(regid);
	}

	public void sendRegistrationIdToBackend(final String regid) {
		Thread networkThread = new Thread(new Runnable() {
			@Override
			public void run() {
				String serverURL = UserInfoManager.getServerUrl();
				// With no server chosen there is nothing to register with.
				if (TextUtils.isEmpty(serverURL)) {
					return;
				}
				String login = UserInfoManager.getLogin();
				String password = UserInfoManager.getPassword();
				if (!TextUtils.isEmpty(login) && !TextUtils.isEmpty(password)) { // если все данные есть - можно
																				 // перелогиниться
					RequestLogin logRequest = new RequestLogin(serverURL, login, password, regid,
							"ru.obvevex.mydiary");
					// The login result is not checked and user info is not updated, unlike
					// AuthManager.login.
					logRequest.execute();
				}
			}
		});
		networkThread.start();
	}

}
