/*
 * Exercises QnaBoardActivity's list, view and write modes against StandInServer, after setUp logs
 * in. The mode comes from the QNA_MODE extra; an intent without it opens the list. Because replies
 * arrive asynchronously, each helper waits for a visible sign that loading has finished: openList
 * counts RecyclerView children, openArticle matches the reply-count label, and ok matches a dialog
 * message. Server state is checked separately with Phone.post, using the token that login stored.
 */
package com.elvinex.attendance.ucheckplusstud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud.Activity.QnaBoardActivity;
import com.elvinex.attendance.ucheckplusstud.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud.VO_QnaBoard.QnaArticleRowItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;

import stubs.StandInServer;

/**
 * A tall screen lets every list row and reply be laid out at once. RecyclerView creates child
 * views only for rows on screen, so counting children only equals counting rows when all of them
 * fit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class QnaBoardTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        Phone.prepare();
        server = Phone.server();
        Phone.login(server, "HANBIT", "minjun", "minjun1234");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The token login() stored; the direct posts need it to act as the same user.
     */
    private static String token() {
        return UserInformation.getInstance(RuntimeEnvironment.getApplication()).getToken();
    }

    /**
     * Waits until the RecyclerView has exactly that many child views, meaning the load has
     * finished. It returns the controller so the caller can pause and resume the list.
     */
    private ActivityController<QnaBoardActivity> openList(int rows) {
        ActivityController<QnaBoardActivity> list = Robolectric.buildActivity(QnaBoardActivity.class).setup();
        RecyclerView rv = list.get().findViewById(R.id.qna_article_recycler_list);
        Phone.waitFor(() -> rv.getChildCount() == rows);
        return list;
    }

    private static QnaBoardActivity open(Intent intent) {
        return Robolectric.buildActivity(QnaBoardActivity.class, intent).setup().get();
    }

    /**
     * Only type 0 and bbs_no are set on the row item passed in view mode. The wait matches the
     * label exactly, so openArticle(3, 0) waits for "댓글 (0)".
     */
    private static QnaBoardActivity openArticle(int bbsNo, int replies) {
        QnaArticleRowItem item = new QnaArticleRowItem();
        item.type = 0;
        item.bbs_no = bbsNo;
        QnaBoardActivity view = open(new Intent(RuntimeEnvironment.getApplication(), QnaBoardActivity.class)
                .putExtra("QNA_MODE", QnaBoardActivity.QNA_MODE_VIEW).putExtra("QNA_ROW_ITEM", item));
        Phone.waitFor(() -> ((TextView) view.findViewById(R.id.qna_article_reply_count_label_tv)).getText().toString().equals("댓글 (" + replies + ")"));
        return view;
    }

    private static View reply(QnaBoardActivity view, int index) {
        // getChildAt answers null past the last reply, which callers use to wait for a new reply
        // to appear.
        return ((ViewGroup) view.findViewById(R.id.qna_article_reply_container_view_ll)).getChildAt(index);
    }

    private static String contents(View reply) {
        return ((EditText) reply.findViewById(R.id.qna_reply_contents_et)).getText().toString();
    }

    /** Waits for the dialog with this message and presses its positive button. */
    private static void ok(String message) {
        // Polls until the latest dialog is a showing AlertDialog with exactly this message.
        // Checking the message, not just any dialog, lets two calls in a row first confirm a
        // question and then dismiss the result.
        Phone.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles after the click so that whatever the click posted, such as a request or finish(),
        // runs before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONArray replies(int bbsNo) throws Exception {
        // Reads the article's stored replies straight from the server as the reply_data array.
        return Phone.post(server.url() + "/sacApp2/qnaContents.do", "bbsType=qna&locale=ko&bbsNo=" + bbsNo + "&token=" + token())
                .getJSONObject("value").getJSONArray("reply_data");
    }

    @Test
    public void qnaListShown() {
        // Three rows: the first is checked for title and date, a reply count in brackets follows
        // the second row's title, and the third row carries the notice marker.
        QnaBoardActivity list = openList(3).get();
        RecyclerView rv = list.findViewById(R.id.qna_article_recycler_list);
        View first = rv.getChildAt(0);
        assertEquals("인증번호 출석은 언제 쓰나요?", ((TextView) first.findViewById(R.id.qna_article_bbs_title_tv)).getText().toString());
        assertEquals("2026-12-01 14:00:00", ((TextView) first.findViewById(R.id.qna_article_write_date_tv)).getText().toString());
        assertTrue(Phone.texts(list).contains("비컨이 잡히지 않아요 [3]"));
        assertEquals("공지", ((TextView) rv.getChildAt(2).findViewById(R.id.qna_article_is_notice_yn_tv)).getText().toString());
    }

    @Test
    public void articleShownWithNestedReplies() {
        QnaBoardActivity list = openList(3).get();
        ((RecyclerView) list.findViewById(R.id.qna_article_recycler_list)).getChildAt(1).performClick();
        // Turned at once, the screen shows the same article.
        QnaBoardActivity view = Robolectric.buildActivity(QnaBoardActivity.class, shadowOf(list).getNextStartedActivity()).setup().recreate().get();
        // Four reply views mean the recreated screen has reloaded every reply.
        Phone.waitFor(() -> ((ViewGroup) view.findViewById(R.id.qna_article_reply_container_view_ll)).getChildCount() == 4);

        assertEquals("비컨이 잡히지 않아요", ((TextView) view.findViewById(R.id.qna_article_bbs_title_view_tv)).getText().toString());
        assertEquals("댓글 (4)", ((TextView) view.findViewById(R.id.qna_article_reply_count_label_tv)).getText().toString());
        // Answers are placed right under the reply they answer, so reply 4 comes before reply 3.
        // The arrow shows only on rows that are answers.
        String[] order = {"1", "2", "4", "3"};
        int[] arrow = {View.GONE, View.VISIBLE, View.VISIBLE, View.GONE};
        for (int i = 0; i < 4; i++) {
            assertEquals(order[i], ((TextView) reply(view, i).findViewById(R.id.qna_reply_no_tv)).getText().toString());
            assertEquals(arrow[i], reply(view, i).findViewById(R.id.rna_reply_arrow_iv).getVisibility());
        }
        // The first child of the third row, which holds reply 4, has a positive left margin; a
        // deeper answer is indented.
        View deepest = ((ViewGroup) reply(view, 2)).getChildAt(0);
        assertTrue(((LinearLayout.LayoutParams) deepest.getLayoutParams()).leftMargin > 0);
    }

    @Test
    public void articleWrittenAndListReloaded() throws Exception {
        ActivityController<QnaBoardActivity> list = openList(3);
        list.get().findViewById(R.id.qna_board_write_btn).performClick();
        // Pausing the list stands for the write screen covering it, so the later resume is what
        // triggers the reload.
        list.pause();
        QnaBoardActivity write = open(shadowOf(list.get()).getNextStartedActivity());
        ((EditText) write.findViewById(R.id.qna_board_write_title_form_et)).setText("출석 시간이 지났어요");
        ((EditText) write.findViewById(R.id.qna_board_write_contents_form_et)).setText("지각 처리는 어떻게 되나요?");
        write.findViewById(R.id.qna_board_write_save_btn).performClick();
        ok("글을 등록하시겠습니까?");
        ok("글을 등록했습니다.");
        // The second dialog's positive button closes the write screen.
        assertTrue(write.isFinishing());

        // The newest article comes first in qnaList's "value" array, and it carries the logged-in
        // user's name.
        JSONObject newest = Phone.post(server.url() + "/sacApp2/qnaList.do", "bbsType=qna&locale=ko&token=" + token())
                .getJSONArray("value").getJSONObject(0);
        assertEquals("출석 시간이 지났어요", newest.getString("bbs_title"));
        assertEquals("김민준", newest.getString("write_user_nm"));
        list.resume();
        RecyclerView rv = list.get().findViewById(R.id.qna_article_recycler_list);
        // The count rising from 3 to 4 shows the list reloaded on resume.
        Phone.waitFor(() -> rv.getChildCount() == 4);
    }

    @Test
    public void replyWrittenNestedEditedAndRemoved() throws Exception {
        // Article 3 starts with no replies, so the first reply sent lands at index 0.
        QnaBoardActivity view = openArticle(3, 0);
        ((EditText) view.findViewById(R.id.qna_article_reply_root_et)).setText("출석 버튼이 안 보이면 쓰나요?");
        view.findViewById(R.id.qna_article_reply_root_send_btn).performClick();
        ok("댓글을 등록하시겠습니까?");
        ok("댓글을 등록했습니다.");
        Phone.waitFor(() -> reply(view, 0) != null);

        // The re-reply button opens an input inside the reply row; the answer sent from it shows
        // at index 1 with the arrow.
        reply(view, 0).findViewById(R.id.qna_reply_re_reply_btn_tv).performClick();
        ((EditText) reply(view, 0).findViewById(R.id.qna_reply_re_reply_et)).setText("네, 비컨이 안 될 때요.");
        reply(view, 0).findViewById(R.id.qna_reply_re_reply_send_btn).performClick();
        ok("댓글을 등록하시겠습니까?");
        ok("댓글을 등록했습니다.");
        Phone.waitFor(() -> reply(view, 1) != null);
        assertEquals(View.VISIBLE, reply(view, 1).findViewById(R.id.rna_reply_arrow_iv).getVisibility());

        // The edit button makes the contents field editable; the separate modify button sends the
        // change.
        reply(view, 1).findViewById(R.id.qna_reply_modify_btn_tv).performClick();
        assertTrue(reply(view, 1).findViewById(R.id.qna_reply_contents_et).isEnabled());
        ((EditText) reply(view, 1).findViewById(R.id.qna_reply_contents_et)).setText("네, 비컨이 안 잡힐 때 씁니다.");
        reply(view, 1).findViewById(R.id.qna_reply_contents_modify_btn).performClick();
        ok("댓글을 수정하시겠습니까?");
        ok("댓글을 수정했습니다.");
        Phone.waitFor(() -> contents(reply(view, 1)).equals("네, 비컨이 안 잡힐 때 씁니다."));

        // Deleting the parent keeps its row and shows the deleted-reply text instead.
        reply(view, 0).findViewById(R.id.qna_reply_delete_btn_tv).performClick();
        ok("댓글을 삭제하시겠습니까?");
        ok("댓글을 삭제했습니다.");
        Phone.waitFor(() -> contents(reply(view, 0)).equals("삭제된 댓글입니다."));

        // The server keeps both replies: the parent is marked delete_yn "Y" and the answer still
        // points at parent_reply_no 1.
        JSONArray stored = replies(3);
        assertEquals(2, stored.length());
        assertEquals("Y", stored.getJSONObject(0).getString("delete_yn"));
        assertEquals(1, stored.getJSONObject(1).getInt("parent_reply_no"));
    }

    @Test
    public void subReplyStaysUnderItsSibling() throws Exception {
        // Reply 1 on article 3, replies 2 and 3 answering it, then reply 4 answering 2, a minute apart.
        String[] parents = {"", "1", "1", "2"};
        for (int i = 0; i < parents.length; i++) {
            // The server clock moves 60 s per reply (offsets 0, 60, 120 and 180 s), so each reply
            // gets a distinct write time and the order does not depend on how fast the posts run.
            // An empty parentReplyNo makes a top-level reply.
            server.setClock(Clock.fixed(Instant.now().plusSeconds(60L * i), ZoneId.systemDefault()));
            Phone.post(server.url() + "/sacApp2/qnaWriteReply.do", "bbsType=qna&locale=ko&bbsNo=3&parentReplyNo=" + parents[i] + "&replyContents=r" + (i + 1) + "&token=" + token());
        }
        QnaBoardActivity view = openArticle(3, 4);
        // Reply 4 answers reply 2, so it sits under 2, ahead of reply 3, even though 3 was written
        // earlier.
        String[] order = {"1", "2", "4", "3"};
        for (int i = 0; i < 4; i++)
            assertEquals(order[i], ((TextView) reply(view, i).findViewById(R.id.qna_reply_no_tv)).getText().toString());
    }

    @Test
    public void anotherStudentsReplyCannotBeEdited() throws Exception {
        QnaBoardActivity view = openArticle(2, 4);
        // The third reply on article 2 belongs to another student.
        View seoyeons = reply(view, 2);
        seoyeons.findViewById(R.id.qna_reply_modify_btn_tv).performClick();
        assertEquals("본인이 쓴 댓글만 수정할 수 있습니다.", ShadowToast.getTextOfLatestToast());
        // The tap shows only a toast; the contents field stays disabled.
        assertFalse(seoyeons.findViewById(R.id.qna_reply_contents_et).isEnabled());

        // Even when the screen is bypassed, the server refuses the edit and the stored text is
        // unchanged.
        JSONObject reply = Phone.post(server.url() + "/sacApp2/qnaModifyReply.do",
                "bbsType=qna&locale=ko&bbsNo=2&replyNo=4&replyContents=x&token=" + token());
        assertEquals("error.api.auth_is_empty", reply.getString("value"));
        assertEquals("어떤 권한을 켜셨나요?", replies(2).getJSONObject(2).getString("reply_contents"));
    }

    @Test
    public void emptyTitleRefusedAndBackAsksFirst() {
        QnaBoardActivity write = open(new Intent(RuntimeEnvironment.getApplication(), QnaBoardActivity.class)
                .putExtra("QNA_MODE", QnaBoardActivity.QNA_MODE_WRITE));
        // In write mode the save button exists as soon as the screen is set up; the wait only
        // ensures setup has finished.
        Phone.waitFor(() -> write.findViewById(R.id.qna_board_write_save_btn) != null);
        ((EditText) write.findViewById(R.id.qna_board_write_contents_form_et)).setText("제목 없이 씁니다");
        write.findViewById(R.id.qna_board_write_save_btn).performClick();
        assertEquals("제목과 내용을 모두 입력해 주세요.", ShadowToast.getTextOfLatestToast());
        // An empty title is refused with a toast before any confirmation dialog is shown.
        assertNull(ShadowDialog.getLatestDialog());

        write.onBackPressed();
        // Back does not leave at once; only confirming the warning dialog finishes the screen.
        assertFalse(write.isFinishing());
        ok("작성 중인 내용이 사라집니다. 나가시겠습니까?");
        assertTrue(write.isFinishing());
    }

    @Test
    public void expiredSessionOnListLogsOut() {
        // With the user's tokens revoked, the list's load fails; the screen finishes and starts
        // the student registration screen.
        server.revokeTokens("minjun");
        QnaBoardActivity list = Robolectric.buildActivity(QnaBoardActivity.class).setup().get();
        Phone.waitFor(list::isFinishing);
        assertEquals(RegistStudActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}
