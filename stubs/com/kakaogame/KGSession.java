// Stand-in for the Kakao game SDK's KGSession: the SDK session. Starting, pausing and resuming it
// succeed (code 200); the player signs in through KGSessionForCustomUI.
package com.kakaogame;

import android.app.Activity;

public class KGSession {
    static String accessToken;

    public static void start(Activity activity, KGResultCallback<Void> callback) {
        callback.onResult(new KGResult<Void>(200, "OK"));
    }

    public static void resume(Activity activity, KGResultCallback<Void> callback) {
        callback.onResult(new KGResult<Void>(200, "OK"));
    }

    public static void pause(Activity activity, KGResultCallback<Void> callback) {
        callback.onResult(new KGResult<Void>(200, "OK"));
    }

    public static String getAccessToken() {
        return accessToken;
    }
}
