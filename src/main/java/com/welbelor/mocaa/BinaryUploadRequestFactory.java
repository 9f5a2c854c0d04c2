/*
 * Static factory that builds an UploadBinaryRequest from an activity, target URL, file path and
 * result listener.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

public class BinaryUploadRequestFactory {
	public static UploadBinaryRequest makeUploadBinaryRequest(Activity activity, String url, String filePath, MocaaListener.ApiListener listener) {
		return new UploadBinaryRequest(activity, url, filePath, listener);
	}

}
