/*
 * Collects the device facts sent in request bodies: a persistent install UUID, the first IPv4
 * address, locale, OS, model, time zone, local time and app version. initialize() stores the
 * activity and loads the UUID; until it runs, getActivity() and getCachedUUID() return null.
 * getUUID() reads or creates the stored id once and then serves it from memory.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.lang.ref.WeakReference;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Facts about the device the server asks for. The UUID is made once and kept in
 * SharedPreferences, so it stays the same across restarts.
 */
public class MocaaDevice {
    private static final String PREFS_NAME = "com.welbelor.mocaa.device";
    private static final String KEY_UUID = "uuid";

    /**
     * Filled by the first getUUID() call. getCachedUUID() reads it without the lock and returns
     * null before that call.
     */
    private static String cachedUUID = null;
    /**
     * Weak, so holding it does not keep a finished activity alive; getActivity() returns null once
     * the activity is collected.
     */
    private static WeakReference<Activity> activityRef = new WeakReference<Activity>(null);

    public static void initialize(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
        // Loads or creates the UUID now, so later getCachedUUID() calls see it.
        getUUID(activity);
    }

    /** The activity given to initialize(), or null. */
    static Activity getActivity() {
        return activityRef.get();
    }

    public static String getCachedUUID() {
        return cachedUUID;
    }

    public static synchronized String getUUID(Context context) {
        if (cachedUUID == null) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String uuid = prefs.getString(KEY_UUID, null);
            // An empty stored value is treated like a missing one and replaced by a new random
            // UUID.
            if (uuid == null || uuid.isEmpty()) {
                uuid = UUID.randomUUID().toString();
                // commit() writes synchronously before the id is cached, so a restart right after
                // reads back the same id.
                prefs.edit().putString(KEY_UUID, uuid).commit();
            }
            cachedUUID = uuid;
        }
        return cachedUUID;
    }

    /** The device's first IPv4 address outside loopback, "0.0.0.0" when it has none. */
    public static String getClientIp(Context context) {
        try {
            // Interfaces and their addresses are walked in the order the system lists them, and
            // the first match wins.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            MocaaLog.logError(MocaaLog.LogTag.MocaaAPI.toString(), e);
        }
        return "0.0.0.0";
    }

    public static String getCountryCode() {
        return Locale.getDefault().getCountry();
    }

    public static String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    public static String getOSType() {
        return "android";
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getModelName() {
        return Build.MODEL;
    }

    public static String getTimezone() {
        return TimeZone.getDefault().getID();
    }

    public static String getLocalTime() {
        // Locale.US keeps the digits ASCII whatever the device language; the time itself is in the
        // default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package gives an empty version rather than an exception.
            return "";
        }
    }

    /** No advertising-id client is linked, so the id is unknown and reported empty. */
    public static String getAdvertisingId() {
        return "";
    }
}
