/*
 * Adapts PlayGamesAuth to the AuthProvider contract for the GOOGLE login type. initialize must run
 * first, because it sets up the shared PlayGamesAuth instance with an empty client id. login,
 * logout and disconnect hand off to that instance and finish in its callback. There the result
 * code is translated, user fields are set or cleared, and the status is recomputed from
 * isConnected before the listener, when given, is notified.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

public class AuthForGoogle extends AuthProvider {

	private PlayGamesAuth mSignIn = new PlayGamesAuth();
	private GoogleSignInOptions mOptions = null;

	public AuthForGoogle() {
		setAuthType(LoginProviderType.GOOGLE);
	}

	@Override
	public String getPartnerCode() {
		return "PTN004";
	}

	@Override
	public void initialize(Activity activity) {
		super.initialize(activity);
		mSignIn.initialize(activity,"");
		updateStatus(activity);
	}

	/**
	 * Only a result that is flagged successful and also carries SUCCESS_CODE maps to SUCCESS_CODE.
	 * 100601 maps to 100202, and every other code maps to 100201, including a successful flag with
	 * a different code.
	 */
	private int convertPGSReturnCode(MocaaApiResult result) {
		if (result.isSuccess()) {
			if (result.getResultCode() == MocaaResult.SUCCESS_CODE) {
				return MocaaResult.SUCCESS_CODE;
			}
		}
		if (result.getResultCode() == 100601) {
			return 100202;
		}
		return 100201;
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		mSignIn.onActivityResult(activity, requestCode, resultCode, data);
	}

	@Override
	public void updateStatus(Activity activity) {
		if (mSignIn.isConnected())
			setStatus(AuthStatus.Authenticated);
		else
			setStatus(AuthStatus.Initialized);
	}

	@Override
	public String getToken(Context context) {
		return mSignIn.getToken();
	}

	@Override
	public void login(final Activity activity, final MocaaListener.LoginResultListener listener) {
		mSignIn.signIn(activity, new MocaaListener.ApiListener() {
			@Override
			public void onResult(MocaaApiResult result) {
				int resultCode = convertPGSReturnCode(result);
				boolean isSuccess = resultCode == MocaaResult.SUCCESS_CODE;
				// A failed sign-in writes empty strings, so user data from an earlier session does
				// not survive it; the listener then receives these same values through the
				// getters.
				setUserId(isSuccess ? result.getResponse().optString("partner_user_id") : "");
				setEmail(isSuccess ? result.getResponse().optString("email") : "");
				setDisplayName(isSuccess ? result.getResponse().optString("display_name") : "");
				// The status is refreshed before the listener runs, so the listener sees
				// Authenticated or Initialized to match the connection.
				updateStatus(activity);
				if (null != listener) {
					listener.onResult(MocaaAuthResult.resultFromErrorCode(resultCode), getUserId(), getEmail(), getDisplayName());
				}
			}
		});
	}

	@Override
	public void logout(final Activity activity, final MocaaListener.LogoutResultListener listener) {
		// Logout and disconnect run the same signOut call and clean-up. User info is cleared
		// whatever the sign-out result; only the reported code depends on it.
		mSignIn.signOut(activity, new MocaaListener.ApiListener() {
			@Override
			public void onResult(MocaaApiResult result) {
				clearUserInfo();
				updateStatus(activity);
				if (null != listener) {
					listener.onResult(MocaaAuthResult.resultFromErrorCode(convertPGSReturnCode(result)));
				}
			}
		});
	}

	@Override
	public void disconnect(final Activity activity, final MocaaListener.DisconnectResultListener listener) {
		mSignIn.signOut(activity, new MocaaListener.ApiListener() {
			@Override
			public void onResult(MocaaApiResult result) {
				clearUserInfo();
				updateStatus(activity);
				if (null != listener) {
					listener.onResult(MocaaAuthResult.resultFromErrorCode(convertPGSReturnCode(result)));
				}
			}
		});
	}
}
