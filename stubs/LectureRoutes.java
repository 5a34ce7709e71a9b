package stubs;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static stubs.StandInServer.fail;
import static stubs.StandInServer.key;
import static stubs.StandInServer.ok;

/**
 * Stand-in paths of the attendance detail and objections: attendDetail.do, objectionDetail.do,
 * objection.do, objectionCancel.do. Objections live in the university's "objections" rows
 * (user_id, lecture_no, class_no, lecture_week); uploaded files go to s.files for fileDownload.do.
 */
final class LectureRoutes implements StandInServer.Routes {
    @Override
    public Object route(StandInServer s, String path, Map<String, String> p) throws JSONException {
        return switch (path) {
            case "/sacApp2/attendDetail.do" -> attendDetail(s, p);
            case "/sacApp2/objectionDetail.do" -> objectionDetail(s, p);
            case "/sacApp2/objection.do" -> objection(s, p);
            case "/sacApp2/objectionCancel.do" -> objectionCancel(s, p);
            default -> null;
        };
    }

    // POST token, lno, locale → value: the student's attendance rows of the lecture (class_no, lecture_week, attend_type, objection_status).
    private JSONObject attendDetail(StandInServer s, Map<String, String> p) throws JSONException {
        StandInServer.Session session = s.session(p);
        if (session == null) return fail("error.api.tokeninvalid");
        List<String[]> rows = new ArrayList<>();
        for (Map.Entry<String, JSONObject> e : session.student().attendance.entrySet()) {
            String[] k = e.getKey().split("/");
            if (k[0].equals(p.get("lno"))) rows.add(new String[]{k[1], k[2], e.getValue().optString("attend_type")});
        }
        rows.sort(Comparator.<String[]>comparingInt(r -> Integer.parseInt(r[1])).thenComparingInt(r -> Integer.parseInt(r[0])));
        JSONArray value = new JSONArray();
        for (String[] r : rows) {
            JSONObject o = find(session, p.get("lno"), r[0], r[1]);
            value.put(new JSONObject().put("class_no", r[0]).put("lecture_week", r[1]).put("attend_type", r[2])
                    .put("objection_status", o == null ? "1" : o.optString("objection_status")));
        }
        return ok(value);
    }

    // POST token, lno, cno, lecture_week, objection_status, user_type, locale → value: the objection (status 1 when none),
    // beside it objection_cd_list, attach_show_yn and the stored attach_file.
    private JSONObject objectionDetail(StandInServer s, Map<String, String> p) throws JSONException {
        StandInServer.Session session = s.session(p);
        if (session == null) return fail("error.api.tokeninvalid");
        JSONObject o = find(session, p.get("lno"), p.get("cno"), p.get("lecture_week"));
        JSONObject value = new JSONObject().put("objection_status", o == null ? "1" : o.optString("objection_status"));
        if (o != null) value.put("objection_cd", o.optString("objection_cd")).put("objection_detail", o.optString("objection_detail"))
                .put("objection_reply", o.optString("objection_reply"));
        return ok(value).put("objection_cd_list", session.student().univ.row.getJSONArray("objection_codes"))
                .put("attach_show_yn", "Y").put("attach_file", o == null ? new JSONArray() : o.getJSONArray("attach_file"));
    }

    // POST token, lno, cno, lecture_week, objection_cd, objection_detail, attend_type, is_cascade_yn, objection_attach
    // (JSON array of fileName, fileExt, fileType, fileSize, fileContent "data:<mime>;base64,<data>") → result 1; status becomes 2.
    private JSONObject objection(StandInServer s, Map<String, String> p) throws JSONException {
        StandInServer.Session session = s.session(p);
        if (session == null) return fail("error.api.tokeninvalid");
        String lno = p.get("lno"), cno = p.get("cno"), week = p.get("lecture_week");
        if (!session.student().attendance.containsKey(key(lno, cno, week))) return fail("error.api.attend_info_is_null");
        if (find(session, lno, cno, week) != null) return fail("error.api.already_processed");
        String code = p.getOrDefault("objection_cd", ""), detail = p.getOrDefault("objection_detail", "").trim();
        JSONArray codes = session.student().univ.row.getJSONArray("objection_codes");
        boolean known = false;
        for (int i = 0; i < codes.length(); i++) known |= codes.getJSONObject(i).getString("code").equals(code);
        if (!known || detail.isEmpty()) return fail("error.api.param_check");

        JSONArray attach = new JSONArray(p.getOrDefault("objection_attach", "[]"));
        String fileId = String.format("O%08x", s.random.nextInt());
        JSONArray stored = new JSONArray();
        for (int i = 0; i < attach.length(); i++) {
            String content = attach.getJSONObject(i).getString("fileContent");
            String fileNo = String.valueOf(i + 1);
            s.files.put(key(fileId, fileNo), Base64.getMimeDecoder().decode(content.substring(content.indexOf(',') + 1)));
            stored.put(new JSONObject().put("file_no", fileNo).put("file_id", fileId).put("file_name", attach.getJSONObject(i).getString("fileName")));
        }
        session.student().univ.row.getJSONArray("objections").put(new JSONObject().put("user_id", session.student().id())
                .put("lecture_no", lno).put("class_no", cno).put("lecture_week", week).put("objection_status", "2")
                .put("objection_cd", code).put("objection_detail", detail).put("objection_reply", "").put("attach_file", stored));
        return new JSONObject().put("result", 1);
    }

    // POST token, lno, cno, lecture_week, user_type → result 1 and the objection and its files are gone; only while processing (2).
    private JSONObject objectionCancel(StandInServer s, Map<String, String> p) throws JSONException {
        StandInServer.Session session = s.session(p);
        if (session == null) return fail("error.api.tokeninvalid");
        JSONObject o = find(session, p.get("lno"), p.get("cno"), p.get("lecture_week"));
        if (o == null || !"2".equals(o.optString("objection_status"))) return fail("error.api.objection_is_finished");
        JSONArray list = session.student().univ.row.getJSONArray("objections");
        for (int i = 0; i < list.length(); i++) if (list.get(i) == o) list.remove(i);
        JSONArray files = o.getJSONArray("attach_file");
        for (int i = 0; i < files.length(); i++) s.files.remove(key(files.getJSONObject(i).getString("file_id"), files.getJSONObject(i).getString("file_no")));
        return new JSONObject().put("result", 1);
    }

    private static JSONObject find(StandInServer.Session session, String lno, String cno, String week) throws JSONException {
        JSONArray list = session.student().univ.row.getJSONArray("objections");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            if (o.optString("user_id").equals(session.student().id()) && o.optString("lecture_no").equals(lno)
                    && o.optString("class_no").equals(cno) && o.optString("lecture_week").equals(week)) return o;
        }
        return null;
    }
}
