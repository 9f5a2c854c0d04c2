// Stand-in for Firebase Cloud Messaging's FirebaseMessaging.getToken: the app instance's push
// token, made from the package name and an installation id kept in the app's preferences, so it
// differs per app and install and stays the same until the app's data is cleared.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

public class FirebaseMessaging {
    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    /**
     * A new instance each call that needs no FirebaseApp; the real getInstance returns the default
     * app's shared instance.
     */
    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(ActivityThread.currentApplication());
    }

    public Task<String> getToken() {
        try {
            SharedPreferences prefs = context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
            String fid = prefs.getString("fid", null);
            if (fid == null) {
                fid = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
                prefs.edit().putString("fid", fid).commit();
            }
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((context.getPackageName() + ":" + fid).getBytes(StandardCharsets.UTF_8));
            return Tasks.forResult(fid + ":APA91b" + Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
