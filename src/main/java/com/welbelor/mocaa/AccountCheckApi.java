/*
 * Builds a CheckGameAccountRequest from the caller's partner values plus the OS type from
 * MocaaDevice and calls request() on it at once, so nothing is returned to start later and results
 * reach only the listener.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

/**
 * Starts the check for an existing game account of a partner user on this device.
 */
class AccountCheckApi {

    void check(Activity activity, String partnerCode, String partnerUserId, String uuid, MocaaListener.ApiListener listener) {
        new CheckGameAccountRequest(activity, partnerCode, partnerUserId, uuid, MocaaDevice.getOSType(), listener).request();
    }
}
