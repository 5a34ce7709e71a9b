package stubs;

import java.util.Map;

/** Stand-in paths of the user settings: viewUserPref.do, saveUserPref.do. */
final class SettingRoutes implements StandInServer.Routes {
    /** The push switches PushSettingFragment reads and sends back. */
    static final String[] PUSH_KEYS = {"push_attend_yn", "push_middle_yn", "push_leave_yn", "push_auth_yn", "push_notify_yn",
            "push_supplement_yn", "push_objection_yn", "push_change_plan_yn", "push_caution_yn", "push_etc_yn"};

    @Override
    public Object route(StandInServer s, String path, Map<String, String> p) throws JSONException {
        return switch (path) {
            case "/sacApp2/viewUserPref.do" -> viewUserPref(s, p);
            case "/sacApp2/saveUserPref.do" -> saveUserPref(s, p);
            default -> null;
        };
    }

    // POST token → value: the student's switches, Y or N each (all Y until first saved).
    private static JSONObject viewUserPref(StandInServer s, Map<String, String> p) throws JSONException {
        StandInServer.Session session = s.session(p);
        if (session == null) return StandInServer.fail("error.api.tokeninvalid");
        return StandInServer.ok(prefs(session.student()));
    }

    // POST token + every push key as Y or N → stored for the student.
    private static JSONObject saveUserPref(StandInServer s, Map<String, String> p) throws JSONException {
        StandInServer.Session session = s.session(p);
        if (session == null) return StandInServer.fail("error.api.tokeninvalid");
        JSONObject saved = new JSONObject();
        for (String k : PUSH_KEYS) {
            String v = p.getOrDefault(k, "");
            if (!v.equals("Y") && !v.equals("N")) return StandInServer.fail("error.api.param_check");
            saved.put(k, v);
        }
        session.student().row.put("push_pref", saved);
        return StandInServer.ok("");
    }

    /** The student's stored switches (kept in the student's row of this server). */
    private static JSONObject prefs(StandInServer.Student student) throws JSONException {
        JSONObject saved = student.row.optJSONObject("push_pref");
        if (saved != null) return saved;
        JSONObject all = new JSONObject();
        for (String k : PUSH_KEYS) all.put(k, "Y");
        return all;
    }
}
