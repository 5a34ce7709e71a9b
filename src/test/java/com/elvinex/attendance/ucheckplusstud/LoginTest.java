package com.elvinex.attendance.ucheckplusstud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.widget.EditText;

import com.elvinex.attendance.ucheckplusstud.Activity.AttendanceCheckActivity;
import com.elvinex.attendance.ucheckplusstud.Activity.FingerPrintCheckActivity;
import com.elvinex.attendance.ucheckplusstud.Activity.IntroActivity;
import com.elvinex.attendance.ucheckplusstud.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud.View.AttendDialog.LoginAuthCheckingDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private Application app;
    private StandInServer server;

    @Before
    public void start() {
        app = Phone.prepare();
        // Each test gets its own server, which stop() shuts down so none outlives its test.
        server = Phone.server();
    }

    @After
    public void stop() {
        server.stop();
    }

    private RegistStudActivity loginScreen(String code, String id, String pwd) throws Exception {
        // The university code decides the server's behaviour: HANBIT logs in straight to the
        // fingerprint gate, while SEORIN asks for an auth code.
        Phone.registerUniversity(server, code);
        RegistStudActivity activity = Robolectric.buildActivity(RegistStudActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.regist_stud_id_et)).setText(id);
        ((EditText) activity.findViewById(R.id.regist_stud_pwd_et)).setText(pwd);
        // The click returns before the server answers, so callers wait for the outcome themselves.
        activity.findViewById(R.id.regist_stud_login_btn).performClick();
        return activity;
    }

    private static Intent next(Activity activity) {
        // peek leaves the intent in place and get then takes it, so a second call sees only a
        // later start.
        Phone.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void loginStoresTheUserAndOpensTheFingerprintGate() throws Exception {
        RegistStudActivity activity = loginScreen("HANBIT", "minjun", "minjun1234");
        Intent next = next(activity);
        assertEquals(FingerPrintCheckActivity.class.getName(), next.getComponent().getClassName());
        // "HOME" tells the gate where to go once a fingerprint passes; fingerprintGate passes the
        // same extra.
        assertEquals("HOME", next.getStringExtra("NEXT_ACTIVITY_ID"));
        UserInformation user = UserInformation.getInstance(app);
        // The stored token must be the one the server currently holds for this user.
        assertEquals(server.currentToken("minjun"), user.getToken());
        assertEquals("김민준", user.getStudentName());
        assertEquals("20210001", user.getsNumber());
    }

    @Test
    public void wrongPasswordAndEmptyFieldAreRefused() throws Exception {
        RegistStudActivity activity = loginScreen("HANBIT", "minjun", "");
        // This is checked without waiting, so the empty-field refusal has to happen on the click
        // itself, before any request.
        assertEquals(app.getString(R.string.regist_stud_input_empty), ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.regist_stud_pwd_et)).setText("wrong");
        activity.findViewById(R.id.regist_stud_login_btn).performClick();
        // Two toasts are expected: the empty-field one and the one for the refused password.
        Phone.waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(app.getString(R.string.error_api_incorrect_id_pwd), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The server holds no token for this user, so the wrong password never got one issued.
        assertNull(server.currentToken("minjun"));
    }

    @Test
    public void authCodeVerifiesThePhoneBeforeHome() throws Exception {
        RegistStudActivity activity = loginScreen("SEORIN", "haeun", "haeun1234");
        Phone.waitFor(() -> ShadowDialog.getLatestDialog() instanceof LoginAuthCheckingDialog);
        Dialog auth = ShadowDialog.getLatestDialog();
        // Requesting a code opens a confirm dialog, which must be accepted before the code input
        // block appears.
        auth.findViewById(R.id.login_auth_request_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.waitFor(() -> auth.findViewById(R.id.login_auth_input_dialog_ll).isShown());

        ((EditText) auth.findViewById(R.id.login_auth_input_et)).setText(server.lastAuthCode("haeun"));
        auth.findViewById(R.id.login_auth_login_btn).performClick();
        // After the code, login goes straight to attendance and skips the fingerprint gate that
        // HANBIT users see.
        assertEquals(AttendanceCheckActivity.class.getName(), next(activity).getComponent().getClassName());
        // The server must have recorded this phone's id as verified for the user.
        assertEquals("a1b2c3d4e5f60718", server.verifiedDevice("haeun"));
        assertFalse(auth.isShowing());
    }

    @Test
    public void closingTheAuthCodeStepLeavesNoLogin() throws Exception {
        RegistStudActivity activity = loginScreen("SEORIN", "haeun", "haeun1234");
        Phone.waitFor(() -> ShadowDialog.getLatestDialog() instanceof LoginAuthCheckingDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.login_auth_close_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Closing and then confirming finishes the login screen.
        Phone.waitFor(activity::isFinishing);

        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // A fresh intro sends the user back to login, so closing the code step stored no usable
        // login.
        assertEquals(RegistStudActivity.class.getName(), next(intro).getComponent().getClassName());
    }

    @Test
    public void restartWithStoredLoginRefreshesTheToken() throws Exception {
        // Phone.login leaves a stored login, so the intro takes its restart route.
        Phone.login(server, "SEORIN", "doyun", "doyun1234");
        String old = UserInformation.getInstance(app).getToken();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // The intro must swap the stored token for a new one before it moves on.
        Phone.waitFor(() -> !old.equals(UserInformation.getInstance(app).getToken()));
        // One second of main-looper time lets any delayed start get posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(AttendanceCheckActivity.class.getName(), next(intro).getComponent().getClassName());
        assertEquals(server.currentToken("doyun"), UserInformation.getInstance(app).getToken());
    }

    @Test
    public void grantingPermissionsRefreshesOnce() throws Exception {
        Phone.login(server, "SEORIN", "doyun", "doyun1234");
        String old = UserInformation.getInstance(app).getToken();
        shadowOf(app).denyPermissions(IntroActivity.permission.toArray());
        ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class).setup();
        IntroActivity intro = controller.get();
        // With permissions denied, the intro shows its permission introduction instead of moving
        // on.
        assertTrue(intro.findViewById(R.id.runtime_permission_introduce_btn).isShown());
        // Paused, as the system does while its permission dialog is up.
        controller.pause();
        shadowOf(app).grantPermissions(IntroActivity.permission.toArray());
        // A new int array holds only zeros, which equal PackageManager.PERMISSION_GRANTED, so
        // every permission reads as granted.
        intro.onRequestPermissionsResult(1818, IntroActivity.permission.toArray(), new int[IntroActivity.permission.toArray().length]);
        controller.resume();
        Phone.waitFor(() -> !old.equals(UserInformation.getInstance(app).getToken()));
        // Real time passes so that background work can finish, including a second refresh if the
        // result and the resume both started one.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(AttendanceCheckActivity.class.getName(), next(intro).getComponent().getClassName());
        // Once the first start is taken none is left, so attendance was opened only once.
        assertNull(shadowOf(intro).getNextStartedActivity());
        assertEquals(server.currentToken("doyun"), UserInformation.getInstance(app).getToken());
    }

    @Test
    public void invalidTokenGoesBackToLogin() throws Exception {
        Phone.login(server, "HANBIT", "seoyeon", "seoyeon1234");
        // Revoking makes the stored token invalid on the server.
        server.revokeTokens("seoyeon");
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertEquals(RegistStudActivity.class.getName(), next(intro).getComponent().getClassName());
        // Besides sending the user to login, the intro clears the stored token.
        assertNull(UserInformation.getInstance(app).getToken());
    }

    private FingerPrintCheckActivity fingerprintGate(boolean secure, int fingerprints) {
        // Hardware is always reported present, so the gate's outcome rests on the fingerprint
        // count and the keyguard alone.
        sensor().setIsHardwareDetected(true);
        sensor().setDefaultFingerprints(fingerprints);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(secure);
        Intent intent = new Intent(app, FingerPrintCheckActivity.class).putExtra("NEXT_ACTIVITY_ID", "HOME");
        return Robolectric.buildActivity(FingerPrintCheckActivity.class, intent).setup().get();
    }

    private ShadowFingerprintManager sensor() {
        return Shadow.extract(app.getSystemService(FingerprintManager.class));
    }

    @Test
    public void fingerprintGatePassesOnSuccess() {
        FingerPrintCheckActivity activity = fingerprintGate(true, 1);
        // The shadow drives the success callback of the authentication the activity started.
        sensor().authenticationSucceeds();
        assertEquals(AttendanceCheckActivity.class.getName(), next(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fingerprintGateSaysWhyThePhoneCannotCheck() {
        // No secure lock screen, with one fingerprint enrolled.
        FingerPrintCheckActivity activity = fingerprintGate(false, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.fingerprint_not_locked), shadowOf(dialog).getMessage());
        // Confirming the message closes the gate.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.waitFor(activity::isFinishing);

        // A secure lock screen with no fingerprints gives a different message.
        fingerprintGate(true, 0);
        assertEquals(app.getString(R.string.fingerprint_not_registration), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
