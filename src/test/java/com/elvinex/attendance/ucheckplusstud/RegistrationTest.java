/*
 * Drives the university registration screen against a StandInServer started by Phone.server. The
 * list loads two universities, a search narrows it, and tapping a row copies that university's
 * Korean name into the search field. The Register button's confirmation stores the pick and moves
 * on to the home screen. Each test builds its own server after Phone.prepare, and stop() tears it
 * down afterwards.
 */
package com.elvinex.attendance.ucheckplusstud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud.Activity.AttendanceCheckActivity;
import com.elvinex.attendance.ucheckplusstud.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud.Activity.RegistUnivActivity;
import com.elvinex.attendance.ucheckplusstud.Model.Setting;
import com.elvinex.attendance.ucheckplusstud.Model.UniversityInformation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private StandInServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void universityListShownFilteredAndStored() {
        Phone.prepare();
        server = Phone.server();
        RegistUnivActivity activity = Robolectric.buildActivity(RegistUnivActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.regist_univ_recycler_list);
        EditText search = activity.findViewById(R.id.regist_univ_input_et);
        // Two rows and a closed loading dialog together mark the end of the first list request.
        Phone.waitFor(() -> list.getAdapter().getItemCount() == 2 && !ShadowDialog.getLatestDialog().isShowing());
        // Gives the RecyclerView a fixed size so it creates child views that texts() and
        // getChildAt can reach; this is repeated after every filter change.
        list.layout(0, 0, 1000, 2000);
        assertTrue(Phone.texts(activity).containsAll(List.of("한빛대학교", "Hanbit University", "서린대학교", "Seorin University")));

        // The lowercase query still finds "Seorin University", leaving exactly one row.
        search.setText("seorin");
        Phone.waitFor(() -> true);
        assertEquals(1, list.getAdapter().getItemCount());
        list.layout(0, 0, 1000, 2000);
        list.getChildAt(0).performClick();
        // The tapped row writes its Korean name into the field, not the English one.
        assertEquals("서린대학교", search.getText().toString());
        // A second pick under another filter replaces the first: Register asks for the last one.
        search.setText("hanbit");
        Phone.waitFor(() -> true);
        list.layout(0, 0, 1000, 2000);
        list.getChildAt(0).performClick();
        // Emptying the search afterwards keeps the last pick: the confirm dialog below still names
        // 한빛대학교.
        search.setText("");

        activity.findViewById(R.id.regist_univ_btn).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("한빛대학교 을(를) 등록하시겠습니까?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The hand-over to the home screen happens later, so the test waits for a recorded start.
        Phone.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(AttendanceCheckActivity.class.getName(), home.getComponent().getClassName());
        // Built with no student logged in, the home screen at once sends the user on to
        // RegistStudActivity.
        AttendanceCheckActivity noLogin = Robolectric.buildActivity(AttendanceCheckActivity.class, home).setup().get();
        assertEquals(RegistStudActivity.class.getName(), shadowOf(noLogin).getNextStartedActivity().getComponent().getClassName());
        UniversityInformation univ = UniversityInformation.getInstance(activity);
        assertEquals("HANBIT", univ.getUniversityCode());
        // The stored university address is the StandInServer's own URL, so later requests reach
        // the same server.
        assertEquals(server.url(), univ.getUniversityUrl());
        assertEquals("Y", univ.getFingerprintUseYN());
    }

    @Test
    public void failedReloadEmptiesTheShownList() {
        Phone.prepare();
        server = Phone.server();
        RegistUnivActivity activity = Robolectric.buildActivity(RegistUnivActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.regist_univ_recycler_list);
        Phone.waitFor(() -> list.getAdapter().getItemCount() == 2 && !ShadowDialog.getLatestDialog().isShowing());
        list.layout(0, 0, 1000, 2000);
        // Picks the second row so that Register has a selection to confirm.
        list.getChildAt(1).performClick();

        // Declining reloads the list, and the list server now answers an error result.
        Setting.getInstance(activity).setCustomerListUrl(server.url() + "/sacApp2/login.do");
        activity.findViewById(R.id.regist_univ_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Once the reload's dialog has closed, no row for 한빛대학교 is rendered: an error result
        // empties the list rather than keeping the old rows.
        Phone.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(Phone.texts(activity).contains("한빛대학교"));
    }
}
