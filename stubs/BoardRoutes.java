package stubs;

import java.time.LocalDateTime;
import java.util.Map;

/**
 * Stand-in paths of the notices and the QnA board. State lives in the university's seed rows:
 * a notice's "read_by" (user ids), an article's "replies" (a removed one keeps delete_yn Y).
 */
final class BoardRoutes implements StandInServer.Routes {
    @Override
    public Object route(StandInServer s, String path, Map<String, String> p) throws JSONException {
        return switch (path) {
            case "/sacApp2/notifyList.do" -> notifyList(s, p);
            case "/sacApp2/notifyDetail.do" -> notifyDetail(s, p);
            case "/sacApp2/qnaList.do" -> qnaList(s, p);
            case "/sacApp2/qnaContents.do" -> qnaContents(s, p);
            case "/sacApp2/qnaWrite.do" -> qnaWrite(s, p);
            case "/sacApp2/qnaWriteReply.do" -> writeReply(s, p);
            case "/sacApp2/qnaModifyReply.do" -> changeReply(s, p, false);
            case "/sacApp2/qnaRemoveReply.do" -> changeReply(s, p, true);
            default -> null;
        };
    }

    // POST token, locale → value: the notices with read_yn (a boolean, as NoticeFragment reads it); none → result 2.
    private static JSONObject notifyList(StandInServer s, Map<String, String> p) throws JSONException {
        StandInServer.Session session = s.session(p);
        if (session == null) return StandInServer.fail("error.api.tokeninvalid");
        JSONArray notices = rows(session, "notices"), list = new JSONArray();
        for (int i = 0; i < notices.length(); i++) {
            JSONObject n = notices.getJSONObject(i);
            JSONArray files = n.optJSONArray("attach_file");
            list.put(new JSONObject().put("notify_no", n.getInt("notify_no"))
                    .put("notify_type", n.optString("notify_type"))
                    .put("notify_title", n.optString("notify_title"))
                    .put("notify_date", n.optString("notify_date"))
                    .put("file_yn", files != null && files.length() > 0 ? "1" : "0")
                    .put("read_yn", contains(n.optJSONArray("read_by"), session.student().id())));
        }
        return list.length() == 0 ? new JSONObject().put("result", 2) : StandInServer.ok(list);
    }

    // POST notify_no, token, locale → value: title, body, sender; attach_file beside it. Marks it read.
    private static JSONObject notifyDetail(StandInServer s, Map<String, String> p) throws JSONException {
        StandInServer.Session session = s.session(p);
        if (session == null) return StandInServer.fail("error.api.tokeninvalid");
        JSONObject n = find(rows(session, "notices"), "notify_no", p.get("notify_no"));
        if (n == null) return StandInServer.fail("error.api.data_not_found");
        if (!contains(n.optJSONArray("read_by"), session.student().id())) {
            if (n.optJSONArray("read_by") == null) n.put("read_by", new JSONArray());
            n.getJSONArray("read_by").put(session.student().id());
        }
        JSONArray files = new JSONArray(), attached = n.optJSONArray("attach_file");
        for (int i = 0; attached != null && i < attached.length(); i++) {
            JSONObject f = attached.getJSONObject(i);
            files.put(new JSONObject().put("file_no", f.getString("file_no")).put("file_id", f.getString("file_id"))
                    .put("file_name", f.getString("file_name")));
        }
        return StandInServer.ok(new JSONObject().put("notify_title", n.optString("notify_title"))
                .put("notify_body", n.optString("notify_body"))
                .put("notify_sender_nm", n.optString("notify_sender_nm"))).put("attach_file", files);
    }

    // POST token, bbsType=qna, locale → value: the articles, newest first, with the keys QnaArticleRowItem holds.
    private static JSONObject qnaList(StandInServer s, Map<String, String> p) throws JSONException {
        StandInServer.Session session = s.session(p);
        if (session == null) return StandInServer.fail("error.api.tokeninvalid");
        if (!"qna".equals(p.get("bbsType"))) return StandInServer.fail("error.api.param_check");
        JSONArray articles = rows(session, "qna"), list = new JSONArray();
        for (int i = articles.length() - 1; i >= 0; i--) {
            JSONObject a = articles.getJSONObject(i), row = new JSONObject();
            for (String k : new String[]{"bbs_no", "bbs_title", "write_user_nm", "write_date", "notice_yn"}) row.put(k, a.get(k));
            int alive = 0;
            for (int j = 0; j < a.getJSONArray("replies").length(); j++)
                if ("N".equals(a.getJSONArray("replies").getJSONObject(j).optString("delete_yn"))) alive++;
            list.put(row.put("reply_count", alive));
        }
        return StandInServer.ok(list);
    }

    // POST token, bbsType, bbsNo, locale → value: the article with reply_data (parent_reply_no null for a root).
    private static JSONObject qnaContents(StandInServer s, Map<String, String> p) throws JSONException {
        StandInServer.Session session = s.session(p);
        if (session == null) return StandInServer.fail("error.api.tokeninvalid");
        JSONObject a = article(session, p);
        if (a == null) return StandInServer.fail("error.api.data_not_found");
        JSONObject value = new JSONObject();
        for (String k : new String[]{"bbs_no", "bbs_title", "write_user_nm", "notice_yn", "bbs_contents", "write_date"}) value.put(k, a.get(k));
        return StandInServer.ok(value.put("reply_data", a.getJSONArray("replies")));
    }

    // POST token, bbsType=qna, bbsTitle, bbsContents, locale → result 1 once stored.
    private static JSONObject qnaWrite(StandInServer s, Map<String, String> p) throws JSONException {
        StandInServer.Session session = s.session(p);
        if (session == null) return StandInServer.fail("error.api.tokeninvalid");
        String title = p.getOrDefault("bbsTitle", "").trim(), contents = p.getOrDefault("bbsContents", "").trim();
        if (!"qna".equals(p.get("bbsType")) || title.isEmpty() || contents.isEmpty()) return StandInServer.fail("error.api.param_check");
        JSONArray articles = rows(session, "qna");
        JSONObject row = session.student().row;
        articles.put(new JSONObject().put("bbs_no", nextNo(articles, "bbs_no")).put("bbs_title", title)
                .put("write_user_nm", row.optString("user_nm")).put("write_user_no", row.optString("user_no"))
                .put("notice_yn", "N").put("bbs_contents", contents).put("write_date", now(s)).put("replies", new JSONArray()));
        return StandInServer.ok("");
    }

    // POST token, bbsType, bbsNo, parentReplyNo ("" = on the article), replyContents, locale → result 1 once stored.
    private static JSONObject writeReply(StandInServer s, Map<String, String> p) throws JSONException {
        StandInServer.Session session = s.session(p);
        if (session == null) return StandInServer.fail("error.api.tokeninvalid");
        JSONObject a = article(session, p);
        String contents = p.getOrDefault("replyContents", "").trim(), parentNo = p.getOrDefault("parentReplyNo", "");
        if (a == null) return StandInServer.fail("error.api.data_not_found");
        if (contents.isEmpty()) return StandInServer.fail("error.api.param_check");
        JSONArray replies = a.getJSONArray("replies");
        JSONObject parent = parentNo.isEmpty() ? null : find(replies, "reply_no", parentNo);
        if (!parentNo.isEmpty() && (parent == null || !"N".equals(parent.optString("delete_yn")))) return StandInServer.fail("error.api.data_not_found");
        JSONObject row = session.student().row;
        replies.put(new JSONObject().put("reply_no", nextNo(replies, "reply_no"))
                .put("parent_reply_no", parent == null ? JSONObject.NULL : parent.get("reply_no"))
                .put("reply_contents", contents).put("delete_yn", "N").put("reply_write_user_nm", row.optString("user_nm"))
                .put("reply_write_date", now(s)).put("user_no", row.optString("user_no")));
        return StandInServer.ok("");
    }

    // POST token, bbsType, bbsNo, replyNo, (replyContents,) locale → result 1; only the writer's own live reply.
    private static JSONObject changeReply(StandInServer s, Map<String, String> p, boolean remove) throws JSONException {
        StandInServer.Session session = s.session(p);
        if (session == null) return StandInServer.fail("error.api.tokeninvalid");
        JSONObject a = article(session, p);
        JSONObject reply = a == null ? null : find(a.getJSONArray("replies"), "reply_no", p.get("replyNo"));
        String contents = p.getOrDefault("replyContents", "").trim();
        if (reply == null) return StandInServer.fail("error.api.data_not_found");
        if (!reply.optString("user_no").equals(session.student().row.optString("user_no"))) return StandInServer.fail("error.api.auth_is_empty");
        if (!"N".equals(reply.optString("delete_yn"))) return StandInServer.fail("error.api.already_processed");
        if (remove) reply.put("delete_yn", "Y");
        else if (contents.isEmpty()) return StandInServer.fail("error.api.param_check");
        else reply.put("reply_contents", contents);
        return StandInServer.ok("");
    }

    private static JSONArray rows(StandInServer.Session session, String key) throws JSONException {
        JSONObject univ = session.student().univ.row;
        if (univ.optJSONArray(key) == null) univ.put(key, new JSONArray());
        return univ.getJSONArray(key);
    }

    private static JSONObject article(StandInServer.Session session, Map<String, String> p) throws JSONException {
        return "qna".equals(p.get("bbsType")) ? find(rows(session, "qna"), "bbs_no", p.get("bbsNo")) : null;
    }

    private static JSONObject find(JSONArray rows, String key, String no) throws JSONException {
        for (int i = 0; i < rows.length(); i++)
            if (String.valueOf(rows.getJSONObject(i).opt(key)).equals(no)) return rows.getJSONObject(i);
        return null;
    }

    private static int nextNo(JSONArray rows, String key) throws JSONException {
        int max = 0;
        for (int i = 0; i < rows.length(); i++) max = Math.max(max, rows.getJSONObject(i).getInt(key));
        return max + 1;
    }

    private static boolean contains(JSONArray ids, String id) throws JSONException {
        for (int i = 0; ids != null && i < ids.length(); i++) if (id.equals(ids.getString(i))) return true;
        return false;
    }

    private static String now(StandInServer s) {
        return LocalDateTime.now(s.clock).format(StandInServer.STAMP);
    }
}
