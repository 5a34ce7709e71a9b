/*
 * Handles Firebase Cloud Messaging events for the app: new tokens are sent to the university
 * server, and incoming notification messages are shown to the user. sendNotification uses a
 * background task to check whether the app process is in the foreground. If it is, an in-app
 * dialog activity opens at once; otherwise a system notification is posted that opens a selection
 * activity. Both paths pass along the links extracted from the message. Token upload goes through
 * sendRegistrationToServer, which needs the stored university URL, user ID and login token, and
 * skips the upload when the token equals the one already saved as sent.
 */
package com.elvinex.attendance.ucheckplusstud.Gcm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.elvinex.attendance.ucheckplusstud.Activity.PushAlertDialogActivity;
import com.elvinex.attendance.ucheckplusstud.Activity.PushProcessSelectActivity;
import com.elvinex.attendance.ucheckplusstud.Gcm.task.GCMSendTask;
import com.elvinex.attendance.ucheckplusstud.Model.UniversityInformation;
import com.elvinex.attendance.ucheckplusstud.Model.UserInformation;
import com.elvinex.attendance.ucheckplusstud.R;
import com.elvinex.attendance.ucheckplusstud.Util.CommonUtil;
import com.elvinex.attendance.ucheckplusstud.Util.ULog;

import java.util.List;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.e("NEW_TOKEN",s); // 토큰이 새로 발급되거나 변경될 때 호출됨
        // Each new or rotated token goes through the same upload checks as the path used at
        // startup.
        sendRegistrationToServer(this, s);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        // Only messages with a notification payload that has both a title and a body are handled;
        // data-only messages are ignored here.
        if (message != null && message.getNotification() != null && message.getNotification().getTitle() != null && message.getNotification().getBody() != null) {
            sendNotification(message.getNotification().getTitle(), message.getNotification().getBody());
        }
    }

    private void sendNotification(String title, String message) {
        // Links are extracted once and passed to whichever activity is launched.
        String[] urlArray = CommonUtil.extractLinks(message);
        boolean foregroundCheck = false;
        try {
            // execute(...).get() blocks this thread until the check finishes. Any exception,
            // including interruption, leaves foregroundCheck false, so the message falls back to a
            // system notification.
            foregroundCheck = new ForegroundCheckTask().execute(this).get();
        } catch (Exception e) {
            ULog.e("[오류] foregroundCheck 실패");
        }
        ULog.e("foreground : " + foregroundCheck );

        if(foregroundCheck) //포그라운드 상태일때
        {
            Intent intent = new Intent(this, PushAlertDialogActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("TITLE", title);
            intent.putExtra("MESSAGE", message);
            intent.putExtra("URLS", urlArray);

            // The dialog is launched by sending a one-shot PendingIntent with request code 0.
            // UPDATE_CURRENT makes these extras replace those of any pending intent with the same
            // code.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

            try {
                pendingIntent.send();
            } catch (Exception ex) {
                ULog.e("[오류] 다이얼로그 액티비티 이동 실패");
            }
        }
        else //백그라운드 또는 꺼져있는 상태
        {
            Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // NotificationManager 가져오기
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // Builder without a channel, used below API 26; it is replaced on newer versions.
            Notification.Builder builder = new Notification.Builder(this);
            // From API 26 a notification must belong to a channel, so the builder is recreated
            // with the channel ID and the channel is registered. Registering an existing ID again
            // does not reset settings the user has changed.
            if (Build.VERSION.SDK_INT >= 26) {
                //Android Oreo 이상
                ULog.e("Android Oreo 이상");
                String CHANNEL_ID = getString(R.string.channel_id);
                String CHANNEL_NAME = getString(R.string.channel_name);
                String CHANNEL_DESCRIPTION = getString(R.string.channel_desc);
                int importance = NotificationManager.IMPORTANCE_HIGH;


                builder = new Notification.Builder(getApplicationContext(), CHANNEL_ID);
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
                notificationChannel.setDescription(CHANNEL_DESCRIPTION);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.GREEN);
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(new long[]{100, 200, 100, 200});
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                notificationManager.createNotificationChannel(notificationChannel);
            } else {
                //Android Oreo 이전
                ULog.e("Android Oreo 미만");
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //안드로이드 롤리팝 버전이상
                builder.setSmallIcon(R.drawable.ucheck_plus_notification);
            } else {
                //안드로이드 롤리팝 버전미만
                builder.setSmallIcon(R.drawable.ucheck_plus_notification);
            }

            Intent intent = new Intent(this, PushProcessSelectActivity.class);
            intent.putExtra("URLS", urlArray);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            String contents = message;
            // A null or empty message becomes an empty string, so BigTextStyle always gets text.
            if (TextUtils.isEmpty(contents)) {
                contents = "";
            }
            builder.setColor(0);

            builder.setContentTitle(title);
            builder.setTicker(title);
            builder.setOnlyAlertOnce(false); //알람소리를 한번만 낼지
            builder.setUsesChronometer(false);
            builder.setAutoCancel(true);
            builder.setSound(defaultSound); // 기본 알림음 재생
            builder.setStyle(new Notification.BigTextStyle().bigText(contents));
            // DEFAULT_ALL turns on the default sound, vibration and lights.
            builder.setDefaults(Notification.DEFAULT_ALL);//소리, 불빛, 진동
            // Uses the same request code 0 and flags as the foreground path, so the extras of a
            // pending intent with that code are replaced by these URLs.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE));

            // A fixed ID of 0 means each new push replaces the previous notification instead of
            // adding another.
            int notifactionID = 0;
            // 알림 생성
            notificationManager.notify(notifactionID, builder.build());
        }
    }

    /**
     * Runs the foreground check off the calling thread; sendNotification reads the result
     * synchronously through get().
     */
    class ForegroundCheckTask extends AsyncTask<Context, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Context... params) {
            final Context context = params[0].getApplicationContext();
            return isAppOnForeground(context);
        }

        /**
         * Returns true only if a running process named after the package has
         * IMPORTANCE_FOREGROUND. A null process list counts as background.
         */
        private boolean isAppOnForeground(Context context) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            if (appProcesses == null) {
                return false;
            }
            final String packageName = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Uploads the FCM token only when the university URL, user ID, login token and FCM token are
     * all non-empty; otherwise it sets SENT_TOKEN_TO_SERVER to false. If the token matches the one
     * recorded as saved on the server, it sets the flag to true and makes no network call.
     * Otherwise GCMSendTask sends the token, and this method leaves the flag as it is.
     */
    public static void sendRegistrationToServer(Context context, String token) {
        // sending gcm token to server
        ULog.i("[수신된 GCM 토큰] ; " + token);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String universityUrl = UniversityInformation.getInstance(context).getUniversityUrl();
        String u_id = UserInformation.getInstance(context).getUserID();
        String token_value = UserInformation.getInstance(context).getToken();
        String serverSavedRegistrationToken = UserInformation.getInstance(context).getServerSavedGCDRegistrationToken();
        if(TextUtils.isEmpty(universityUrl) || TextUtils.isEmpty(u_id) || TextUtils.isEmpty(token_value) || TextUtils.isEmpty(token)) {
            sharedPreferences.edit().putBoolean(GCMPreferences.SENT_TOKEN_TO_SERVER, false).apply();
        } else {
            if(token.equals(serverSavedRegistrationToken)) {
                ULog.i("GCM ID가 이미 전송된 것이므로 재전송 하지 않는다 : " + serverSavedRegistrationToken);
                sharedPreferences.edit().putBoolean(GCMPreferences.SENT_TOKEN_TO_SERVER, true).apply();
            } else {
                new GCMSendTask(context).sendGCMToken(universityUrl, token_value, token);
                ULog.i("GCM ID 전송시도, gcm_id : " + token);
            }
        }
    }

    // 서버에 저장된 토큰이 없으면 토큰을 받아 전달
    public static void sendRegistrationToServerIfNeeded(Context context) {
        // Fetches a token only when no server-saved token is recorded. Once one is recorded this
        // does nothing, and token changes are left to onNewToken.
        if(TextUtils.isEmpty(UserInformation.getInstance(context).getServerSavedGCDRegistrationToken())){
            FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    // A failed fetch is only logged; no retry happens here.
                    if (!task.isSuccessful()) {
                        Log.w("NEW_TOKEN", "FCM registration token failed", task.getException());
                        return;
                    }

                    // Get new FCM registration token
                    String token = task.getResult();
                    Log.d("NEW_TOKEN", token);
                    sendRegistrationToServer(context, token);
                }
            });
        }
    }


}
