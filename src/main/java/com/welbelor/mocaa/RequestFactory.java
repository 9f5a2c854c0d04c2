/*
 * Static factory methods that each construct one request type, maintenance, notice or banner, from
 * an activity and an API listener; requests are only built here, not started.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

public class RequestFactory {
	public static MaintenanceRequest makeMaintenanceRequest(Activity activity, MocaaListener.ApiListener listener) {
		return new MaintenanceRequest(activity, listener);
	}
	
	public static NoticeRequest makeNoticeRequest(Activity activity, MocaaListener.ApiListener listener) {
		return new NoticeRequest(activity, listener);
	}
	public static BannerRequest makeBannerRequest(Activity activity, MocaaListener.ApiListener listener) {
		return new BannerRequest(activity, listener);
	}
}
