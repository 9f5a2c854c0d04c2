/*
 * Package-private type constructed from an activity and the SDK instance.
 */
package com.welbelor.mocaa;

import android.app.Activity;

/**
 * The user of one initialize(); MocaaSDKImp keeps one per initialize().
 */
class UserManager {
    UserManager(Activity activity, MocaaSDKImp sdk) {
    }
}
