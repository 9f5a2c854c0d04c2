/*
 * Turns a fired local push alarm into a shown notification. The alarm's title, message and sound
 * extras are passed straight through, and only push_id goes into the bundle that a tap delivers.
 */
package com.welbelor.mocaa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Target of the local push alarms LocalPushManager sets: posts the notification, whose tap opens
 * the game with push_id in the push bundle.
 */
public class LpaBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String pushId = intent.getStringExtra("push_id");
        Bundle pushBundle = new Bundle();
        pushBundle.putString("push_id", pushId);

        // The hash of push_id is the notification id, so one push id always maps to the same id.
        FcmService.showNotification(context, pushId.hashCode(), intent.getStringExtra("title"),
                intent.getStringExtra("message"), intent.getStringExtra("sound"), pushBundle);
    }
}
