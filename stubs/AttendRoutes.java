package stubs;

import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;
import static stubs.StandInServer.STAMP;
import static stubs.StandInServer.fail;
import static stubs.StandInServer.key;

/** Stand-in paths of the home screen and attendance check: getInfo.do, attendCheck.do. */
final class AttendRoutes implements StandInServer.Routes {
    private static final String[] LECTURE_KEYS = {"lecture_no", "class_no", "lecture_type", "day_week", "start_time", "end_time",
            "attend_smin", "attend_emin", "later_min", "out_smin", "out_emin", "curriculum_nm", "room_cd", "room_nm", "teacher_nm",
            "attend_use_yn", "out_check_yn", "auto_attend_yn", "ap_type", "local_name", "b_maddr"};
    /** The state field of each attend_request_type (1 first, 2 middle, 3 leave, 4 auth code). */
    private static final String[] STATES = {null, "state_cd_attend", "state_cd_middle", "state_cd_leave", "state_cd_cert"};

    /** The memo key issued to each token by its first getInfo. */
    private final Map<String, String> keys = new HashMap<>();

    @Override
    public Object route(StandInServer s, String path, Map<String, String> p) throws JSONException {
        return switch (path) {
            case "/sacApp2/getInfo.do" -> getInfo(s, p);
            case "/sacApp2/attendCheck.do" -> attendCheck(s, p);
            default -> null;
        };
    }

    // POST token, device_id, last_update_date, lecture_year, lecture_term, ... → version (key, essential, latest, m_beacon),
    // weekdata/daydata (the student's lectures of the term / of today, with the recorded states), weekdownyn, daydownyn, extendsData.
    private JSONObject getInfo(StandInServer s, Map<String, String> p) throws JSONException {
        StandInServer.Session session = s.session(p);
        if (session == null) return fail("error.api.tokeninvalid");
        StandInServer.Student st = session.student();
        JSONObject u = st.univ.row;
        String memoKey = keys.computeIfAbsent(p.get("token"), t -> {
            byte[] bytes = new byte[16];
            s.random.nextBytes(bytes);
            return HexFormat.of().formatHex(bytes);
        });
        JSONObject version = new JSONObject().put("key", memoKey)
                .put("essential", new JSONObject().put("version", u.optString("essential_version", "1")))
                .put("latest", new JSONObject().put("version", u.optString("latest_version", "1")))
                .put("m_beacon", u.optJSONArray("m_beacon") == null ? new JSONArray() : u.getJSONArray("m_beacon"));

        JSONObject term = term(u, p.getOrDefault("lecture_year", ""), p.getOrDefault("lecture_term", ""));
        LocalDateTime now = LocalDateTime.now(s.clock);
        String today = String.valueOf(now.getDayOfWeek().getValue() % 7 + 1);
        JSONArray week = new JSONArray(), day = new JSONArray();
        boolean changed = false;
        String last = p.getOrDefault("last_update_date", "");
        for (JSONObject l : st.univ.lectures.values()) {
            if (!attends(l, st) || l.getInt("lecture_year") != term.getInt("lectureYear") || l.getInt("lecture_term") != term.getInt("lectureTerm")) continue;
            JSONObject row = new JSONObject().put("cur_week", term.getInt("currentWeek"));
            for (String k : LECTURE_KEYS) row.put(k, l.get(k));
            JSONObject record = st.attendance.get(key(l.getInt("lecture_no"), l.getInt("class_no"), term.getInt("currentWeek")));
            for (int i = 1; i < STATES.length; i++) row.put(STATES[i], state(record, i));
            changed |= record != null && record.optString("update_time").compareTo(last) >= 0;
            week.put(row);
            if (l.getString("day_week").equals(today)) day.put(row);
        }
        boolean newDay = last.isEmpty() || !last.startsWith(now.format(STAMP).substring(0, 8));
        JSONObject reply = new JSONObject().put("result", 1).put("version", version).put("weekdata", week).put("daydata", day)
                .put("weekdownyn", new JSONArray().put(new JSONObject().put("cur_week", term.getInt("currentWeek"))
                        .put("total_week", term.getInt("totalWeek")).put("download", newDay && !last.isEmpty() ? 1 : 0)))
                .put("daydownyn", new JSONArray().put(new JSONObject().put("day_download_yn", newDay || changed ? "Y" : "N")
                        .put("curr_time", now.format(STAMP))));
        JSONArray notices = u.optJSONArray("global_notices");
        if (notices != null) reply.put("extendsData", new JSONObject().put("global_notify_value", notices));
        return reply;
    }

    // POST token, lno, cno, lecture_week, memo, attend_request_type, err_date, auth_code or ap_type/local_name/bc_maddr40|30, ...
    // → result 1 with value (text.api.*), attend_type, attend_time, attend_result_list; result 0 with value error.api.*.
    private JSONObject attendCheck(StandInServer s, Map<String, String> p) throws JSONException {
        StandInServer.Session session = s.session(p);
        if (session == null) return fail("error.api.tokeninvalid");
        StandInServer.Student st = session.student();
        int lno, cno, type;
        try {
            lno = Integer.parseInt(p.get("lno"));
            cno = Integer.parseInt(p.get("cno"));
            type = Integer.parseInt(p.get("attend_request_type"));
        } catch (NumberFormatException e) {
            return fail("error.api.param_check");
        }
        if (type < 1 || type > 4) return fail("error.api.param_check");
        if (!(st.id() + session.device() + lno + cno).equals(decrypt(keys.get(p.get("token")), p.getOrDefault("memo", ""))))
            return fail("error.api.param_check");
        JSONObject l = st.univ.lectures.get(key(lno, cno));
        if (l == null || !attends(l, st)) return fail("error.api.attend_info_is_null");
        int week = term(st.univ.row, String.valueOf(l.getInt("lecture_year")), String.valueOf(l.getInt("lecture_term"))).getInt("currentWeek");
        if (!String.valueOf(week).equals(p.get("lecture_week"))) return fail("error.api.attend_info_is_null");

        String errDate = p.getOrDefault("err_date", "");
        LocalDateTime at;
        try {
            at = errDate.isEmpty() ? LocalDateTime.now(s.clock) : LocalDateTime.parse(errDate, STAMP);
        } catch (RuntimeException e) {
            return fail("error.api.param_check");
        }
        if (!l.getString("day_week").equals(String.valueOf(at.getDayOfWeek().getValue() % 7 + 1))) return fail("error.api.attendance_not_time");
        LocalDateTime start = at.toLocalDate().atTime(LocalTime.parse(l.getString("start_time")));
        LocalDateTime end = at.toLocalDate().atTime(LocalTime.parse(l.getString("end_time")));
        if (type == 3 && !"Y".equals(l.getString("out_check_yn"))) return fail("error.api.no_out_check");
        LocalDateTime from = type == 3 ? end.minusMinutes(min(l, "out_smin")) : start.minusMinutes(min(l, "attend_smin"));
        LocalDateTime to = end.plusMinutes(min(l, type == 2 ? "attend_emin" : "out_emin"));
        if (at.isBefore(from) || at.isAfter(to)) return fail("error.api.attendance_not_time");

        if (type == 4 ? !l.getString("auth_code").equals(p.get("auth_code")) : !inRoom(l, p))
            return fail(type == 4 ? "error.api.auth_code_incorrect" : "error.api.room_is_different");
        String recordKey = key(lno, cno, week);
        JSONObject record = st.attendance.get(recordKey);
        if (!"0".equals(state(record, type))) return fail("error.api.already_processed");
        if ((type == 2 || type == 3) && (record == null || record.optString("attend_type").isEmpty()))
            return fail(type == 2 ? "error.api.middle_check_no_start" : "error.api.attend_info_is_null");

        int attendType;
        String value;
        if (type == 2) {
            attendType = 5;
            value = "text.api.middle_check_success";
        } else if (type == 3) {
            attendType = 4;
            value = "text.api.check_out_success";
        } else {
            LocalDateTime onTime = start.plusMinutes(min(l, "attend_emin"));
            attendType = !at.isAfter(onTime) ? 1 : !at.isAfter(onTime.plusMinutes(min(l, "later_min"))) ? 2 : 3;
            value = (attendType == 1 ? "text.api.attend_" : attendType == 2 ? "text.api.lateness_" : "text.api.absence_")
                    + (errDate.isEmpty() ? "check" : "processed");
        }
        if (record == null) {
            record = new JSONObject().put("user_id", st.id()).put("lecture_no", lno).put("class_no", cno).put("lecture_week", week);
            st.attendance.put(recordKey, record);
        }
        if (type == 1 || type == 4) record.put("attend_type", attendType);
        record.put(STATES[type], String.valueOf(attendType)).put("update_time", LocalDateTime.now(s.clock).format(STAMP));
        return new JSONObject().put("result", 1).put("value", value).put("attend_type", attendType).put("attend_time", at.format(STAMP))
                .put("attend_result_list", new JSONArray().put(new JSONObject().put("class_no", cno).put("attend_type", attendType)));
    }

    /** The recorded state of a request type; the first check and the auth code both count the attendance. */
    private static String state(JSONObject record, int type) {
        if (record == null) return "0";
        return record.optString(STATES[type], type == 1 || type == 4 ? record.optString("attend_type", "0") : "0");
    }

    /** The found beacon: the lecture's ap_type, and its name among local_name or its MAC among b_maddr. */
    private static boolean inRoom(JSONObject l, Map<String, String> p) throws JSONException {
        if (!l.getString("ap_type").equalsIgnoreCase(p.getOrDefault("ap_type", ""))) return false;
        String name = p.getOrDefault("local_name", ""), mac = p.getOrDefault("bc_maddr40", p.getOrDefault("bc_maddr30", ""));
        JSONArray names = l.getJSONArray("local_name"), macs = l.getJSONArray("b_maddr");
        for (int i = 0; i < names.length(); i++) if (!name.isEmpty() && name.contains(names.getString(i))) return true;
        for (int i = 0; i < macs.length(); i++) if (macs.getString(i).equalsIgnoreCase(mac)) return true;
        return false;
    }

    private static boolean attends(JSONObject l, StandInServer.Student st) throws JSONException {
        JSONArray students = l.getJSONArray("students");
        for (int i = 0; i < students.length(); i++) if (students.getString(i).equals(st.id())) return true;
        return false;
    }

    /** The chosen term, or the current one when none is chosen. */
    private static JSONObject term(JSONObject u, String year, String term) throws JSONException {
        JSONArray terms = u.getJSONArray("year_terms");
        JSONObject current = terms.getJSONObject(terms.length() - 1);
        for (int i = 0; i < terms.length(); i++) {
            JSONObject t = terms.getJSONObject(i);
            if (year.equals(String.valueOf(t.getInt("lectureYear"))) && term.equals(String.valueOf(t.getInt("lectureTerm")))) return t;
            if ("Y".equals(t.optString("currentYn"))) current = t;
        }
        return current;
    }

    private static long min(JSONObject l, String k) {
        return Long.parseLong(l.optString(k, "0").isEmpty() ? "0" : l.optString(k, "0"));
    }

    /** The server's side of the app's AESHelper: AES/CBC/PKCS5Padding, key SHA-256 of the issued key, IV MD5 of "". */
    private static String decrypt(String memoKey, String memoHex) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(memoKey.getBytes(UTF_8)), "AES"),
                    new IvParameterSpec(MessageDigest.getInstance("MD5").digest(new byte[0])));
            return new String(c.doFinal(HexFormat.of().parseHex(memoHex)), UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
