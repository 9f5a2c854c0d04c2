/*
 * Remembers URLs hidden until the next local midnight. addURL stores that midnight in milliseconds
 * under the URL. containsURL compares the stored time with the current time and deletes the entry
 * once it has passed, so expired entries are cleared only when they are queried.
 */
package com.welbelor.mocaa.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

/**
 * URLs the user asked not to be opened again today. Each entry holds the end of the local day it
 * was added on and is dropped once that time has passed.
 */
public class MocaaDoNotOpenTodayList {
    private final SharedPreferences mPreferences;

    private MocaaDoNotOpenTodayList(Context context) {
        mPreferences = context.getSharedPreferences("com.welbelor.mocaa.donotopen.today", Context.MODE_PRIVATE);
    }

    public static MocaaDoNotOpenTodayList getInstance(Context context) {
        return new MocaaDoNotOpenTodayList(context);
    }

    public boolean containsURL(String url) {
        if (url == null || !mPreferences.contains(url)) {
            return false;
        }
        // The stored time is exclusive: at exactly midnight the entry has expired and is removed.
        if (System.currentTimeMillis() < mPreferences.getLong(url, 0L)) {
            return true;
        }
        mPreferences.edit().remove(url).commit();
        return false;
    }

    public void addURL(String url) {
        Calendar endOfDay = Calendar.getInstance();
        endOfDay.setTimeInMillis(System.currentTimeMillis());
        // Example: a URL added at 15:30 on the 31st is set back to 00:00 that day, and adding one
        // day gives 00:00 on the 1st of the next month, because Calendar carries the overflow into
        // the month.
        endOfDay.set(Calendar.HOUR_OF_DAY, 0);
        endOfDay.set(Calendar.MINUTE, 0);
        endOfDay.set(Calendar.SECOND, 0);
        endOfDay.set(Calendar.MILLISECOND, 0);
        endOfDay.add(Calendar.DAY_OF_MONTH, 1);
        mPreferences.edit().putLong(url, endOfDay.getTimeInMillis()).commit();
    }
}
