/*
 * Logs a user in by posting a multipart form and turns the reply into a ResultLogin with the
 * user's id, name, type and list of children. makeNetworkRequest builds the form, parseJSON reads
 * the user and children, and the overridden execute ties them together. It fetches the response,
 * maps maintenance and SSL failures to their own results, parses the body, and passes the
 * Set-Cookie headers to AuthManager.
 */
package ru.obvevex.mydiary.api;

import android.text.TextUtils;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLException;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import ru.obvevex.mydiary.api.data.ApiError;
import ru.obvevex.mydiary.api.data.Child;
import ru.obvevex.mydiary.api.data.UserInfo;
import ru.obvevex.mydiary.manager.AuthManager;
import ru.obvevex.mydiary.tools.Logger;
import ru.obvevex.mydiary.tools.Tools;

/**
 * Class for work with
 * login request
 *
 * @see Result
 */
public class RequestLogin extends SupportRequest {

    private static final String TAG = "RequestLogin";
    /**
     * Error code put on the result when certificate or SSL checking fails, so callers can tell
     * this case apart from other errors.
     */
    public static final int ERROR_CODE_SSL_EXCEPTION = 789;

    private String hostUrl;
    private String login;
    private String password;
    private String deviceTokenAndroid;
    private String packageName;

    /**
     * Construct new request
     * @param hostUrl url to Server
     * @param login user login (not sent if empty)
     * @param password user password (not sent if empty)
     * @param deviceTokenAndroid device token (not sent if empty)
     * @param packageName name package client
     */
    public RequestLogin(String hostUrl, String login, String password, String deviceTokenAndroid, String packageName) {
        this.hostUrl = hostUrl;
        this.login = login;
        this.password = password;
        this.deviceTokenAndroid = deviceTokenAndroid;
        this.packageName = packageName;
    }

    @Override
    protected Response<ResponseBody> makeNetworkRequest() throws CertificateException, IOException {
        ApiImp api = new ApiImp();

        // packageName is always sent; the other three parts are added only when non-empty, so an
        // empty login or password is left out, not sent blank.
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("packageName", packageName);

        if (!TextUtils.isEmpty(deviceTokenAndroid)) {
            builder.addFormDataPart("deviceTokenAndroid", deviceTokenAndroid);
        }
        if (!TextUtils.isEmpty(login)) {
            builder.addFormDataPart("login", login);
        }
        if (!TextUtils.isEmpty(password)) {
            builder.addFormDataPart("password", password);
        }
        MultipartBody body = builder.build();
        // Uses this request's own hostUrl from the constructor, not the hostURL field the other
        // requests read.
        return api.getApi(hostUrl).login(body).execute();
    }

    @Override
    protected ResultLogin parseJSON(JSONObject json) throws JSONException {
        ResultLogin resultLogin = new ResultLogin();
        if (json.optBoolean("success", false)) {
            int id = json.getInt("id");
            String fio = json.getString("fio");
            String type = json.getString("type");
            ArrayList<Child> childs = new ArrayList<>();
            JSONArray childsArray = json.getJSONArray("childs");
            for (int i = 0; i < childsArray.length(); i++) {
                // Each child entry is an array: id at 0, a name-and-class string at 1 and extra
                // info at 2.
                JSONArray childJSONArray = childsArray.getJSONArray(i);
                int pupilId = childJSONArray.getInt(0);
                String pupilFio = childJSONArray.getString(1);
                // The name string is split at its first comma: "Name Surname, 7B" gives class "7B"
                // and name "Name Surname", and info becomes "7B, " followed by the original info.
                // Without a comma the class is empty and info starts with ", ".
                String pupilClass = getUserClass(pupilFio);
                pupilFio = getUserName(pupilFio);
                String info = childJSONArray.getString(2);
                info = pupilClass + ", " + info;
                Child child = new Child(pupilId, pupilFio, info);
                childs.add(child);
            }
            // A successful reply with no children is turned into error 290 and returned without
            // user info.
            if (childs.size()==0){
                resultLogin.setError(new ApiError(290, "Ошибка: пустой список учеников у данного пользователя"));
                return resultLogin;
            }
            UserInfo userInfo = new UserInfo();
            userInfo.setId(id);
            userInfo.setFio(fio);
            userInfo.setUserType(type);
            userInfo.setChilds(childs);
            resultLogin.setUserInfo(userInfo);
        } else {
            setError(resultLogin, json);

            // The server's message is kept next to the error when it is present.
            if (json.has("message")) {
                resultLogin.setMessage(json.getString("message"));
            }
        }
        return resultLogin;
    }

    /**
     * Returns the trimmed text after the first comma, or an empty string when there is no comma.
     */
    private static String getUserClass(String fio){
        String userClass = "";
        try{
            int commaPosition = fio.indexOf(',');
            if (commaPosition != -1){
                userClass = fio.substring(commaPosition + 1,fio.length()).trim();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return userClass;
    }

    /**
     * Returns the text before the first comma, untrimmed, or the whole string when there is no
     * comma.
     */
    private static String getUserName(String fio){
        String userName = fio;
        try{
            int commaPosition = userName.indexOf(',');
            if (commaPosition != -1){
                userName = userName.substring(0,commaPosition);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return userName;
    }

    @Override
    Result getResultForError() {
        return new ResultLogin();
    }

    /**
     * Returns null when there is no response, when the body is null, or when an exception is
     * neither SSL-related nor accepted by checkForNetworkError, so callers must handle null.
     */
    @Override
    public ResultLogin execute() {
        try {
            ResultLogin result;
            Response<ResponseBody> response = getResponse();

            if (response == null) {
                return null;
            }
            // A maintenance status code yields an empty result carrying only the maintenance
            // message, and the body is not read.
            if (response.code() == ERROR_CODE_MAINTENANCE) {
                result = (ResultLogin) getResultForError();
                result.setMessage(ERROR_NAME_MAINTENANCE);
                return result;
            }
            if (response.body() != null) {
                JSONObject jsonObject = new JSONObject(response.body().string());
                result = parseJSON(jsonObject);
                // Cookies are stored whenever a body was parsed, including replies with success
                // false; a JSONException from parseJSON skips cookie storage and lands in the
                // generic catch.
                List<String> cookies = response.headers().values("Set-Cookie");
                Logger.d(TAG, "Received cookies from login response: " + cookies.size());
                AuthManager.setCookies(cookies);
                return result;
            }

        } catch (CertificateException | SSLException e) {
            // Certificate and SSL failures are caught before the generic handler and reported with
            // ERROR_CODE_SSL_EXCEPTION instead of a timeout error.
            Tools.logError(e);
            ResultLogin result = new ResultLogin();
            result.setError(new ApiError(ERROR_CODE_SSL_EXCEPTION, "При проверке SSL сертификата произошла ошибка."));
            return result;
        } catch (Exception e) {
            Tools.logError(e);
            // Other exceptions become a timeout error only if checkForNetworkError accepts them;
            // anything else falls through to null.
            if (checkForNetworkError(e)) {
                ResultLogin errorResult = (ResultLogin) getResultForError();
                setTimeoutError(errorResult);
                return errorResult;
            }
        }
        return null;
    }
}
