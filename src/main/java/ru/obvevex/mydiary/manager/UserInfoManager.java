/*
 * Keeps account settings as string, boolean and long preferences, and holds the selected date and
 * child in static memory. Setting null through addField deletes the key. setUserInfo saves the
 * user info as JSON, resets the date to today, records the sign-in time and keeps the selected
 * child only if it is still in the new child list. Date and child changes are posted on the event
 * bus. Nutrition and SKUD values share the same methods, chosen by the isSkud flag.
 */
package ru.obvevex.mydiary.manager;

import android.text.format.DateUtils;

import java.util.List;

import ru.obvevex.mydiary.App;
import ru.obvevex.mydiary.Prefs;
import ru.obvevex.mydiary.api.data.Child;
import ru.obvevex.mydiary.api.data.UserInfo;
import ru.obvevex.mydiary.busevent.BusProvider;
import ru.obvevex.mydiary.busevent.EventChildChanged;
import ru.obvevex.mydiary.busevent.EventDateChanged;
import ru.obvevex.mydiary.tools.DateTools;
import ru.obvevex.mydiary.tools.GsonProvider;

public class UserInfoManager {

    private static final String KEY_PASSWORD = "password",
            KEY_LOGIN = "login",
            KEY_SERVER_NAME = "server_name",
            KEY_SERVER_URL = "server_url",
            KEY_USERINFO = "userinfo",
            KEY_LOGINTYPE_ESIA = "esia",
            KEY_DEVICE_UID = "device_uid",
            KEY_LOGIN_TIMESTAMP = "login_timestamp",
            KEY_NUTRITION_AVAILABILITY = "nutrition_availability",
            KEY_NUTRITION_URL = "nutrition_url",
            KEY_NUTRITION_UPDATE_TIME = "nutrition_update_time",
            KEY_DO_NOT_ASK_NOTIFICATION_PERMISSIONS = "do_not_ask_notifications_permission",
            KEY_SKUD_AVAILABILITY = "skud_availability",
            KEY_SKUD_URL = "skud_url",
            KEY_SKUD_UPDATE_TIME = "skud_update_time";

    /**
     * Selected date string; when null, today is computed on the next read.
     */
    private static String sDate;
    /**
     * Cached selected child; when null it is rebuilt from stored user info.
     */
    private static Child sCurrentChild;


    public static final String getField(String key) {
        return Prefs.getPref(App.context, key);
    }

    public static final void removeField(String key) {
        Prefs.removePref(App.context, key);
    }

    public static final void addField(String key, String newValue) {
        // Null deletes the key instead of storing it, so getters see it as absent.
        if (newValue == null) {
            removeField(key);
        } else {
            Prefs.addPref(App.context, key, newValue);
        }
    }

    public static String getServerName() {
        return getField(KEY_SERVER_NAME);
    }

    public static void setServerName(String newValue) {
        addField(KEY_SERVER_NAME, newValue);
    }

    public static String getServerUrl() {
        return getField(KEY_SERVER_URL);
    }

    public static void setServerURL(String newValue) {
        addField(KEY_SERVER_URL, newValue);
    }

    /**
     * Any stored value, even an empty one, marks the ESIA login type; only removing the key clears
     * it.
     */
    public static Boolean getIsLoginTypeEsia() {
        return getField(KEY_LOGINTYPE_ESIA) != null;
    }

    public static void setLoginTypeEsia(String newValue) {
        addField(KEY_LOGINTYPE_ESIA, newValue);
    }

    public static String getLogin() {
        return getField(KEY_LOGIN);
    }

    public static void setLogin(String newValue) {
        addField(KEY_LOGIN, newValue);
    }

    public static String getPassword() {
        return getField(KEY_PASSWORD);
    }

    public static void setPassword(String newValue) {
        addField(KEY_PASSWORD, newValue);
    }

    public static UserInfo getUserInfo() {
        String infoString = getField(KEY_USERINFO);
        if (infoString != null) {
            // Parsed on every call, so each call returns a new object.
            return GsonProvider.GSON.fromJson(infoString, UserInfo.class);
        }
        return null;
    }

    public static void setUserInfo(UserInfo userInfo) {
        // Gson turns null into the string "null", which is stored, and getUserInfo later parses it
        // back to null.
        String newUserInfoString = GsonProvider.GSON.toJson(userInfo);
        addField(KEY_USERINFO, newUserInfoString);
        // The date resets to today and EventDateChanged is posted on every call, logout included.
        setDate(null);
        if (userInfo == null){
            sCurrentChild = null;
            // A sign-in time of 0 makes the hour count in AsyncRequest very large.
            setSignInTime(0);
        }else {
            setSignInTime(System.currentTimeMillis());
            List<Child> childList = userInfo.getChilds();
            if (sCurrentChild == null) {
                // The child list must have at least one entry; the first child is picked directly
                // and no EventChildChanged is posted.
                sCurrentChild = childList.get(0);
            } else {
                boolean isInList = false;
                for (Child child : childList) {
                    if (sCurrentChild.equals(child)) {
                        isInList = true;
                        break;
                    }
                }
                // Matching uses Child.equals, and only a replaced selection is posted on the bus.
                if (!isInList) {
                    // текущий выбранный ребенок не подошел. выбираем из списка
                    setCurrentChild(childList.get(0));
                }
            }
        }
    }

    public static String getDate() {
        if (sDate == null) {
            // Lazy default of today; unlike setDate, this posts no event.
            sDate = DateTools.getToday();
        }
        return sDate;
    }

    public static void setDate(String date) {
        if (date == null) {
            sDate = DateTools.getToday();
        } else {
            sDate = date;
        }
        BusProvider.getInstance().post(new EventDateChanged(sDate));
    }

    public static Child getCurrentChild() {
        if (sCurrentChild == null) {
            UserInfo userInfo = getUserInfo();
            if (userInfo != null) {
                // Falls back to the first child without posting an event, and stays null when no
                // user info is stored.
                sCurrentChild = userInfo.getChilds().get(0);
            }
        }
        return sCurrentChild;
    }

    public static void setCurrentChild(Child child) {
        sCurrentChild = child;
        // Listeners are notified even when the same child is set again.
        BusProvider.getInstance().post(new EventChildChanged(child));
    }

    /**
     * isSkud true picks the SKUD keys and false the nutrition keys; the URL and update-time
     * methods use the same mapping.
     */
    public static boolean isNutritionAvailable(boolean isSkud) {
        return Prefs.getBooleanPref(App.context, isSkud ? KEY_SKUD_AVAILABILITY : KEY_NUTRITION_AVAILABILITY);
    }

    public static void setNutritionAvailability(boolean isSkud, boolean available) {
        Prefs.addPref(App.context, isSkud ? KEY_SKUD_AVAILABILITY : KEY_NUTRITION_AVAILABILITY, available);
    }

    public static String getNutritionUrl(boolean isSkud) {
        return Prefs.getPref(App.context, isSkud ? KEY_SKUD_URL : KEY_NUTRITION_URL);
    }

    public static void setNutritionUrl(boolean isSkud, String url) {
        Prefs.addPref(App.context, isSkud ? KEY_SKUD_URL : KEY_NUTRITION_URL, url);
    }

    public static long getNutritionUpdateTime(boolean isSkud) {
        return Prefs.getPrefLong(App.context, isSkud ? KEY_SKUD_UPDATE_TIME : KEY_NUTRITION_UPDATE_TIME);
    }

    public static void setNutritionUpdateTime(boolean isSkud, long updateTime) {
        Prefs.addPref(App.context, isSkud ? KEY_SKUD_UPDATE_TIME : KEY_NUTRITION_UPDATE_TIME, updateTime);
    }

    public static boolean needToUpdateNutritionData(boolean isSkud) {
        long lastTime = getNutritionUpdateTime(isSkud);
        long currentTime = System.currentTimeMillis();
        // True when more than a day has passed; a stored time of 0, as written on logout, gives
        // true.
        return currentTime - lastTime > DateUtils.DAY_IN_MILLIS;
    }

    public static boolean neverAskNotificationPermission() {
        return Prefs.getBooleanPref(App.context, KEY_DO_NOT_ASK_NOTIFICATION_PERMISSIONS);
    }

    public static void setNeverAskNotificationPermission() {
        // Only setting true is offered; nothing here clears the flag.
        Prefs.addPref(App.context, KEY_DO_NOT_ASK_NOTIFICATION_PERMISSIONS, true);
    }

    public static long getSignInTime(){
        return Prefs.getPrefLong(App.context, KEY_LOGIN_TIMESTAMP);
    }

    /**
     * Written by setUserInfo: the current time on login, 0 on logout.
     */
    public static void setSignInTime(long timestamp){
        Prefs.addPref(App.context, KEY_LOGIN_TIMESTAMP, timestamp);
    }

    public static String getUid() {
        return getField(KEY_DEVICE_UID);
    }

    public static void setUid(String value) {
        addField(KEY_DEVICE_UID, value);
    }
}
