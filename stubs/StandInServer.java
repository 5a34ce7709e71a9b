/*
 * StandInServer: a stand-in for the servers the app talks to, which cannot be reached here:
 * the university server ({url}/sacApp2/*.do, {url}/sacApp/images/icon.png), the customer
 * (university) list, the quiz server and the time server. It is NOT the real thing: one small
 * in-memory server on 127.0.0.1, seeded from stubs/data.json, started in-process by the tests
 * and by the README's start. Every university in its customer list carries the stand-in's own
 * address as customer_url and quiz_url, so all of the app's calls reach it.
 *
 * It answers each path in the shape its caller in src/main/java reads and does the work itself
 * (tokens issued, checked and rotated; codes issued and checked; state kept per student).
 * No SMS can go out: an issued device auth code is printed to stdout and kept for lastAuthCode.
 *
 * Start, login and the shared state are here; each area's paths are in its own Routes class
 * (AttendRoutes, SettingRoutes, LectureRoutes, BoardRoutes, QuizRoutes): a path method takes the
 * parsed parameters and returns a JSONObject (sent as JSON), a Raw (sent as is) or null (404).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class StandInServer {

    /** Path of RegistUnivFragment's fixed customer-list URL. */
    public static final String CUSTOMER_LIST_PATH = "/api/ucheck/customer/list.do";
    /** Path of AttendanceCheckingDialog's fixed time-server URL. */
    public static final String TIME_PATH = "/api/ucheck/date/get.do";

    private static final String[] CUSTOMER_KEYS = {"customer_code", "customer_name", "customer_ename",
            "mobile_open_yn", "customer_contacts", "kakao_pf_yn", "kakao_pf_url", "fingerprint_use_yn",
            "authcode_use_yn", "home_url", "pro_native_yn", "quiz_yn"};
    private static final Duration AUTH_CODE_LIFETIME = Duration.ofSeconds(180);
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    /** A reply sent as is, for paths that do not answer JSON. */
    record Raw(String type, byte[] body) {}

    record Session(Student student, String device) {}

    static final class University {
        final JSONObject row;
        /** Lecture rows by lectureKey(lecture_no, class_no). */
        final Map<String, JSONObject> lectures = new LinkedHashMap<>();

        University(JSONObject row) throws JSONException {
            this.row = row;
            JSONArray list = row.optJSONArray("lectures");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject l = list.getJSONObject(i);
                if (lectures.put(key(l.getInt("lecture_no"), l.getInt("class_no")), l) != null)
                    throw new IllegalStateException("duplicate lecture " + l.getInt("lecture_no") + "/" + l.getInt("class_no"));
            }
        }

        String code() {
            return row.optString("customer_code");
        }
    }

    static final class Student {
        final JSONObject row;
        final University univ;
        /** Attendance results by key(lecture_no, class_no, lecture_week); seeded from attendance_history. */
        final Map<String, JSONObject> attendance = new LinkedHashMap<>();
        String pushToken;
        String authCode;
        Instant authIssued;
        boolean authUsed;
        String verifiedDevice;

        Student(JSONObject row, University univ) {
            this.row = row;
            this.univ = univ;
        }

        String id() {
            return row.optString("user_id");
        }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    final Map<String, University> universities = new LinkedHashMap<>();
    final Map<String, Student> students = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    /** Stored attachments (notices' seed files and uploaded objection files) by key(file_id, file_no). */
    final Map<String, byte[]> files = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    volatile Clock clock = Clock.systemDefaultZone();

    private StandInServer(JSONObject data) throws IOException, JSONException {
        JSONArray list = data.getJSONArray("universities");
        for (int i = 0; i < list.length(); i++) {
            University u = new University(list.getJSONObject(i));
            universities.put(u.code(), u);
            JSONArray rows = u.row.getJSONArray("students");
            for (int j = 0; j < rows.length(); j++) {
                Student s = new Student(rows.getJSONObject(j), u);
                if (students.put(s.id(), s) != null) throw new IllegalStateException("duplicate user_id " + s.id());
            }
            JSONArray history = u.row.optJSONArray("attendance_history");
            for (int j = 0; history != null && j < history.length(); j++) {
                JSONObject h = history.getJSONObject(j);
                students.get(h.getString("user_id")).attendance
                        .put(key(h.getInt("lecture_no"), h.getInt("class_no"), h.getInt("lecture_week")), h);
            }
        }
        for (University u : universities.values()) {
            JSONArray notices = u.row.optJSONArray("notices");
            for (int i = 0; notices != null && i < notices.length(); i++) {
                JSONArray attached = notices.getJSONObject(i).optJSONArray("attach_file");
                for (int j = 0; attached != null && j < attached.length(); j++) {
                    JSONObject f = attached.getJSONObject(j);
                    files.put(key(f.getString("file_id"), f.getString("file_no")), Base64.getDecoder().decode(f.getString("content")));
                }
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    /** Loads stubs/data.json (relative to the working directory) and starts on a free port. */
    public static StandInServer start() {
        return start(Path.of("stubs", "data.json"));
    }

    public static StandInServer start(Path dataFile) {
        try {
            StandInServer server = new StandInServer(new JSONObject(Files.readString(dataFile, UTF_8)));
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException("bad seed data in " + dataFile, e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String customerListUrl() {
        return url() + CUSTOMER_LIST_PATH;
    }

    public String timeUrl() {
        return url() + TIME_PATH;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The clock of the time server and of auth-code expiry; tests may move it. */
    public void setClock(Clock clock) {
        this.clock = clock;
    }

    /** The last device auth code issued to the student (also printed), or null. */
    public synchronized String lastAuthCode(String userId) {
        Student s = students.get(userId);
        return s == null ? null : s.authCode;
    }

    /** The device the student last verified with an auth code, or null. */
    public synchronized String verifiedDevice(String userId) {
        Student s = students.get(userId);
        return s == null ? null : s.verifiedDevice;
    }

    /** The push (FCM) token the student's app stored through setGcmId.do, or null. */
    public synchronized String pushToken(String userId) {
        Student s = students.get(userId);
        return s == null ? null : s.pushToken;
    }

    /** The student's live session token, or null. */
    public synchronized String currentToken(String userId) {
        return sessions.entrySet().stream().filter(e -> e.getValue().student().id().equals(userId))
                .map(Map.Entry::getKey).findFirst().orElse(null);
    }

    /** Ends the student's sessions, as a server-side expiry would. */
    public synchronized void revokeTokens(String userId) {
        sessions.values().removeIf(s -> s.student().id().equals(userId));
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            Object reply;
            try {
                Map<String, String> p = params(ex);
                synchronized (this) {
                    reply = route(ex.getRequestURI().getPath(), p);
                }
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(UTF_8));
                return;
            }
            if (reply instanceof JSONObject json) send(ex, 200, "application/json; charset=UTF-8", json.toString().getBytes(UTF_8));
            else if (reply instanceof Raw raw) send(ex, 200, raw.type(), raw.body());
            else send(ex, 404, "text/plain; charset=UTF-8", "not found".getBytes(UTF_8));
        }
    }

    private Object route(String path, Map<String, String> p) throws JSONException {
        return switch (path) {
            case CUSTOMER_LIST_PATH -> customerList(p);
            case TIME_PATH -> serverTime(p);
            case "/sacApp2/login.do" -> login(p);
            case "/sacApp2/refreshToken.do" -> refreshToken(p);
            case "/sacApp2/authCode.do" -> authCode(p);
            case "/sacApp2/setGcmId.do" -> setGcmId(p);
            case "/sacApp2/selectYearTerm.do" -> selectYearTerm(p);
            case "/sacApp/images/icon.png" -> new Raw("image/png", Icon.PNG);
            case "/sacApp2/fileDownload.do" -> fileDownload(p);
            default -> {
                for (Routes area : AREAS) {
                    Object reply = area.route(this, path, p);
                    if (reply != null) yield reply;
                }
                yield null;
            }
        };
    }

    /** One area's paths: the reply for the path, or null when the path is not this area's. */
    interface Routes {
        Object route(StandInServer s, String path, Map<String, String> p) throws JSONException;
    }

    private static final Routes[] AREAS = {new AttendRoutes(), new SettingRoutes(), new LectureRoutes(), new BoardRoutes(), new QuizRoutes()};

    // POST is_dev_yn, locale → value: the universities, each pointing at this server.
    private JSONObject customerList(Map<String, String> p) throws JSONException {
        JSONArray list = new JSONArray();
        for (University u : universities.values()) {
            JSONObject c = new JSONObject();
            for (String k : CUSTOMER_KEYS) c.put(k, u.row.optString(k));
            list.put(c.put("customer_url", url()).put("quiz_url", url()));
        }
        return ok(list);
    }

    // GET (university_code) → value: the server's time, yyyyMMddHHmmss.
    private JSONObject serverTime(Map<String, String> p) throws JSONException {
        return ok(LocalDateTime.now(clock).format(STAMP));
    }

    // POST id, pwd, device_id, locale → value: the user keys with a new token; one session per student.
    private JSONObject login(Map<String, String> p) throws JSONException {
        Student s = students.get(p.getOrDefault("id", ""));
        if (s == null || !s.row.optString("pwd").equals(p.get("pwd"))) return fail("error.api.incorrect_id_pwd");
        sessions.values().removeIf(x -> x.student() == s);
        return ok(userValue(s, newSession(s, p.getOrDefault("device_id", ""))));
    }

    // POST token, is_rooted, locale → the same keys with a new token; the old one stops working.
    private JSONObject refreshToken(Map<String, String> p) throws JSONException {
        Session old = sessions.remove(p.getOrDefault("token", ""));
        if (old == null) return fail("error.api.tokeninvalid");
        return ok(userValue(old.student(), newSession(old.student(), old.device())));
    }

    // POST token, mobile_addr, authCode ("" = issue) → result, resultCd (LoginAuthCheckingDialog reads resultCd).
    private JSONObject authCode(Map<String, String> p) throws JSONException {
        Session session = session(p);
        if (session == null) return codeReply(0, "error.api.tokeninvalid");
        String device = p.getOrDefault("mobile_addr", "");
        if (!device.isEmpty() && !session.device().isEmpty() && !device.equals(session.device()))
            return codeReply(0, "error.api.incorrect_phone");
        Student s = session.student();
        String typed = p.getOrDefault("authCode", "").trim();
        Instant now = clock.instant();
        if (typed.isEmpty()) {
            s.authCode = String.format("%06d", random.nextInt(1_000_000));
            s.authIssued = now;
            s.authUsed = false;
            System.out.println("[stand-in] device auth code for " + s.id() + ": " + s.authCode);
            return codeReply(1, "");
        }
        if (s.authCode == null || s.authUsed) return codeReply(0, "error.api.no_generated_auth_code");
        if (Duration.between(s.authIssued, now).compareTo(AUTH_CODE_LIFETIME) > 0) return codeReply(0, "error.api.auth_code_timeout");
        if (!typed.equals(s.authCode)) return codeReply(0, "error.api.auth_code_incorrect");
        s.authUsed = true;
        s.verifiedDevice = device.isEmpty() ? session.device() : device;
        return codeReply(1, "text.api.success");
    }

    // POST token, gubun, locale, gcm_id → result 1 once stored.
    private JSONObject setGcmId(Map<String, String> p) throws JSONException {
        Session session = session(p);
        if (session == null) return fail("error.api.tokeninvalid");
        String gcmId = p.getOrDefault("gcm_id", "");
        if (gcmId.isEmpty()) return fail("error.api.param_check");
        session.student().pushToken = gcmId;
        return ok("");
    }

    // POST token, locale → value: the university's terms; errors in result_msg_cd.
    private JSONObject selectYearTerm(Map<String, String> p) throws JSONException {
        Session session = session(p);
        if (session == null) return failMsg("error.api.tokeninvalid");
        JSONArray terms = session.student().univ.row.optJSONArray("year_terms");
        if (terms == null || terms.length() == 0) return failMsg("error.api.data_not_found");
        JSONArray list = new JSONArray();
        for (int i = 0; i < terms.length(); i++) {
            JSONObject t = terms.getJSONObject(i);
            list.put(new JSONObject().put("seq", i + 1)
                    .put("lecture_year", t.getInt("lectureYear"))
                    .put("lecture_term", t.getInt("lectureTerm"))
                    .put("lecture_year_nm", t.getString("lectureYearNm"))
                    .put("current_yn", t.optString("currentYn", "N")));
        }
        return ok(list);
    }

    // GET file_id, file_no → the stored bytes; an unknown file is a 404.
    private Raw fileDownload(Map<String, String> p) {
        byte[] body = files.get(key(p.get("file_id"), p.get("file_no")));
        return body == null ? null : new Raw("application/octet-stream", body);
    }

    Session session(Map<String, String> p) {
        return sessions.get(p.getOrDefault("token", ""));
    }

    private String newSession(Student s, String device) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        sessions.put(token, new Session(s, device));
        return token;
    }

    private static JSONObject userValue(Student s, String token) throws JSONException {
        return new JSONObject().put("token", token)
                .put("role", s.row.optString("role", "S"))
                .put("user_id", s.id())
                .put("user_nm", s.row.optString("user_nm"))
                .put("user_no", s.row.optString("user_no"))
                .put("carrier_check", s.row.optString("carrier_check", "N"));
    }

    static JSONObject ok(Object value) throws JSONException {
        return new JSONObject().put("result", 1).put("value", value);
    }

    static JSONObject fail(String code) throws JSONException {
        return new JSONObject().put("result", 0).put("value", code);
    }

    static JSONObject failMsg(String code) throws JSONException {
        return new JSONObject().put("result", 0).put("result_msg_cd", code);
    }

    private static JSONObject codeReply(int result, String code) throws JSONException {
        return new JSONObject().put("result", result).put("resultCd", code);
    }

    static String key(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) sb.append(sb.length() == 0 ? "" : "/").append(part);
        return sb.toString();
    }

    /** The query string and, for a form POST, the body, URL-decoded as UTF-8; body values win. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        decodeForm(ex.getRequestURI().getRawQuery(), p);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || type.toLowerCase().startsWith("application/x-www-form-urlencoded"))
            decodeForm(new String(ex.getRequestBody().readAllBytes(), UTF_8), p);
        return p;
    }

    private static void decodeForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, UTF_8), URLDecoder.decode(value, UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    /** The university logo: a solid disc, drawn and PNG-encoded here. */
    private static final class Icon {
        static final byte[] PNG = disc(96, 0xFF1E5AA8);

        private static byte[] disc(int size, int argb) {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            double r = size / 2.0;
            for (int y = 0; y < size; y++) {
                pixels.write(0);
                for (int x = 0; x < size; x++) {
                    int c = Math.hypot(x + 0.5 - r, y + 0.5 - r) <= r - 1 ? argb : 0;
                    pixels.write(c >> 16);
                    pixels.write(c >> 8);
                    pixels.write(c);
                    pixels.write(c >>> 24);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(new byte[]{8, 6, 0, 0, 0}).array());
            chunk(png, "IDAT", deflate(pixels.toByteArray()));
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        }

        private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
            byte[] name = type.getBytes(US_ASCII);
            CRC32 crc = new CRC32();
            crc.update(name);
            crc.update(data);
            out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
            out.writeBytes(name);
            out.writeBytes(data);
            out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
        }

        private static byte[] deflate(byte[] data) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(out)) {
                z.write(data);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        }
    }
}
