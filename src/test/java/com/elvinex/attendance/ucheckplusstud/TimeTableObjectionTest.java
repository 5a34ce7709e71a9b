/*
 * Exercises the timetable, the lecture and special-lecture detail screens, and the attendance
 * objection flow against a StandInServer whose data comes from stubs/data.json. setUp logs in a
 * student and writes that student's current-term lectures into the local lecture database, so the
 * expected rows can be derived from the same JSON. The helpers chain screens by hand: a tap
 * records an intent, and the next activity is built from it. Phone.waitFor covers requests that
 * finish later. Objection state is checked both on screen and by posting straight to
 * objectionDetail.do.
 */
package com.elvinex.attendance.ucheckplusstud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud.Activity.AttendanceViewingDetailActivity;
import com.elvinex.attendance.ucheckplusstud.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud.Activity.SpecialLectureViewingActivity;
import com.elvinex.attendance.ucheckplusstud.Activity.SpecialViewingDetailActivity;
import com.elvinex.attendance.ucheckplusstud.Activity.TimeTableActivity;
import com.elvinex.attendance.ucheckplusstud.Adapter.AttachFileListAdapter;
import com.elvinex.attendance.ucheckplusstud.DB.LectureSQLiteHelper;
import com.elvinex.attendance.ucheckplusstud.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud.VO_AttendViewingList.AttendLectureViewingItem;
import com.elvinex.attendance.ucheckplusstud.VO_SpecialLecture.SpecialLectureViewingItem;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TimeTableObjectionTest {
    /**
     * Content of every attachment here. Its length is the size the picker reports, and downloads
     * are compared against it byte for byte.
     */
    private static final byte[] NOTE = "버스 사고 지연 확인서".getBytes(StandardCharsets.UTF_8);
    private StandInServer server;
    private Application app;
    /**
     * The student's term-2 lectures, filled in setUp and used to derive the expected timetable.
     */
    private final ArrayList<JSONObject> week = new ArrayList<>();

    /** The picker's side: one openable document's OpenableColumns and type, as a DocumentsProvider answers them. */
    public static class Picked extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; pick() sets it before the
         * provider is registered.
         */
        static String name;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(projection);
            // Each requested column gets one value: OpenableColumns.SIZE gets the length of NOTE
            // and every other column gets name, so DISPLAY_NAME reads as the picked file's name.
            c.addRow(Arrays.stream(projection).map(col -> col.equals(OpenableColumns.SIZE) ? (Object) NOTE.length : name).toArray());
            return c;
        }
        @Override public String getType(Uri uri) { return "text/plain"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        app = Phone.prepare();
        server = Phone.server();
        Phone.login(server, "HANBIT", "minjun", "minjun1234");
        // The home screen's part: the week data from the stand-in's lecture rows of the current term.
        JSONArray lectures = new JSONObject(Files.readString(Path.of("stubs", "data.json")))
                .getJSONArray("universities").getJSONObject(0).getJSONArray("lectures");
        for (int i = 0; i < lectures.length(); i++)
            if (lectures.getJSONObject(i).getInt("lecture_term") == 2 && lectures.getJSONObject(i).getJSONArray("students").toString().contains("\"minjun\""))
                week.add(lectures.getJSONObject(i));
        // Rows go into lecture.sqlite, the database the timetable screens read from here on.
        LectureSQLiteHelper db = new LectureSQLiteHelper(app, "lecture.sqlite", null, Integer.parseInt(app.getString(R.string.db_version)));
        db.insertLectureInformation(db.getWritableDatabase(), week, 0);
        // Closed so the screens open the database on their own.
        db.close();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void timetableRowsUnderTheirDaysTodayFirst() {
        TimeTableActivity a = Robolectric.buildActivity(TimeTableActivity.class).setup().get();
        List<String> expected = new ArrayList<>();
        // The expected list starts at today and walks seven days, wrapping with mod 7 and +1 to
        // stay within Calendar's 1 to 7. With today = 6, i = 0 to 6 gives 6, 7, 1, 2, 3, 4, 5.
        // Every day contributes its header, even one with no lectures, followed by its lectures
        // sorted by start_time compared as text.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        for (int i = 0; i < 7; i++) {
            String day = String.valueOf((today - 1 + i) % 7 + 1);
            expected.add(CommonUtil.getStringDay(Integer.parseInt(day), app));
            week.stream().filter(l -> l.optString("day_week").equals(day)).sorted(Comparator.comparing(l -> l.optString("start_time")))
                    .forEach(l -> expected.add(l.optString("curriculum_nm")));
        }
        List<String> shown = new ArrayList<>();
        // Each row is reduced to its first text: a day name for headers, the curriculum name for
        // lectures.
        for (RecyclerView.ViewHolder h : rows(a)) shown.add(firstText(h.itemView));
        assertEquals(expected, shown);
    }

    @Test
    public void tapOpensAttendanceOrSpecialDetail() {
        TimeTableActivity a = Robolectric.buildActivity(TimeTableActivity.class).setup().get();
        row(rows(a), "자료구조").itemView.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(AttendanceViewingDetailActivity.class.getName(), next.getComponent().getClassName());
        // 자료구조 is a regular lecture, so it opens the attendance detail with lecture_no 1002 in its
        // parcelable.
        assertEquals(1002, next.<AttendLectureViewingItem>getParcelableExtra("ATTEND_LEC_ITEM").lecture_no);

        row(rows(a), "취업 특강").itemView.performClick();
        next = shadowOf(a).getNextStartedActivity();
        // 취업 특강 is a special lecture, so it opens the special detail, carrying its room 대강당.
        assertEquals(SpecialViewingDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("대강당", next.<SpecialLectureViewingItem>getParcelableExtra("SPECIAL_LEC_ITEM").room_nm);

        // A timetable opened over the detail: another special lecture reaches the same screen.
        ActivityController<SpecialViewingDetailActivity> detail = Robolectric.buildActivity(SpecialViewingDetailActivity.class, next).setup();
        row(rows(a), "주말 특강: 데이터 시각화").itemView.performClick();
        // newIntent hands the second special lecture to the detail screen that is already open,
        // which must then show that lecture's room 공학관 301호.
        detail.newIntent(shadowOf(a).getNextStartedActivity());
        assertTrue(Phone.texts(detail.get()).contains("공학관 301호"));
    }

    @Test
    public void turnedObjectionFormShowsItsLectureAgain() {
        Activity list = detailList("자료구조").get();
        ((ListView) list.findViewById(R.id.attend_viewing_detail_lv)).performItemClick(null, 1, 0);
        // recreate() rebuilds the form as a rotation would, and the target field must still name
        // the lecture and its teacher afterwards.
        Activity form = Robolectric.buildActivity(AttendanceViewingDetailActivity.class, shadowOf(list).getNextStartedActivity()).setup().recreate().get();
        Phone.waitFor(() -> "자료구조 (김교수)".equals(((EditText) form.findViewById(R.id.objection_target_et)).getText().toString()));
    }

    @Test
    public void detailRowsFromTheStandIn() {
        ListView lv = detailList("자료구조").get().findViewById(R.id.attend_viewing_detail_lv);
        // 자료구조 has two rows, each giving week, period, attendance state and objection state joined
        // by " · ".
        assertEquals(Arrays.asList("13주차 1차시 · 출석 · 이의신청 미신청", "14주차 1차시 · 지각 · 이의신청 처리 완료"), items(lv));
    }

    @Test
    public void objectionWithFileIsStoredShownProcessingAndWithdrawn() throws Exception {
        ActivityController<AttendanceViewingDetailActivity> list = detailList("운영체제");
        // 운영체제's only row is week 14 of lecture 1003, class 1, the record objectionDetail(1003, 1,
        // 14) reads.
        Activity form = objectionScreen(list.get(), 0);
        ((Spinner) form.findViewById(R.id.objection_method_spinner)).setSelection(1);
        ((EditText) form.findViewById(R.id.objection_contents_et)).setText("버스 사고로 늦었습니다.");
        pick(form, "note.txt");
        LinearLayout files = form.findViewById(R.id.objection_file_attachment_ll);
        // The picked file appears as the first row of the attachment area, under the provider's
        // name.
        assertEquals("note.txt", ((TextView) files.getChildAt(0).findViewById(R.id.file_attach_row_file_name_tv)).getText().toString());

        form.findViewById(R.id.objection_send_btn).performClick();
        confirm();
        // Sending asks for confirmation; once the upload succeeds, a new dialog shows
        // objection_saved.
        Phone.waitFor(() -> app.getString(R.string.objection_saved).equals(dialogMessage()));
        JSONObject stored = objectionDetail(1003, 1, 14);
        // Status "2" right after saving. The screens show "2" as objection_processing and "3" as
        // objection_done, and an untouched or withdrawn record reads "1".
        assertEquals("2", stored.getJSONObject("value").getString("objection_status"));
        assertEquals("버스 사고로 늦었습니다.", stored.getJSONObject("value").getString("objection_detail"));
        JSONObject file = stored.getJSONArray("attach_file").getJSONObject(0);
        assertEquals("note.txt", file.getString("file_name"));
        // The stored file is fetched back through fileDownload.do with file_no=1 and must equal
        // NOTE.
        assertArrayEquals(NOTE, new URL(server.url() + "/sacApp2/fileDownload.do?file_id=" + file.getString("file_id") + "&file_no=1").openStream().readAllBytes());
        // Nothing of the submission is left on the shared storage, which other apps read.
        File[] shared = Environment.getExternalStorageDirectory().listFiles();
        // listFiles returns null when the directory doesn't exist, which also counts as nothing
        // left behind.
        assertTrue(shared == null || shared.length == 0);
        // The second confirm closes the saved dialog, and the form then finishes.
        confirm();
        Phone.waitFor(form::isFinishing);

        list.pause().resume();
        // The list is expected to reload on resume: the row now reads 결석 and 처리 중.
        Phone.waitFor(() -> items(list.get().findViewById(R.id.attend_viewing_detail_lv)).equals(List.of("14주차 1차시 · 결석 · 이의신청 처리 중")));
        Activity result = objectionScreen(list.get(), 0);
        assertEquals(app.getString(R.string.objection_processing), ((EditText) result.findViewById(R.id.objection_result_status_et)).getText().toString());
        result.findViewById(R.id.objection_result_delete_btn).performClick();
        confirm();
        Phone.waitFor(result::isFinishing);
        assertEquals(app.getString(R.string.delete_objection_done_msg), ShadowToast.getTextOfLatestToast());
        // Withdrawal returns the record to status "1".
        assertEquals("1", objectionDetail(1003, 1, 14).getJSONObject("value").getString("objection_status"));
    }

    @Test
    public void emptyReasonOrTextRefused() throws Exception {
        Activity form = objectionScreen(detailList("운영체제").get(), 0);
        ((EditText) form.findViewById(R.id.objection_contents_et)).setText("사유");
        form.findViewById(R.id.objection_send_btn).performClick();
        // Text with the spinner left on its first entry is refused by a toast.
        assertEquals(app.getString(R.string.objection_no_reason), ShadowToast.getTextOfLatestToast());

        ((Spinner) form.findViewById(R.id.objection_method_spinner)).setSelection(2);
        ((EditText) form.findViewById(R.id.objection_contents_et)).setText("");
        form.findViewById(R.id.objection_send_btn).performClick();
        // A chosen method with empty text is refused by a dialog instead of a toast, and the
        // server record stays at "1".
        assertEquals(app.getString(R.string.contents_is_empty_warning), dialogMessage());
        assertEquals("1", objectionDetail(1003, 1, 14).getJSONObject("value").getString("objection_status"));
    }

    @Test
    public void attachmentDownloads() throws Exception {
        // Builds the attachment JSON that objection.do takes: name, extension, size and a base64
        // data URI of NOTE.
        String attach = new JSONArray().put(new JSONObject().put("fileName", "note.txt").put("fileExt", "txt").put("fileSize", NOTE.length)
                .put("fileContent", "data:text/plain;base64," + android.util.Base64.encodeToString(NOTE, android.util.Base64.DEFAULT))).toString();
        // The objection and its file are posted directly with the token, so the result screen
        // opens on an existing objection that has an attachment.
        Phone.post(server.url() + "/sacApp2/objection.do", "token=" + UserInformation.getInstance(app).getToken()
                + "&lno=1003&cno=1&lecture_week=14&objection_cd=03&objection_detail=x&objection_attach=" + java.net.URLEncoder.encode(attach, "UTF-8"));
        UserInformation.getInstance(app).setNewUnivVersionUserYN("Y");
        File download = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        // The shared Downloads directory is created first, because the download is expected to
        // land in it as note.txt.
        download.mkdirs();

        Activity result = objectionScreen(detailList("운영체제").get(), 0);
        RecyclerView lv = result.findViewById(R.id.objection_file_attachment_lv);
        Phone.waitFor(() -> lv.getAdapter().getItemCount() == 1);
        // The row is created and bound by hand with the list-row view type, so it can be clicked
        // without laying out the list.
        RecyclerView.ViewHolder h = lv.getAdapter().createViewHolder(lv, AttachFileListAdapter.ATTACH_FILE_TYPE_LIST_ROW);
        lv.getAdapter().bindViewHolder(h, 0);
        h.itemView.findViewById(R.id.attachment_list_row_ll).performClick();
        confirm();
        Phone.waitFor(() -> app.getString(R.string.attached_file_download_finished).equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(NOTE, Files.readAllBytes(new File(download, "note.txt").toPath()));
    }

    @Test
    public void specialLecturesListedAndShown() {
        SpecialLectureViewingActivity a = Robolectric.buildActivity(SpecialLectureViewingActivity.class).setup().get();
        // The special-lecture screen uses the same list id as the timetable, so rows() reads it as
        // well.
        List<RecyclerView.ViewHolder> rows = rows(a);
        List<String> shown = new ArrayList<>();
        for (RecyclerView.ViewHolder h : rows) shown.add(firstText(h.itemView));
        // Special lectures appear under their day headers, 일요일 before 금요일.
        assertEquals(Arrays.asList("일요일", "주말 특강: 데이터 시각화", "금요일", "취업 특강"), shown);

        row(rows, "취업 특강").itemView.performClick();
        Activity detail = Robolectric.buildActivity(SpecialViewingDetailActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // The detail shows the title, room, lecturer and the time range written as "start ~ end".
        assertTrue(Phone.texts(detail).containsAll(Arrays.asList("취업 특강", "대강당", "외부강사", "16:00 ~ 17:00")));
    }

    @Test
    public void finishedObjectionCannotBeWithdrawn() throws Exception {
        Activity result = objectionScreen(detailList("자료구조").get(), 1);
        assertEquals(app.getString(R.string.objection_done), ((EditText) result.findViewById(R.id.objection_result_status_et)).getText().toString());
        result.findViewById(R.id.objection_result_delete_btn).performClick();
        // A finished objection (status "3") answers delete with error_api_objection_is_finished
        // and leaves the record unchanged.
        assertEquals(app.getString(R.string.error_api_objection_is_finished), dialogMessage());
        assertEquals("3", objectionDetail(1002, 1, 14).getJSONObject("value").getString("objection_status"));
    }

    @Test
    public void expiredTokenOnDetailReturnsToLogin() {
        // After the server rejects the student's tokens, the list never fills, so loaded is false.
        // The detail screen then finishes and opens the login screen.
        server.revokeTokens("minjun");
        AttendanceViewingDetailActivity a = detailList("자료구조", false).get();
        Phone.waitFor(a::isFinishing);
        assertEquals(RegistStudActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Lets pending work run, then creates and binds a holder for every adapter position by its
     * view type. This way each row can be read and clicked without any layout.
     */
    private static List<RecyclerView.ViewHolder> rows(Activity a) {
        Phone.waitFor(() -> true);
        RecyclerView rv = a.findViewById(R.id.attendance_timetable_list);
        List<RecyclerView.ViewHolder> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = rv.getAdapter().createViewHolder(rv, rv.getAdapter().getItemViewType(i));
            rv.getAdapter().bindViewHolder(h, i);
            out.add(h);
        }
        return out;
    }

    private static RecyclerView.ViewHolder row(List<RecyclerView.ViewHolder> rows, String name) {
        // Matches the first row whose first text equals name; orElseThrow fails the test with
        // NoSuchElementException when there is none.
        return rows.stream().filter(h -> name.equals(firstText(h.itemView))).findFirst().orElseThrow();
    }

    /**
     * Depth-first, in child order: returns the text of the first TextView it meets, which can be
     * an EditText or Button, or null when the tree holds none.
     */
    private static String firstText(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String text = firstText(((ViewGroup) v).getChildAt(i));
            if (text != null) return text;
        }
        return null;
    }

    private ActivityController<AttendanceViewingDetailActivity> detailList(String lecture) {
        return detailList(lecture, true);
    }

    /** Opens the timetable, taps the lecture and opens the detail screen it starts. */
    private ActivityController<AttendanceViewingDetailActivity> detailList(String lecture, boolean loaded) {
        TimeTableActivity t = Robolectric.buildActivity(TimeTableActivity.class).setup().get();
        row(rows(t), lecture).itemView.performClick();
        ActivityController<AttendanceViewingDetailActivity> c = Robolectric.buildActivity(AttendanceViewingDetailActivity.class, shadowOf(t).getNextStartedActivity()).setup();
        // Waits for at least one row only when loaded is true, since a rejected token leaves the
        // list empty.
        if (loaded) Phone.waitFor(() -> ((ListView) c.get().findViewById(R.id.attend_viewing_detail_lv)).getCount() > 0);
        return c;
    }

    /** Taps the detail row and opens the objection screen it starts, once its state has arrived. */
    private static Activity objectionScreen(Activity list, int row) {
        ListView lv = list.findViewById(R.id.attend_viewing_detail_lv);
        lv.performItemClick(null, row, 0);
        Activity form = Robolectric.buildActivity(AttendanceViewingDetailActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // Ready when either the entry form is visible with more than one spinner entry, or the
        // result panel is visible. && binds tighter than ||, so the spinner check applies only to
        // the entry branch. The null test comes first so a form whose layout isn't set yet doesn't
        // throw.
        Phone.waitFor(() -> form.findViewById(R.id.objection_entry_ll) != null && (form.findViewById(R.id.objection_entry_ll).getVisibility() == View.VISIBLE
                && ((Spinner) form.findViewById(R.id.objection_method_spinner)).getCount() > 1 || form.findViewById(R.id.objection_result_ll).getVisibility() == View.VISIBLE));
        return form;
    }

    /** The user picks a file in the picker the attach button opened. */
    private static void pick(Activity form, String name) {
        // Set before setupContentProvider so the provider's queries answer with this name.
        Picked.name = name;
        Robolectric.setupContentProvider(Picked.class, "picker.test");
        Uri uri = Uri.parse("content://picker.test/document/1");
        // The resolver serves the URI's content from NOTE, with a new stream on each open.
        shadowOf(form.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(NOTE));
        form.findViewById(R.id.objection_file_field_empty_tv).performClick();
        // Answers the picker intent that the empty file field started with RESULT_OK and the
        // document URI, as a picker would.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static void confirm() {
        // Presses the positive button of the dialog shown last, whichever step produced it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static String dialogMessage() {
        // String.valueOf turns a missing message into "null", so the equals checks on it don't
        // throw.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /**
     * Reads the objection record for lecture, class and week straight from the server with the
     * current token; tests read value.objection_status and attach_file from it.
     */
    private JSONObject objectionDetail(int lno, int cno, int week) throws Exception {
        return Phone.post(server.url() + "/sacApp2/objectionDetail.do", "token=" + UserInformation.getInstance(app).getToken()
                + "&lno=" + lno + "&cno=" + cno + "&lecture_week=" + week);
    }

    private static List<String> items(ListView lv) {
        List<String> out = new ArrayList<>();
        // Uses each adapter item's string form, which the assertions compare with the row text the
        // screen shows.
        for (int i = 0; i < lv.getCount(); i++) out.add(String.valueOf(lv.getItemAtPosition(i)));
        return out;
    }
}
