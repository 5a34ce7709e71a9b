package com.elvinex.attendance.ucheckplusstud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud.Activity.NoticeDetailActivity;
import com.elvinex.attendance.ucheckplusstud.Activity.NoticeManageActivity;
import com.elvinex.attendance.ucheckplusstud.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud.VO_NoticeList.NoticeRowItem;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        Phone.prepare();
        server = Phone.server();
        // Every test starts logged in as minjun, so notice requests carry a valid token.
        Phone.login(server, "HANBIT", "minjun", "minjun1234");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static View row(RecyclerView list, String title) {
        // Only laid-out children are searched, so a row that was never drawn is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.notice_list_title_tv)).getText().toString().equals(title)) return row;
        }
        throw new AssertionError("no row " + title);
    }

    /** Unread titles are drawn in the title colour (and bold), read ones in gray. */
    private static boolean unread(View row) {
        TextView title = row.findViewById(R.id.notice_list_title_tv);
        // Only the text colour is compared; the bold style is not checked.
        return title.getCurrentTextColor() == title.getResources().getColor(R.color.titleText);
    }

    private ActivityController<NoticeManageActivity> openList() {
        ActivityController<NoticeManageActivity> list = Robolectric.buildActivity(NoticeManageActivity.class).setup();
        RecyclerView rv = list.get().findViewById(R.id.qna_article_recycler_list);
        // The stub holds three notices, so three rows mean the list has loaded.
        Phone.waitFor(() -> rv.getChildCount() == 3);
        return list;
    }

    private static String title(NoticeManageActivity list) {
        return ((TextView) list.findViewById(R.id.blue_title_bar_tv)).getText().toString();
    }

    private boolean readOnServer(int notifyNo) throws Exception {
        // The request goes past the app with the stored token; read_yn is the read flag for this
        // user.
        JSONArray list = Phone.post(server.url() + "/sacApp2/notifyList.do", "locale=ko&token="
                + UserInformation.getInstance(RuntimeEnvironment.getApplication()).getToken()).getJSONArray("value");
        for (int i = 0; i < list.length(); i++)
            if (list.getJSONObject(i).getInt("notify_no") == notifyNo) return list.getJSONObject(i).getBoolean("read_yn");
        throw new AssertionError("no notice " + notifyNo);
    }

    @Test
    public void noticesListedWithUnreadMarks() {
        NoticeManageActivity list = openList().get();
        RecyclerView rv = list.findViewById(R.id.qna_article_recycler_list);

        // Two of the three notices are unread.
        assertEquals("공지사항 (읽지 않은 공지 2건)", title(list));
        View exam = row(rv, "기말고사 일정 안내"), grant = row(rv, "성적 우수 장학금 신청");
        // The exam notice must be drawn as the first row.
        assertEquals(rv.getChildAt(0), exam);
        assertTrue(unread(exam));
        assertFalse(unread(grant));
        // The file marker shows only for a notice with attachments.
        assertEquals(View.VISIBLE, exam.findViewById(R.id.notice_list_file_tv).getVisibility());
        assertEquals(View.GONE, grant.findViewById(R.id.notice_list_file_tv).getVisibility());
        assertEquals("학사", ((TextView) exam.findViewById(R.id.notice_list_type_tv)).getText().toString());
    }

    @Test
    public void openedNoticeShowsBodyAndTurnsRead() throws Exception {
        ActivityController<NoticeManageActivity> controller = openList();
        NoticeManageActivity list = controller.get();
        // Paused as if covered by the detail screen, so the later resume can refresh the list.
        controller.pause();
        row(list.findViewById(R.id.qna_article_recycler_list), "출석 앱 사용 안내").performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(NoticeDetailActivity.class.getName(), next.getComponent().getClassName());
        // Starting the detail screen alone does not mark the notice read; fetching its body does.
        assertFalse(readOnServer(102));

        // Turned before its notice came: the first screen's reply (held by the stand-in's lock) is dropped, the new one shows it.
        NoticeDetailActivity detail;
        synchronized (server) {
            detail = Robolectric.buildActivity(NoticeDetailActivity.class, next).setup().recreate().get();
        }
        TextView body = detail.findViewById(R.id.notice_detail_notify_body_tv);
        Phone.waitFor(() -> body.getText().length() > 0);
        assertTrue(body.getText().toString().startsWith("강의실에 들어가면"));
        assertEquals("출석 앱 사용 안내", ((TextView) detail.findViewById(R.id.notice_detail_notify_title_tv)).getText().toString());
        assertEquals(View.GONE, detail.findViewById(R.id.notice_detail_notify_sender_block_ll).getVisibility());
        // Once the detail screen has fetched the notice, the server marks it read.
        assertTrue(readOnServer(102));

        controller.resume();
        // The resumed list fetches again, so the count drops to one.
        Phone.waitFor(() -> title(list).equals("공지사항 (읽지 않은 공지 1건)"));
    }

    @Test
    public void attachmentSavedAndOpened() throws Exception {
        UserInformation.getInstance(RuntimeEnvironment.getApplication()).setNewUnivVersionUserYN("Y");
        // The row item is built by hand as the list would pass it, for the notice with two
        // attachments.
        NoticeRowItem item = new NoticeRowItem();
        item.type = 0;
        item.notify_no = 101;
        item.notify_title = "기말고사 일정 안내";
        NoticeDetailActivity detail = Robolectric.buildActivity(NoticeDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NoticeDetailActivity.class).putExtra("NOTICE_ROW_ITEM", item)).setup().get();
        RecyclerView files = detail.findViewById(R.id.notice_file_attachment_lv);
        // Both attachments of notice 101 are listed.
        Phone.waitFor(() -> files.getChildCount() == 2);

        // Tapping a file asks for confirmation before it is saved.
        files.getChildAt(0).findViewById(R.id.attachment_list_row_ll).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A one-element array serves as a holder, because the lambda cannot assign to a local
        // variable.
        Intent[] view = new Intent[1];
        Phone.waitFor(() -> (view[0] = shadowOf(detail).getNextStartedActivity()) != null);

        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        // The file is exposed through the FileProvider's cache path under its own file name.
        assertEquals("content://com.elvinex.attendance.ucheckplusstud.fileprovider/cache/exam_schedule.txt", view[0].getData().toString());
        File saved = new File(detail.getCacheDir(), "exam_schedule.txt");
        // The saved bytes must equal the stub attachment, read as UTF-8.
        assertEquals("2026학년도 2학기 기말고사 일정\n- 12월 14일(월) ~ 12월 18일(금)\n- 시험 시간표는 학과 사무실에 문의하세요.\n",
                new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    }
}
