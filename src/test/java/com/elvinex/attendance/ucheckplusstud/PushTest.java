/*
 * Tests the app's push handling by calling MyFirebaseMessagingService's onNewToken and
 * onMessageReceived directly, as the platform would. setUp logs in first so there is a stored user
 * and token. appIs() sets the importance that ActivityManager reports for this process. That
 * importance decides what a received message does: in the foreground it starts
 * PushAlertDialogActivity, in the background it posts a notification whose tap opens
 * PushProcessSelectActivity. receive() builds the same message each time, with LINK in its body.
 */
package com.elvinex.attendance.ucheckplusstud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.widget.Button;

import com.elvinex.attendance.ucheckplusstud.Activity.IntroActivity;
import com.elvinex.attendance.ucheckplusstud.Activity.PushAlertDialogActivity;
import com.elvinex.attendance.ucheckplusstud.Activity.PushProcessSelectActivity;
import com.elvinex.attendance.ucheckplusstud.Gcm.MyFirebaseMessagingService;
import com.elvinex.attendance.ucheckplusstud.Model.UserInformation;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import stubs.StandInServer;

/** FCM's side (a new token, a message) is the host's: the service is called as the platform would. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Appears inside the message body; the tests expect it to be pulled out into the URLS extra
     * and offered as a button.
     */
    private static final String LINK = "https://www.hanbit.example/notice/7";

    private Application app;
    private StandInServer server;
    private MyFirebaseMessagingService service;

    @Before
    public void setUp() throws Exception {
        app = Phone.prepare();
        server = Phone.server();
        Phone.login(server, "HANBIT", "minjun", "minjun1234");
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void appIs(int importance) {
        // Replaces the process list the shadow ActivityManager reports with a single entry: this
        // package and pid, at the given importance.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        process.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
    }

    private void receive() {
        Bundle data = new Bundle();
        // The "gcm.n." keys make the RemoteMessage carry a notification whose title and body are
        // the two strings below.
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", "휴강 안내");
        data.putString("gcm.n.body", "내일 자료구조는 휴강입니다. " + LINK);
        service.onMessageReceived(new RemoteMessage(data));
    }

    private static Button linkButton(android.app.Activity screen) {
        // The link as laid out on the button: as sent, not in capitals.
        for (android.view.View v : screen.getWindow().getDecorView().getTouchables())
            if (v instanceof Button && LINK.equals(String.valueOf(((Button) v).getLayout().getText()))) return (Button) v;
        // Throwing here lets a bare call to linkButton() serve as an assertion that the link
        // button exists.
        throw new AssertionError("no link button");
    }

    @Test
    public void newTokenIsSentOnce() throws Exception {
        // The first token must reach both the server record for the user and the locally saved
        // copy.
        service.onNewToken("fcm-token-1");
        Phone.waitFor(() -> "fcm-token-1".equals(server.pushToken("minjun")));
        Phone.waitFor(() -> "fcm-token-1".equals(UserInformation.getInstance(app).getServerSavedGCDRegistrationToken()));

        // The server now holds another id; the same token again is not resent, so it stays.
        Phone.post(server.url() + "/sacApp2/setGcmId.do", "token=" + UserInformation.getInstance(app).getToken() + "&gcm_id=other");
        service.onNewToken("fcm-token-1");
        // Twenty-five rounds of one idle plus a 20 ms sleep give any resend of the token time to
        // reach the server before the server's value is checked.
        for (int i = 0; i < 25; i++) {
            Phone.waitFor(() -> true);
            Thread.sleep(20);
        }
        assertEquals("other", server.pushToken("minjun"));
    }

    @Test
    public void foregroundMessageShowsTheAlertScreen() {
        appIs(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        receive();
        // Takes the next intent the application started; the foreground case starts the alert
        // screen instead of posting a notification.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PushAlertDialogActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("휴강 안내", started.getStringExtra("TITLE"));
        assertEquals(Arrays.asList(LINK), Arrays.asList(started.getStringArrayExtra("URLS")));

        PushAlertDialogActivity alert = Robolectric.buildActivity(PushAlertDialogActivity.class, started).setup().get();
        assertTrue(Phone.texts(alert).containsAll(List.of("휴강 안내", "내일 자료구조는 휴강입니다. " + LINK)));
        // Tapping the link starts an activity whose data is the link itself, and the alert
        // finishes.
        linkButton(alert).performClick();
        assertEquals(LINK, shadowOf(alert).getNextStartedActivity().getDataString());
        assertTrue(alert.isFinishing());
    }

    @Test
    public void backgroundMessageNotifiesAndItsTapOpensTheChoice() throws Exception {
        appIs(ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
        receive();
        // The background case posts a notification with id 0. Sending its contentIntent is
        // recorded as a started activity, the same as a user's tap.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("휴강 안내", notification.extras.getString(Notification.EXTRA_TITLE));
        notification.contentIntent.send();
        Intent tapped = shadowOf(app).getNextStartedActivity();
        assertEquals(PushProcessSelectActivity.class.getName(), tapped.getComponent().getClassName());

        PushProcessSelectActivity choice = Robolectric.buildActivity(PushProcessSelectActivity.class, tapped).setup().get();
        linkButton(choice);
        // The open-app button on the choice screen leads to IntroActivity.
        choice.findViewById(R.id.push_process_open_app_btn).performClick();
        assertEquals(IntroActivity.class.getName(), shadowOf(choice).getNextStartedActivity().getComponent().getClassName());
    }
}
