/*
 * Handles FCM tokens and incoming data messages. acquireToken and onNewToken both write a single
 * static token, which token() returns to any caller. onMessageReceived turns the message's data
 * map into a Bundle and passes it to showNotification. showNotification builds the tap
 * PendingIntent, picks the channel and sound, and posts the notification. If
 * setPushWakeUpDurationTime has stored a positive duration in preferences, it also wakes the
 * screen for that long.
 */
package com.welbelor.mocaa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * FCM push: holds the device token, and shows a received push (data keys title, message, sound,
 * push_no, deep_link, game_account_no) as a notification whose tap opens the game's launch
 * activity with the push in the PUSH_BUNDLE extra that MocaaSDK.onNewIntent reads.
 */
public class FcmService extends FirebaseMessagingService {

    private static final String TAG = MocaaLog.LogTag.MocaaPush.toString();
    static final String PUSH_BUNDLE = "WelbelorSDK_kPUSH_NOTIFICATION_EXTRA_BUNDLE";
    private static final String PREFS = "WZPush";
    private static final String WAKE_UP_DURATION = "wake_up_duration";
    private static final String CHANNEL_ID = "mocaa_push";

    /**
     * Volatile because it is written from the Firebase completion callback and from onNewToken,
     * and read from other threads.
     */
    private static volatile String token = "";

    /**
     * Starts the token fetch. Until it arrives token() stays as it was, "" at first.
     */
    public static void acquireToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (task.isSuccessful())
                    token = task.getResult();
                else
                    MocaaLog.logWarn(TAG, "push token failed : " + task.getException());
            }
        });
    }

    public static String token() {
        return token;
    }

    /**
     * How long (ms) the screen is woken when a push is shown; 0 or less does not wake it.
     */
    public static void setPushWakeUpDurationTime(Context context, int duration) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(WAKE_UP_DURATION, duration).apply();
    }

    /**
     * Missing or non-numeric values become 0. For example, "42" gives 42, while null or "4x" give
     * 0, because parseInt throws NumberFormatException for both.
     */
    private static int toInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Posts the notification under id. Its tap Intent carries pushBundle and reaches a running
     * launch activity through onNewIntent.
     */
    static void showNotification(Context context, int id, String title, String message, String sound, Bundle pushBundle) {
        Context app = context.getApplicationContext();
        String packageName = app.getPackageName();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(packageName);
        // Falls back to a bare ACTION_MAIN intent for the package when the package has no launcher
        // activity.
        if (launch == null)
            launch = new Intent(Intent.ACTION_MAIN).setPackage(packageName);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launch.putExtra(PUSH_BUNDLE, pushBundle);
        // The push number doubles as the request code, so each push_no gets its own PendingIntent.
        // With FLAG_UPDATE_CURRENT, a later push with the same number refreshes the extras of the
        // earlier one.
        PendingIntent tap = PendingIntent.getActivity(app, id, launch, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence appName = app.getApplicationInfo().loadLabel(app.getPackageManager());
        Notification.Builder builder;
        // Notification channels exist only from API 26. Here the channel is created with high
        // importance on every post.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_HIGH));
            builder = new Notification.Builder(app, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(app);
        }
        // An empty or null title falls back to the app's label.
        builder.setSmallIcon(app.getApplicationInfo().icon)
                .setContentTitle(TextUtils.isEmpty(title) ? appName : title)
                .setContentText(message)
                .setContentIntent(tap)
                .setAutoCancel(true);
        if (TextUtils.isEmpty(sound))
            builder.setDefaults(Notification.DEFAULT_SOUND);
        else
            builder.setSound(Uri.parse("android.resource://" + packageName + "/raw/" + sound));
        // Posting with the same id replaces the earlier notification, so all pushes without a
        // usable push_no share id 0.
        manager.notify(id, builder.build());

        // Defaults to 0, so the screen is never woken until a duration has been stored.
        int wakeUp = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(WAKE_UP_DURATION, 0);
        if (wakeUp > 0) {
            PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
            // acquire with a timeout releases the lock by itself; a stored 3000 keeps the screen
            // on for about three seconds.
            power.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "mocaa:push").acquire(wakeUp);
        }
    }

    @Override
    public void onNewToken(String newToken) {
        token = newToken;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        MocaaLog.logDebug(TAG, data);

        // push_no serves both as the notification id and as a value handed to the app in the
        // bundle.
        int pushNo = toInt(data.get("push_no"));
        Bundle pushBundle = new Bundle();
        pushBundle.putInt("push_no", pushNo);
        pushBundle.putInt("game_account_no", toInt(data.get("game_account_no")));
        // deep_link is copied only when present, while game_account_no is always set, as 0 when
        // absent.
        if (data.containsKey("deep_link"))
            pushBundle.putString("deep_link", data.get("deep_link"));

        showNotification(this, pushNo, data.get("title"), data.get("message"), data.get("sound"), pushBundle);
    }
}
