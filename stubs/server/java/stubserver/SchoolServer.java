/*
 * Stand-in, for runs and tests, for the servers the app talks to: the directory of school servers
 * (/my_diary, /dev/my_diary), the school server itself (rest/...), the state sign-in page
 * (auth/esia/...) and the food and entry (SKUD) pages. Every reply is computed from the data file
 * (stubs/server/school.json, see School), the request and its session.
 * Run: java -cp <gson jar>:<classes> -Dstub.port=8089 stubserver.SchoolServer
 */
package stubserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SchoolServer {
    private static final String COOKIE = "sessionid";
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * The school's time zone gives "today"; not the JVM default, which a test run beside the server may set.
     */
    private static final ZoneId ZONE = ZoneId.of("Asia/Yakutsk");

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final School school;
    private final Path files;
    private final SecureRandom random = new SecureRandom();
    /** Session id to account id. */
    private final Map<String, Integer> sessions = new ConcurrentHashMap<>();
    /** Account id to the device token sent at its last login. */
    private final Map<Integer, String> deviceTokens = new ConcurrentHashMap<>();
    /** Remark id to the time a parent read it. */
    private final Map<Long, String> remarkReads = new ConcurrentHashMap<>();
    /** Key of a food or SKUD page to {service, pupil id}. */
    private final Map<String, String[]> pages = new ConcurrentHashMap<>();

    private SchoolServer(int port, Path dataFile) throws IOException {
        school = new School(dataFile);
        files = dataFile.toAbsolutePath().getParent().resolve("files");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    /** Starts a server on the port (0: any free one) with the data file of property stub.data. */
    public static SchoolServer start(int port) throws IOException {
        return new SchoolServer(port, Paths.get(System.getProperty("stub.data", "stubs/server/school.json")));
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        SchoolServer server = start(Integer.getInteger("stub.port", 8089));
        System.out.println("School stand-in server at http://127.0.0.1:" + server.port() + "/ (directory /my_diary, dev directory /dev/my_diary)");
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "127.0.0.1:" + port()) + "/";
        try {
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            if (path.equals("my_diary") || path.equals("dev/my_diary")) {
                reply(ex, base, directory(path.startsWith("dev/")));
            } else if (path.equals("rest/esia/mobile")) {
                JsonObject esia = school.obj("esia").deepCopy();
                esia.remove("account");
                reply(ex, base, esia);
            } else if (path.equals("rest/login")) {
                login(ex, base);
            } else if (path.equals("rest/logout")) {
                logout(ex, query.get("deviceTokenAndroid"));
                reply(ex, base, success());
            } else if (path.equals("auth/esia/send-authn-request")) {
                // Signs in at once as the account that the data file names under esia.account,
                // then redirects to rest/login, with no sign-in form in between; a real
                // authentication request instead sends the user on to the state sign-in service to
                // enter credentials first.
                JsonObject account = school.find("accounts", "login", school.obj("esia").get("account").getAsString());
                signIn(ex, account, query.get("deviceTokenAndroid"));
                ex.getResponseHeaders().set("Location", base + "rest/login");
                send(ex, 302, "text/plain", new byte[0]);
            } else if (path.startsWith("files/")) {
                Path file = files.resolve(Paths.get(path.substring(6)).getFileName().toString());
                if (Files.isRegularFile(file)) {
                    String type = URLConnection.guessContentTypeFromName(file.toString());
                    send(ex, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file));
                } else {
                    send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.startsWith("service/")) {
                servicePage(ex, base, path.split("/"));
            } else if (path.startsWith("rest/")) {
                Integer account = account(ex);
                if (account == null) {
                    reply(ex, base, error(401, "Требуется авторизация"));
                } else {
                    data(ex, base, path.substring(5), query, account);
                }
            } else {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, base, error(500, "Ошибка сервера: " + e));
        }
    }

    /** The school server's data requests, made with a valid session of the account. */
    private void data(HttpExchange ex, String base, String name, Map<String, String> query, int account) throws IOException {
        if (name.equals("read_remark")) {
            Map<String, String> form = form(ex);
            remarkReads.put(Long.parseLong(form.get("remark_id")), form.get("parent_reading_time"));
            reply(ex, base, success());
            return;
        }
        if (name.equals("check_food") || name.equals("check_skud")) {
            String service = name.substring(6);
            JsonObject o = success();
            o.add(service + "_plugin", school.obj("services").getAsJsonObject(service).get("plugin"));
            reply(ex, base, o);
            return;
        }
        int pupilId = Integer.parseInt(query.get("pupil_id"));
        JsonObject pupil = school.pupil(pupilId);
        JsonObject owner = school.find("accounts", "id", String.valueOf(account));
        if (pupil == null || !owner.getAsJsonArray("pupils").contains(pupil.get("id"))) {
            reply(ex, base, error(403, "Нет доступа к данным ученика"));
            return;
        }
        LocalDate date = query.containsKey("date") ? LocalDate.parse(query.get("date"), School.DAY) : null;
        JsonObject o;
        switch (name) {
            case "diary": {
                JsonArray days = new JsonArray();
                LocalDate to = LocalDate.parse(query.get("to_date"), School.DAY);
                for (LocalDate d = LocalDate.parse(query.get("from_date"), School.DAY); !d.isAfter(to); d = d.plusDays(1)) {
                    JsonArray day = new JsonArray();
                    day.add(d.format(School.DAY));
                    day.add(school.day(pupil, d, remarkReads));
                    days.add(day);
                }
                o = success();
                o.add("days", days);
                break;
            }
            case "additional_materials": {
                JsonArray data = new JsonArray();
                for (String id : query.getOrDefault("lesson_ids", "").split(",")) {
                    JsonArray group = id.isEmpty() ? new JsonArray() : school.materials(pupil, Integer.parseInt(id.trim()));
                    if (group.size() > 0) data.add(group);
                }
                o = success();
                if (data.size() == 0) o.addProperty("kind", school.text("no_materials"));
                else o.add("data", data);
                break;
            }
            case "progress_average":
                o = school.progress(pupil, date);
                break;
            case "lessons_scores":
                o = school.scores(pupil, date, query.get("subject"));
                break;
            case "totals":
                o = school.totals(pupil, date);
                break;
            case "school_meetings":
                o = school.meetings(pupil, LocalDate.now(ZONE));
                break;
            case "authorization_food":
            case "authorization_skud": {
                String key = newKey();
                String service = name.substring(14);
                pages.put(key, new String[] {service, String.valueOf(pupilId)});
                o = success();
                o.addProperty("url", base + "service/" + service + "/" + key);
                break;
            }
            default:
                o = error(404, "Неизвестный запрос");
        }
        reply(ex, base, o);
    }

    private JsonObject directory(boolean dev) {
        JsonArray list = new JsonArray();
        for (JsonElement e : school.data.getAsJsonArray("directory")) {
            JsonObject server = e.getAsJsonObject().deepCopy();
            if (server.has("dev_only") && server.remove("dev_only").getAsBoolean() && !dev) continue;
            server.addProperty("url", "{base}");
            list.add(server);
        }
        JsonObject o = success();
        o.add("data", list);
        return o;
    }

    /**
     * Password login starts a new session; without login and password the session of the sent
     * cookie (the ESIA path) is the one signed in.
     */
    private void login(HttpExchange ex, String base) throws IOException {
        Map<String, String> form = form(ex);
        JsonObject account;
        if (form.containsKey("login") || form.containsKey("password")) {
            account = school.find("accounts", "login", String.valueOf(form.get("login")));
            if (account == null || !account.has("password") || !account.get("password").getAsString().equals(form.get("password"))) {
                reply(ex, base, loginError(403, "Неверный логин или пароль"));
                return;
            }
            signIn(ex, account, form.get("deviceTokenAndroid"));
        } else {
            String sid = sessionId(ex);
            if (sid == null) {
                reply(ex, base, loginError(401, "Вход не выполнен: нет сессии"));
                return;
            }
            account = school.find("accounts", "id", String.valueOf(sessions.get(sid)));
            ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + sid + "; Path=/; HttpOnly");
            if (form.containsKey("deviceTokenAndroid")) deviceTokens.put(account.get("id").getAsInt(), form.get("deviceTokenAndroid"));
        }
        JsonObject o = success();
        o.add("id", account.get("id"));
        o.add("fio", account.get("fio"));
        o.add("type", account.get("type"));
        JsonArray childs = new JsonArray();
        for (JsonElement id : account.getAsJsonArray("pupils")) {
            JsonObject pupil = school.pupil(id.getAsInt());
            JsonArray child = new JsonArray();
            child.add(id);
            child.add(pupil.get("fio").getAsString() + ", " + pupil.get("class").getAsString());
            child.add(school.data.get("school"));
            childs.add(child);
        }
        o.add("childs", childs);
        reply(ex, base, o);
    }

    private void signIn(HttpExchange ex, JsonObject account, String deviceToken) {
        String sid = newKey();
        sessions.put(sid, account.get("id").getAsInt());
        if (deviceToken != null) deviceTokens.put(account.get("id").getAsInt(), deviceToken);
        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + sid + "; Path=/; HttpOnly");
    }

    /** Ends the session of the sent cookie and forgets the device token. */
    private void logout(HttpExchange ex, String deviceToken) {
        String sid = sessionId(ex);
        if (sid != null) deviceTokens.remove(sessions.remove(sid));
        if (deviceToken != null) deviceTokens.values().remove(deviceToken);
    }

    /**
     * A food or SKUD page (service/<kind>/<key>) listing this week's school days, and its report
     * file (service/<kind>/<key>/<kind>-report-<pupil>.csv) offered for download.
     */
    private void servicePage(HttpExchange ex, String base, String[] parts) throws IOException {
        String[] page = parts.length > 2 ? pages.get(parts[2]) : null;
        if (page == null || !page[0].equals(parts[1])) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject service = school.obj("services").getAsJsonObject(page[0]);
        JsonObject pupil = school.pupil(Integer.parseInt(page[1]));
        StringBuilder csv = new StringBuilder("Дата;" + service.get("column").getAsString() + "\n");
        StringBuilder rows = new StringBuilder();
        LocalDate monday = LocalDate.now(ZONE).minusDays(LocalDate.now(ZONE).getDayOfWeek().getValue() - 1);
        for (LocalDate d = monday; d.isBefore(monday.plusDays(7)); d = d.plusDays(1)) {
            if (school.dayOff(pupil, d) != null || school.week(pupil).getAsJsonArray(School.weekday(d)).size() == 0) continue;
            String value;
            if (page[0].equals("food")) {
                value = service.getAsJsonObject("menu").get(School.weekday(d)).getAsString();
            } else {
                JsonArray bells = school.data.getAsJsonArray("bells");
                int lessons = school.week(pupil).getAsJsonArray(School.weekday(d)).size();
                value = "вход " + bells.get(0).getAsJsonArray().get(0).getAsString() + ", выход "
                        + bells.get(lessons - 1).getAsJsonArray().get(1).getAsString();
            }
            csv.append(d.format(School.DAY)).append(';').append(value).append('\n');
            rows.append("<tr><td>").append(d.format(School.DAY)).append("</td><td>").append(value).append("</td></tr>");
        }
        String report = page[0] + "-report-" + page[1] + ".csv";
        if (parts.length > 3) {
            ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + report + "\"");
            send(ex, parts[3].equals(report) ? 200 : 404, "text/csv; charset=utf-8", csv.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + service.get("title").getAsString()
                + "</title></head><body><h1>" + service.get("title").getAsString() + "</h1><p>"
                + pupil.get("fio").getAsString() + ", " + pupil.get("class").getAsString() + "</p><table>" + rows
                + "</table><p><a href=\"" + base + "service/" + page[0] + "/" + parts[2] + "/" + report
                + "\" download>Скачать отчёт</a></p></body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** The id of the last valid session among the sent cookies, or null. */
    private String sessionId(HttpExchange ex) {
        String found = null;
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String[] kv = cookie.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(COOKIE) && sessions.containsKey(kv[1])) found = kv[1];
            }
        }
        return found;
    }

    private Integer account(HttpExchange ex) {
        String sid = sessionId(ex);
        return sid == null ? null : sessions.get(sid);
    }

    private String newKey() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder key = new StringBuilder();
        for (byte b : bytes) key.append(String.format("%02x", b));
        return key.toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    /** The text parts of a multipart/form-data body by name; empty for any other body. */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) return form;
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : body.split(Pattern.quote(boundary))) {
            int gap = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(part);
            if (gap < 0 || !name.find() || name.start() > gap) continue;
            String value = part.substring(gap + 4);
            form.put(name.group(1), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
        }
        return form;
    }

    private static JsonObject success() {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        return o;
    }

    private static JsonObject error(int code, String name) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("error_code", code);
        o.addProperty("error_name", name);
        return o;
    }

    private static JsonObject loginError(int code, String name) {
        JsonObject o = error(code, name);
        o.addProperty("message", name);
        return o;
    }

    /** Sends the JSON with "{base}" in its texts and links replaced by this server's address. */
    private static void reply(HttpExchange ex, String base, JsonObject json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(json).replace("{base}", base).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
