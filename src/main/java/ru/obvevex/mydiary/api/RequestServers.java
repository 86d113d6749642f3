/*
 * Downloads the list of diary servers from a directory address and parses it into a ResultServers.
 * execute takes the address from a system property, with a separate property and default when
 * debug is true. It opens an HTTP or HTTPS connection depending on the URL's scheme, reads the
 * whole body as a string and passes the parsed JSON to parseJSON. It does not extend
 * SupportRequest and handles its own failures.
 */
package ru.obvevex.mydiary.api;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.obvevex.mydiary.api.data.ApiError;
import ru.obvevex.mydiary.tools.Logger;
import ru.obvevex.mydiary.tools.Tools;

public class RequestServers {
    private final static String TAG = "REQUEST";

    private final boolean debug;

    public RequestServers(boolean debug) {
        this.debug = debug;
    }

    public ResultServers execute() {
        HttpURLConnection httpConnection;
        HttpsURLConnection httpsConnection;
        try {
            String urlString = System.getProperty("mydiary.directory", "https://directory.example/my_diary");
            // In debug mode the dev property replaces the address entirely, so the normal property
            // is ignored.
            if (debug) {
                urlString = System.getProperty("mydiary.directory.dev", "https://directory-dev.example/my_diary");
            }
            Logger.d(TAG, "getServerList, url:" + urlString);

            URL url = new URL(urlString);
            String protocol = url.getProtocol();
            InputStream inputStream;
            if (protocol.equalsIgnoreCase("https")) {
                httpsConnection = (HttpsURLConnection) url.openConnection();
                httpConnection = httpsConnection;
                httpsConnection.connect();
                // For an HTTP error status getInputStream throws IOException. That exception is
                // caught below, so a failed request never reaches parsing.
                inputStream = httpsConnection.getInputStream();
            } else {
                httpConnection = (HttpURLConnection) url.openConnection();
                httpConnection.connect();
                inputStream = httpConnection.getInputStream();
            }
            int responseCode = httpConnection.getResponseCode();
            String responseMessage = httpConnection.getResponseMessage();
            String json = Tools.readStreamToString(inputStream);

            Logger.d(TAG, "responseCode = " + responseCode);
            Logger.d(TAG, "responseMessage = " + responseMessage);
            Logger.d(TAG, "json = " + json);

            JSONObject jsonObject = new JSONObject(json);
            return parseJSON(jsonObject);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private ResultServers parseJSON(JSONObject json) throws JSONException {
        ResultServers result = new ResultServers();
        //проверяем статус запроса
        if (json.optBoolean("success", false)) {
            ArrayList<Server> servers = new ArrayList<>();
            JSONArray jsonServers = json.getJSONArray("data");
            for (int i = 0; i < jsonServers.length(); i++) {
                // Null entries in the array are skipped rather than failing the parse.
                if (!jsonServers.isNull(i)) {
                    JSONObject jsonServer = jsonServers.getJSONObject(i);
                    String name = jsonServer.getString("name");
                    String serverUrl = jsonServer.getString("url");
                    if (!serverUrl.startsWith("http")) {
                        serverUrl = "http://" + serverUrl;
                    }
                    if (!serverUrl.endsWith("/")) {
                        serverUrl += "/";
                    }
                    // "extended_version" and "features" are required. If either is missing,
                    // JSONException is thrown and execute returns null for the whole list.
                    boolean isExtended = jsonServer.getBoolean("extended_version");
                    ArrayList<String> features = new ArrayList<>();
                    JSONArray jsonFeatures = jsonServer.getJSONArray("features");
                    for (int j = 0; j < jsonFeatures.length(); j++) {
                        features.add(jsonFeatures.getString(j));
                    }
                    Server server = new Server(name, serverUrl, features);
                    server.setExtended_version(isExtended);
                    servers.add(server);
                }
            }
            result.setServers(servers);
        } else {
            ApiError error = new ApiError(json);
            result.setError(error);
        }
        return result;
    }


}
