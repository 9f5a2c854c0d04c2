/*
 * Logs the action of each broadcast it receives and does nothing else.
 */
package com.welbelor.mocaa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the Play Store's PURCHASES_UPDATED broadcast, which PlayStoreBilling registers for
 * while a store is set. Purchases made outside the game are picked up by unconsumedItems, so the
 * broadcast is only logged.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {

    /**
     * Android needs a public no-argument constructor to create the receiver itself.
     */
    public IabBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's extras are not read.
        MocaaLog.logDebug(MocaaLog.LogTag.MocaaBilling.toString(), "purchases updated : " + intent.getAction());
    }
}
