/*
 * Abstract base for login providers: it holds the signed-in user's identity, an auth status and a
 * few per-provider settings, and leaves login, logout, disconnect, token lookup, status refresh
 * and the partner code to subclasses. Subclasses fill the state through the protected setters as
 * their SDK callbacks arrive, and callers read it through the public getters. Lifecycle hooks and
 * initialize do nothing by default, and the capability checks all answer true unless overridden.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaListener;

import org.json.JSONObject;

public abstract class AuthProvider {
	/**
	 * A new provider starts at None; only subclasses change it, through setStatus.
	 */
	public enum AuthStatus {
		None, Initialized, Authenticated, Expired
	}

	public static String TAG = MocaaLog.LogTag.MocaaAuth.toString();
	private LoginProviderType mAuthType = LoginProviderType.NULL;
	private AuthStatus mStatus = AuthStatus.None;
	private String mUserId = null;
	private String mEmail = null;
	private String mDisplayName = null;
	private String mServiceUserId = null;
	private boolean mPersistLogin = false;
	/**
	 * The load account number and pin id start at 0 and "" rather than null, and nothing clears
	 * them.
	 */
	private int mLoadAccountNo = 0;
	private String mLoadPinId = "";

	/**
	 * These capability checks answer true by default; a subclass overrides one to return false, as
	 * the Twitter provider does for canDisconnect.
	 */
	public boolean canDisconnect() {
		return true;
	}

	public boolean canLogin() {
		return true;
	}

	public boolean canLogout() {
		return true;
	}

	public boolean canRefresh() {
		return true;
	}

	/**
	 * Only the four identity fields are reset; status, auth type, persist flag and load fields
	 * keep their values, so subclasses refresh status themselves afterwards.
	 */
	protected void clearUserInfo() {
		mUserId = null;
		mEmail = null;
		mDisplayName = null;
		mServiceUserId = null;
	}

	public abstract void disconnect(Activity activity, MocaaListener.DisconnectResultListener listener);

	public LoginProviderType getAuthType() {
		return mAuthType;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	/**
	 * Unlike the other identity getters, this returns "" instead of null when no email is set.
	 */
	public String getEmail() {
		return mEmail == null ? "" : mEmail;
	}

	public int getLoadAccountNo() {
		return mLoadAccountNo;
	}

	public String getLoadPinId() {
		return mLoadPinId;
	}

	public abstract String getPartnerCode();

	public boolean getPersistLogin() {
		return mPersistLogin;
	}

	public String getServiceUserId() {
		return mServiceUserId;
	}

	public AuthStatus getStatus() {
		return mStatus;
	}

	public abstract String getToken(Context context);

	public String getUserId() {
		return mUserId;
	}

	public void initialize(Activity activity) { }

	public abstract void login(Activity activity, MocaaListener.LoginResultListener listener);

	public abstract void logout(Activity activity, MocaaListener.LogoutResultListener listener);

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) { }

	public void onPause(Activity activity) { }

	public void onResume(Activity activity) { }

	public void onStart(Activity activity) { }

	public void onStop(Activity activity) { }

	/**
	 * Default release only drops identity fields; status and auth type keep their values.
	 */
	public void release() {
		clearUserInfo();
	}

	protected void setAuthType(LoginProviderType authType) {
		mAuthType = authType;
	}

	protected void setDisplayName(String displayName) {
		mDisplayName = displayName;
	}

	protected void setEmail(String email) {
		mEmail = email;
	}

	protected void setLoadAccountNo(int accountNo) {
		mLoadAccountNo = accountNo;
	}
	protected void setLoadPinId(String pinId) { mLoadPinId = pinId; }

	protected void setPersistLogin(boolean persistLogin) {
		mPersistLogin = persistLogin;
	}

	protected void setServiceUserId(String serviceUserId) {
		mServiceUserId = serviceUserId;
	}

	protected void setStatus(AuthStatus status) {
		mStatus = status;
	}

	protected void setUserId(String userId) {
		mUserId = userId;
	}

	public void setupParams(JSONObject loginParams) { }

	/**
	 * Subclasses recompute status here from their own session state.
	 */
	public abstract void updateStatus(Activity activity);
}
