/*
 * Reads display facts for an Activity: the current orientation with its reverse variants, the
 * status and navigation bar heights, the top display-cutout inset and the screen size in pixels.
 * Every method is static and reads fresh values on each call. Nothing is cached, so each result
 * follows the configuration that is current at the time of the call.
 */
package com.welbelor.mocaa.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.Surface;
import android.view.WindowInsets;

public class DisplayUtil {

    public enum Orientation {
        Unknown,
        Portrait,
        PortraitReverse,
        Landscape,
        LandscapeReverse
    }

    /**
     * The configuration tells portrait from landscape; a rotation of 180 or 270 degrees makes it
     * the reverse one.
     */
    public static Orientation getOrientation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        // Example: a landscape configuration with ROTATION_270 gives LandscapeReverse, and with
        // ROTATION_90 it gives Landscape, because only 180 and 270 count as reverse.
        boolean reverse = rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270;
        switch (activity.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                return reverse ? Orientation.PortraitReverse : Orientation.Portrait;
            case Configuration.ORIENTATION_LANDSCAPE:
                return reverse ? Orientation.LandscapeReverse : Orientation.Landscape;
            default:
                // Any other configuration value, such as ORIENTATION_UNDEFINED, gives Unknown
                // whatever the rotation.
                return Orientation.Unknown;
        }
    }

    private static int getSystemDimension(Activity activity, String name) {
        Resources resources = activity.getResources();
        // getIdentifier returns 0 when the platform has no dimension of that name, so a missing
        // resource yields a height of 0 instead of a failed lookup.
        int resourceId = resources.getIdentifier(name, "dimen", "android");
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    public static int getStatusBarHeight(Activity activity) {
        return getSystemDimension(activity, "status_bar_height");
    }

    public static int getNavBarHeight(Activity activity) {
        return getSystemDimension(activity, "navigation_bar_height");
    }

    /**
     * The top safe inset of the display cutout; 0 before API 28 or when the window is not attached.
     */
    public static int getNotchHeight(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return 0;
        }
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        DisplayCutout cutout = insets != null ? insets.getDisplayCutout() : null;
        return cutout != null ? cutout.getSafeInsetTop() : 0;
    }

    public static int getScreenWidth(Activity activity) {
        // Width and height come from the current resources' display metrics, so they reflect the
        // configuration in effect when called.
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        return activity.getResources().getDisplayMetrics().heightPixels;
    }
}
