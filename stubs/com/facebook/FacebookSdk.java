// Stand-in for the Facebook SDK's FacebookSdk: remembers the application context, where the
// current access token is kept.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    static Context applicationContext;

    /**
     * Only stores the context; the real call also reads the app id from the manifest.
     */
    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
