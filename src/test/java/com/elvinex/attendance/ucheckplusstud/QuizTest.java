/*
 * Tests the quiz list (QuizActivity) and quiz detail (QuizDetailActivity) screens against
 * StandInServer's quiz data, after setUp logs in. openQuiz() opens the list, taps a row by adapter
 * position, and builds the detail screen from the intent that tap started. row(), tap() and
 * checkbox() wait for a question's view holder before using it. Tests move the server clock or
 * revoke tokens to see how the screens handle refused submissions.
 */
package com.elvinex.attendance.ucheckplusstud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud.Activity.QuizActivity;
import com.elvinex.attendance.ucheckplusstud.Activity.QuizDetailActivity;
import com.elvinex.attendance.ucheckplusstud.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud.View.CustomDialog.QuizStatisticsDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.util.List;


import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.view.ColumnChartView;
import stubs.StandInServer;

/**
 * A tall screen lets every quiz and question row be laid out, so view holders exist for each
 * position without scrolling.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class QuizTest {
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

    @Test
    public void listFiltersAndSearches() {
        QuizActivity list = Robolectric.buildActivity(QuizActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.quiz_list_recycler_list);
        Phone.waitFor(() -> Phone.texts(list).contains("자료구조 7주차 퀴즈"));
        // Three quizzes in the unfiltered list.
        assertEquals(3, rows.getAdapter().getItemCount());
        // quiz 2 is over and minjun's answer was wrong; the survey (quiz 3) is not graded.
        assertTrue(Phone.texts(list).contains("오답"));
        assertFalse(Phone.texts(list).contains("정답"));

        ((Spinner) list.findViewById(R.id.quiz_filter_spinner)).setSelection(1);
        Phone.waitFor(() -> rows.getAdapter().getItemCount() == 1);
        assertTrue(Phone.texts(list).contains("자료구조 7주차 퀴즈"));

        ((Spinner) list.findViewById(R.id.quiz_filter_spinner)).setSelection(2);
        ((EditText) list.findViewById(R.id.quiz_query_et)).setText("운영");
        list.findViewById(R.id.quiz_query_btn).performClick();
        Phone.waitFor(() -> rows.getAdapter().getItemCount() == 1 && Phone.texts(list).contains("운영체제 중간 점검"));

        ((EditText) list.findViewById(R.id.quiz_query_et)).setText("자료구조");
        list.findViewById(R.id.quiz_query_btn).performClick();
        Phone.waitFor(() -> list.findViewById(R.id.quiz_list_no_notices_rl).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, rows.getVisibility());
    }

    @Test
    public void failedReloadShowsNoStaleRows() {
        ActivityController<QuizActivity> list = Robolectric.buildActivity(QuizActivity.class).setup();
        Phone.waitFor(() -> Phone.texts(list.get()).contains("자료구조 7주차 퀴즈"));
        // Back on the list while the quiz server can't be reached.
        UniversityInformation.getInstance(list.get()).setQuizUrl("http://127.0.0.1:1");
        list.pause().resume();
        Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // After the failed reload the earlier rows are gone, not left on screen.
        assertFalse(Phone.texts(list.get()).contains("자료구조 7주차 퀴즈"));
    }

    @Test
    public void openQuizAnsweredAndSubmitted() {
        // Position 2 is quiz 1, which is still open: it offers submit but not statistics.
        QuizDetailActivity detail = openQuiz(2);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.quiz_detail_submit_btn).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.quiz_detail_statistics_btn).getVisibility());
        // Tapping toggles a choice: row 1 is tapped twice and ends unselected, leaving only row 0.
        tap(detail, 0);
        tap(detail, 1);
        tap(detail, 1);
        detail.findViewById(R.id.quiz_detail_submit_btn).performClick();
        Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("답안을 제출했습니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The success dialog's positive button closes the detail screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.waitFor(detail::isFinishing);

        // Opened again, the stored answer comes back checked.
        QuizDetailActivity again = openQuiz(2);
        // The reopened quiz shows the stored answer: row 0 checked, row 1 not.
        assertEquals(android.R.drawable.checkbox_on_background, checkbox(again, 0));
        assertEquals(android.R.drawable.checkbox_off_background, checkbox(again, 1));
    }

    @Test
    public void wrongSubmissionsAreRefused() {
        QuizDetailActivity detail = openQuiz(2);
        // Two choices are refused with a count mismatch. Tapping row 1 again leaves one, but with
        // the server clock set far ahead the quiz is past its period. With tokens revoked, the
        // screen finishes and starts the registration screen.
        tap(detail, 0);
        tap(detail, 1);
        detail.findViewById(R.id.quiz_detail_submit_btn).performClick();
        Phone.waitFor(() -> "제출한 답안 수가 맞지 않습니다.".equals(ShadowToast.getTextOfLatestToast()));

        tap(detail, 1);
        server.setClock(Clock.fixed(Instant.parse("2100-01-01T00:00:00Z"), ZoneId.systemDefault()));
        detail.findViewById(R.id.quiz_detail_submit_btn).performClick();
        Phone.waitFor(() -> "응시 기간이 지난 퀴즈입니다.".equals(ShadowToast.getTextOfLatestToast()));

        server.revokeTokens("minjun");
        detail.findViewById(R.id.quiz_detail_submit_btn).performClick();
        Phone.waitFor(detail::isFinishing);
        assertEquals(RegistStudActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void expiredQuizShowsResultsAndStatistics() {
        // Position 1 is quiz 2, which has ended, so submit is hidden and results are shown.
        QuizDetailActivity detail = openQuiz(1);
        assertEquals(View.GONE, detail.findViewById(R.id.quiz_detail_submit_btn).getVisibility());
        // minjun chose 1 (right) and 2 (wrong); 1 and 3 are the answers.
        int[] colors = {R.color.lightgreen, R.color.lightred, R.color.lightgreen, android.R.color.white};
        // Each row's background must be a ColorDrawable; any other drawable makes the cast fail.
        for (int i = 0; i < colors.length; i++)
            assertEquals(detail.getColor(colors[i]), ((ColorDrawable) row(detail, i).getBackground()).getColor());
        // The wrong choice is still shown as checked.
        assertEquals(android.R.drawable.checkbox_on_background, checkbox(detail, 1));

        detail.findViewById(R.id.quiz_detail_statistics_btn).performClick();
        // The statistics dialog is the latest dialog; its chart fills in asynchronously.
        QuizStatisticsDialog dialog = (QuizStatisticsDialog) ShadowDialog.getLatestDialog();
        ColumnChartView chart = dialog.findViewById(R.id.quiz_statistics_chart);
        // Four columns, one per option. The first value of each is that option's count: 2, 1, 1
        // and 0.
        Phone.waitFor(() -> chart.getChartData().getColumns().size() == 4);
        List<Column> columns = chart.getChartData().getColumns();
        int[] counts = {2, 1, 1, 0};
        for (int i = 0; i < counts.length; i++)
            assertEquals(counts[i], (int) columns.get(i).getValues().get(0).getValue());
    }

    /** Opens the quiz list and taps the row at position (quiz_no descending: 3, 2, 1). */
    private QuizDetailActivity openQuiz(int position) {
        QuizActivity list = Robolectric.buildActivity(QuizActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.quiz_list_recycler_list);
        // Waits for the quiz list to load up to the given position before tapping it.
        Phone.waitFor(() -> rows.findViewHolderForAdapterPosition(position) != null);
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        QuizDetailActivity detail = Robolectric.buildActivity(QuizDetailActivity.class, next).setup().get();
        RecyclerView questions = detail.findViewById(R.id.quiz_detail_question_list);
        // The first question's holder shows the detail screen has loaded its questions.
        Phone.waitFor(() -> questions.findViewHolderForAdapterPosition(0) != null);
        return detail;
    }

    private static View row(QuizDetailActivity detail, int position) {
        RecyclerView questions = detail.findViewById(R.id.quiz_detail_question_list);
        Phone.waitFor(() -> questions.findViewHolderForAdapterPosition(position) != null);
        return questions.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void tap(QuizDetailActivity detail, int position) {
        row(detail, position).performClick();
    }

    private static int checkbox(QuizDetailActivity detail, int position) {
        // Reads the resource id the selector image's drawable was created from, so callers can
        // compare it with the platform's checkbox on and off drawables.
        return shadowOf(((ImageView) row(detail, position).findViewById(R.id.quiz_question_selector_iv)).getDrawable()).getCreatedFromResId();
    }
}
