/*
 * Remembers the URLs the user chose never to see again, as boolean true entries keyed by the URL
 * in a private preferences file. getInstance builds a new wrapper on each call, and every wrapper
 * reads the same named file.
 */
package com.welbelor.mocaa.ui;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * URLs the user asked never to be opened again, kept in SharedPreferences.
 */
public class MocaaDoNotOpenNeverList {
    private final SharedPreferences mPreferences;

    private MocaaDoNotOpenNeverList(Context context) {
        mPreferences = context.getSharedPreferences("com.welbelor.mocaa.donotopen.never", Context.MODE_PRIVATE);
    }

    public static MocaaDoNotOpenNeverList getInstance(Context context) {
        return new MocaaDoNotOpenNeverList(context);
    }

    public boolean containsURL(String url) {
        // A null URL is never listed, and an unknown URL reads as false.
        return url != null && mPreferences.getBoolean(url, false);
    }

    public void addURL(String url) {
        mPreferences.edit().putBoolean(url, true).commit();
    }
}
