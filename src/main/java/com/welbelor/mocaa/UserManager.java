package com.welbelor.mocaa;

import android.app.Activity;

/**
 * Holds the activity and SDK it was made for; MocaaSDKImp keeps one per initialize().
 */
class UserManager {
    private final Activity activity;
    private final MocaaSDKImp sdk;

    UserManager(Activity activity, MocaaSDKImp sdk) {
        this.activity = activity;
        this.sdk = sdk;
    }
}
