/*
 * Static builders for log and session-monitor requests; each call constructs a new request object
 * from its arguments and returns it.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

import org.json.JSONObject;

public class LogRequestFactory {
	/**
	 * The device log request takes only the activity and listener.
	 */
	public static LogDeviceRequest makeDeviceLogRequest(Activity activity, MocaaListener.ApiListener listener) {
		return new LogDeviceRequest(activity, listener);
	}

	public static LogRequest makeGameLogRequest(Activity activity,
												String logCode,
												String logCat1,
												String logCat2,
												MocaaListener.ApiListener listener) {
		return new LogRequest(LogRequest.LogType.Game, activity, logCode, logCat1, logCat2, listener);
	}

	/**
	 * Game and platform builders take the same arguments and differ only in LogType.Game versus
	 * LogType.Platform.
	 */
	public static LogRequest makePlatformLogRequest(Activity activity,
												String logCode,
												String logCat1,
												String logCat2,
												MocaaListener.ApiListener listener) {
		return new LogRequest(LogRequest.LogType.Platform, activity, logCode, logCat1, logCat2, listener);
	}
	/**
	 * This overload passes a JSON log where the other platform builder passes a second
	 * category.
	 */
	public static LogRequest makePlatformLogRequest(Activity activity,
												JSONObject log,
												String logCode,
												String logCat1,
												MocaaListener.ApiListener listener) {
		// Because log takes the place of a category, the argument order to LogRequest becomes log,
		// logCode, logCat1.
		return new LogRequest(LogRequest.LogType.Platform, activity, log, logCode, logCat1, listener);
	}

	/**
	 * Returns a SessionMonitorRequest built from the listener alone.
	 */
	public static SessionMonitorRequest makeSessionMonitorRequest(MocaaListener.ApiListener listener) {
		return new SessionMonitorRequest(listener);
	}
}
