/*
 * Logs out the given auth provider and tells the cancel listener; no HTTP request is made.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

class LogoutRequest extends ApiTask {
	private MocaaListener.CancelPartnerListener cancelListener;
	private Activity activity;
	private AuthProvider authSession;

	public LogoutRequest(Activity activity,
								AuthProvider authSession,
								MocaaListener.CancelPartnerListener cancelListener) {
		this.activity = activity;
		this.authSession = authSession;
		this.cancelListener = cancelListener;
	}

	@Override
	protected void start() {
		MocaaSDKImp sdk = MocaaSDK.getSdk();

		if (null != authSession) {
			// The logout result is ignored; the listener gets Success once the provider calls
			// back.
			authSession.logout(activity, new MocaaListener.LogoutResultListener() {
				@Override
				public void onResult(MocaaAuthResult result) {
					cancelListener.onResult(MocaaResult.Success);
				}
			});
		} else {
			// With no provider, the secondary auth is released and error code 100205 is reported.
			sdk.releaseSecondaryAuth();
			cancelListener.onResult(MocaaResult.resultFromErrorCode(100205));
		}
	}
}
