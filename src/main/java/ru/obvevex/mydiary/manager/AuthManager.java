/*
 * Keeps the signed-in state. It decides whether a session exists, runs login through a request
 * object and saves the returned user info, clears local session data on logout, and keeps the
 * server cookie string in preferences. The two login kinds are checked differently: the ESIA kind
 * needs stored cookies, and the other kind needs server URL, login and password. Cookie lists from
 * responses are merged into the stored string, and entries whose names are sent again are
 * replaced.
 */
package ru.obvevex.mydiary.manager;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.obvevex.mydiary.App;
import ru.obvevex.mydiary.Prefs;
import ru.obvevex.mydiary.api.RequestLogin;
import ru.obvevex.mydiary.api.RequestLogout;
import ru.obvevex.mydiary.api.ResultLogin;

public class AuthManager {

    private static final String KEY_COOKIES = "cookies";

    /**
     * Both branches also need stored user info, so after logout, which nulls it, this is false
     * even when credentials remain.
     */
    public static boolean isLoggedIn() {
        if (UserInfoManager.getIsLoginTypeEsia()) {
            String cookies = getCookies();
            // An empty cookie string counts as logged out; logout writes exactly that.
            return !(UserInfoManager.getUserInfo() == null || cookies == null || cookies.length() == 0);
        } else {
            String serverURL = UserInfoManager.getServerUrl();
            String login = UserInfoManager.getLogin();
            String password = UserInfoManager.getPassword();
            // Only null is checked here, not emptiness.
            return !(UserInfoManager.getUserInfo() == null || serverURL == null || login == null || password == null);
        }
    }

    public static ResultLogin login(RequestLogin loginRequest) {
        ResultLogin resultLogin = loginRequest.execute();
        // User info is saved only for a non-null result without an error; the result is returned
        // either way so the caller can inspect it.
        if (resultLogin != null && resultLogin.getError() == null) {
            UserInfoManager.setUserInfo(resultLogin.getUserInfo());
        }
        return resultLogin;
    }

    /**
     * Login name and server URL are kept, so only the password has to be entered again.
     */
    public static void logout(boolean removeFromServer) {
        DataManager.getInstance().clearCache();
        UserInfoManager.setPassword(null);
        UserInfoManager.setUserInfo(null);

        // Both the nutrition (false) and SKUD (true) slots are reset to unavailable, no URL and
        // time 0, so needToUpdateNutritionData returns true afterwards.
        UserInfoManager.setNutritionAvailability(false, false);
        UserInfoManager.setNutritionUrl(false, null);
        UserInfoManager.setNutritionUpdateTime(false, 0L);

        UserInfoManager.setNutritionAvailability(true, false);
        UserInfoManager.setNutritionUrl(true, null);
        UserInfoManager.setNutritionUpdateTime(true, 0L);
        if (removeFromServer) {
            // The server call runs on a new thread, and the cookies are cleared only after it
            // finishes, so they stay stored while the logout request runs.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    String serverURL = UserInfoManager.getServerUrl();
                    String token = FcmManager.getInstance(App.context).getRegistrationId();
                    RequestLogout request = new RequestLogout(serverURL, token);
                    request.execute();
                    setCookies("");
                }
            }.start();
        } else {
            setCookies("");
        }
    }

    public static String getCookies() {
        return Prefs.getPref(App.context, KEY_COOKIES);
    }

    public static void setCookies(String cookies) {
        Prefs.addPref(App.context, KEY_COOKIES, cookies);
    }

    public static void setCookies(List<String> cookies) {
        // A null or empty list leaves the stored cookies untouched.
        if (cookies == null || cookies.isEmpty())
            return;
        String oldCookie = getCookies();

        // A stored cookie or attribute that the new ones set again is replaced, not resent.
        Set<String> names = new HashSet<>();
        // Names come from every part of every new cookie, attributes included; for example "sid=1;
        // Path=/" adds sid and Path.
        for (String cookie : cookies) {
            for (String part : cookie.split(";")) {
                names.add(part.trim().split("=", 2)[0]);
            }
        }
        StringBuilder out = new StringBuilder();
        if (!TextUtils.isEmpty(oldCookie)) {
            // The stored string is split on "; ", the separator this method writes. Each kept part
            // is followed by "; " so the new cookies come right after it. Example: stored "a=1;
            // b=2" with new ["b=3"] gives names {b}, keeps "a=1; ", and stores "a=1; b=3".
            for (String part : oldCookie.split("; ")) {
                if (!names.contains(part.split("=", 2)[0])) {
                    out.append(part).append("; ");
                }
            }
        }
        for (int i = 0; i < cookies.size(); i++) {
            out.append(cookies.get(i));
            if (i != cookies.size() - 1)
                out.append("; ");
        }
        setCookies(out.toString());
    }
}
