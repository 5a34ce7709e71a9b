/*
 * Drives UserSettingActivity under Robolectric against a local server after a login, and checks
 * three behaviours: the voice switch turns spoken feedback on, the push switches are saved to and
 * reloaded from the server, and the reset button wipes this phone's data and restarts at the intro
 * screen. Each test starts from the fresh login and settled list that setUp prepares.
 */
package com.elvinex.attendance.ucheckplusstud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud.Activity.IntroActivity;
import com.elvinex.attendance.ucheckplusstud.DB.AttendFailedLogSQLiteHelper;
import com.elvinex.attendance.ucheckplusstud.Activity.UserSettingActivity;
import com.elvinex.attendance.ucheckplusstud.Model.Setting;
import com.elvinex.attendance.ucheckplusstud.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud.Model.UserInformation;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;

import stubs.StandInServer;

/** The settings screen: voice guide, push switches and the reset of this phone's data. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class UserSettingTest {
    private Application app;
    private StandInServer server;
    private UserSettingActivity screen;
    /**
     * The push settings list; pushSwitch reads the switches in its rows by adapter position.
     */
    private RecyclerView switches;

    @Before
    public void setUp() throws Exception {
        app = Phone.prepare();
        server = Phone.server();
        Phone.login(server, "HANBIT", "minjun", "minjun1234");
        screen = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
        switches = screen.findViewById(R.id.qna_article_recycler_list);
        // Rows 0 and 1 must be bound before any test, because findViewHolderForAdapterPosition
        // gives null for a row that is not laid out, and pushSwitch would then throw; the h1000dp
        // screen height in @Config gives the list room to lay these rows out.
        Phone.waitFor(() -> switches.getAdapter().getItemCount() == 10 && switches.findViewHolderForAdapterPosition(1) != null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void confirmLatestDialog() {
        // Clicks OK on the newest dialog, so tests call it once per dialog, in the order the
        // screen opens them.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.waitFor(() -> true);
    }

    private Switch pushSwitch(int position) {
        return switches.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.push_setting_switch);
    }

    @Test
    public void voiceSwitchMakesTheScreenSpeak() {
        // Taken before any click, so the same engine is checked both while the voice setting is
        // off and after it is turned on.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        screen.findViewById(R.id.user_info_container_ll).performClick();
        // With the voice setting still off, tapping the info area speaks nothing.
        assertNull(shadowOf(tts).getLastSpokenText());

        screen.findViewById(R.id.user_setting_voice_sw).performClick();
        assertEquals("Y", Setting.getInstance(app).getNeedVoiceYN());
        screen.findViewById(R.id.user_info_container_ll).performClick();
        // Once the switch has set the voice setting to Y, the same tap speaks the shown date and
        // time joined by one space.
        String shown = ((TextView) screen.findViewById(R.id.dayofmonth_tv)).getText() + " " + ((TextView) screen.findViewById(R.id.time_tv)).getText();
        assertEquals(shown, shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void pushPreferencesLoadChangeAndSave() throws Exception {
        // The first row starts checked, as loaded from the server at login.
        assertTrue(pushSwitch(0).isChecked());
        // Voice is turned on first so that the click below is announced.
        Setting.getInstance(app).setNeedVoiceYN("Y");
        pushSwitch(0).performClick();
        // The change is announced with the switch's new state.
        assertEquals("출석 알림 설정을 껐습니다.", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

        screen.findViewById(R.id.push_setting_save_btn).performClick();
        confirmLatestDialog();
        String saved = screen.getString(R.string.push_save_success_msg);
        // Saving is not finished when confirmLatestDialog returns, so the test waits for the
        // success dialog that follows the confirmation.
        Phone.waitFor(() -> saved.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // Reads the preferences straight from the server with the session token: only the clicked
        // row changed to N, and the second row stays Y.
        JSONObject stored = Phone.post(server.url() + "/sacApp2/viewUserPref.do", "token=" + UserInformation.getInstance(app).getToken()).getJSONObject("value");
        assertEquals("N", stored.getString("push_attend_yn"));
        assertEquals("Y", stored.getString("push_middle_yn"));

        // OK reloads what the server stored.
        confirmLatestDialog();
        // The reload rebinds the rows, so row 0 is waited for again before its switch is read.
        Phone.waitFor(() -> switches.findViewHolderForAdapterPosition(0) != null && !pushSwitch(0).isChecked());
        assertTrue(pushSwitch(1).isChecked());
    }

    @Test
    public void resetClearsThisPhoneAndStartsAgain() {
        File icon = new File(app.getFilesDir(), "icon.png");
        // The test waits for the icon so that the reset has a file to delete and the assertFalse
        // below proves the deletion.
        Phone.waitFor(icon::exists);
        // Opens the failed-attempt log under the file name and version that the app's resources
        // give, then adds one row for the reset to clear.
        AttendFailedLogSQLiteHelper log = new AttendFailedLogSQLiteHelper(app, "log.sqlite", null, Integer.parseInt(app.getString(R.string.log_db_version)));
        log.insertLog(log.getWritableDatabase(), "failed attempt");
        screen.findViewById(R.id.user_setting_reset_btn).performClick();
        confirmLatestDialog();

        // After OK, the log is empty, the token and university URL are cleared, and the icon is
        // deleted, while the screen hands over to IntroActivity and finishes itself.
        assertEquals(0, log.selectLog(log.getReadableDatabase()).size());
        assertNull(UserInformation.getInstance(app).getToken());
        assertNull(UniversityInformation.getInstance(app).getUniversityUrl());
        assertFalse(icon.exists());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
