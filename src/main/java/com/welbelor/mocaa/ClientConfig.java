/*
 * Loads the app's version name into a static field, keeps a private copy of the startup config
 * Bundle after checking that its required keys are present, and opens the WZConfig preferences
 * file. Config getters only read the copied Bundle. Session getters and setters read and write
 * preferences, and each setter commits on its own. Multi-login accounts are kept as a string set
 * of JSON entries: addMultiLogin and setMultiLogin write them, and getMultiLogin turns them back
 * into providers. The constructor must finish before any preference accessor is called, since
 * prefs is assigned last.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.welbelor.mocaa.client.GetPlayGameServiceType;
import com.welbelor.mocaa.client.LoginProviderType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a copy of the startup config Bundle, and persists login and session values in the
 * "WZConfig" preferences file, separate from the file WelbelorJpAuth uses.
 */
public class ClientConfig {
	private SharedPreferences prefs;
	/**
	 * Static, so each constructed ClientConfig overwrites the version that every instance reports.
	 */
	private static String appVersion;
	private Bundle configBundle;

	ClientConfig(final Activity activity, final Bundle configBundle) {
		
		try {
			// Takes versionName from the installed package info; on NameNotFoundException the
			// fixed text below is used instead, so getAppVersion still returns a string.
			appVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			appVersion = "invalid app version";
			
		}
		
		// The copy comes before validation because validateConfig reads configBundle; if
		// validation throws, prefs is never opened.
		copyConfig(configBundle);
		validateConfig();
		initPrefs(activity);
	}

	private void initPrefs(final Activity activity) {
		prefs = activity.getSharedPreferences("WZConfig", Context.MODE_PRIVATE);
	}

	private void copyConfig(final Bundle srcConfig) {
		// Copying means later changes to the caller's Bundle don't alter this config's top-level
		// entries.
		configBundle = new Bundle();
		configBundle.putAll(srcConfig);
	}

	/**
	 * config의 유효성 검증
	 */
	private void validateConfig() {
		if (configBundle == null) {
			throw new RuntimeException("ClientConfig is null!");
		}

		// Only presence is checked, so a key mapped to null or to a value of the wrong type
		// passes; optional keys such as MOCAA_REGION or PUSH_SENDER_ID are not checked at all.
		final ArrayList<String> reqKeys = getRequiredKeys();
		for (String k : reqKeys) {
			if (configBundle.containsKey(k) == false) {
				throw new RuntimeException("해당설정을 찾을 수 없습니다:" + k);
			}
		}
	}

	Bundle getConfigBundle() {
		return configBundle;
	}

	void setPlayGameServiceType(final GetPlayGameServiceType type) {
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("GET_PLAY_GAME_SERVICE", type.toValue());
		// commit writes synchronously, so the value is on disk before the setter returns; every
		// setter here follows the same pattern.
		editor.commit();
	}

	public void addMultiLogin(final AuthProvider authProvider) {
		// Android's returned string set must not be modified, so its entries are copied into
		// newAuthSet before the new one is added; an entry whose JSON text equals an existing one
		// adds nothing.
		final Set<String> authSet = prefs.getStringSet("MULTI_AUTH", new HashSet<String>());
		final Set<String> newAuthSet = new HashSet<String>();
		final SharedPreferences.Editor editor = prefs.edit();
		try {
			JSONObject json = new JSONObject();
			// org.json's put drops the key when the value is null, so a null user id, email or
			// display name leaves that field out of the stored entry.
			json.put("type", authProvider.getAuthType().getLoginTypeKeyName());
			json.put("user_id", authProvider.getUserId());
			json.put("email", authProvider.getEmail());
			json.put("display_name", authProvider.getDisplayName());
			newAuthSet.addAll(authSet);
			newAuthSet.add(json.toString());
		} catch (JSONException e) {
			MocaaLog.logError(MocaaLog.LogTag.MocaaAuth.toString(), e.getMessage());
		}
		editor.putStringSet("MULTI_AUTH", newAuthSet);
		editor.commit();
	}

	/**
	 * These five keys are the ones validateConfig insists on, so getClientId, getClientSecret,
	 * getServiceCode, getServerMode and getStoreTypeName read keys known to exist.
	 */
	ArrayList<String> getRequiredKeys() {
		final ArrayList<String> reqKeys = new ArrayList<String>();
		reqKeys.add("CLIENT_ID");
		reqKeys.add("CLIENT_SECRET");
		reqKeys.add("SERVICE_CODE");
		reqKeys.add("SERVER_MODE");
		reqKeys.add("STORE_TYPE");

		return reqKeys;
	}

	GetPlayGameServiceType getPlayGameServiceType() {
		// The enum is stored as its int value and mapped back with parse; with nothing saved,
		// Null's value is parsed.
		return GetPlayGameServiceType.parse(prefs.getInt("GET_PLAY_GAME_SERVICE", GetPlayGameServiceType.Null.toValue()));
	}

	public void clearMultiLogin() {
    	final SharedPreferences.Editor editor = prefs.edit();
    	// Writes an empty set rather than removing the key, so getMultiLogin then returns an empty
    	// Vector.
    	editor.putStringSet("MULTI_AUTH", new HashSet<String>());
    	editor.commit();
	}

	@Deprecated()
	boolean isUsePlayGameService() {
		return prefs.getBoolean("USE_PLAY_GAME_SERVICE", false);
	}
	/**
	 * 3rd party 로그인 파라미터취득(keyに対するバンドル　→　keyに対する文字列の搬出）
	 * @param type 3rd party로그인 타입
	 * @param key バンドル key
	 * @return 문자열
	 */
	public String get3rdPartyAuthData(final LoginProviderType type, String key) {
		// A provider's settings are a nested Bundle keyed by the type's toString() name.
		Bundle authBundle = configBundle.getBundle(type.toString());
		return authBundle.getString(key);
	}

	/**
	 * 3rd party 로그인 정보 취득(설정(키)에 대하여 백）
	 * @param type 3rd party로그인 타입
	 * @return 백사본
	 */
	public Bundle get3rdPartyAuthInfo(final LoginProviderType type){
		final Bundle authInfo = configBundle.getBundle(type.toString());
		// Returns a top-level copy so callers can change it without touching the config; null when
		// the type has no entry.
		return (authInfo != null) ? new Bundle(authInfo) : null; 
	}

	public String getAccessToken() {
		// An empty string, not null, when no token was saved.
		return prefs.getString("ACCESS_TOKEN", "");
	}

	public boolean getAllowMultiAuth() {
		// Bundle.getBoolean yields false when the key is absent.
		return configBundle.getBoolean("MOCAA_ALLOW_MULTI_AUTH");
	}

	public String getAppVersion() {
		return appVersion;
	}

	public String getClientId() {
		return configBundle.getString("CLIENT_ID");
	}

	public String getClientSecret() {
		return configBundle.getString("CLIENT_SECRET");
	}

	public String getDeviceToken() {
		return prefs.getString("DEVICE_TOKEN", "");
	}
	
	public long getExpireAt() {
		// 0 when no expiry has been stored.
		long expireAt = prefs.getLong("EXPIRE_TIME", 0);
		return expireAt;
	}

	public ArrayList<String> getFBDefaultPermission() {
		// A new list on each call, so callers may add permissions without affecting later calls.
		final ArrayList<String> permissions = new ArrayList<String>();
		permissions.add("email");
		permissions.add("public_profile");

		return permissions;
	}


	public LoginProviderType getLastLoginAuthType(){
		return LoginProviderType.parse(prefs.getString("LAST_LOGIN_AUTH", ""));
	}

	public int getLastLoginGameAccountNo(){
		return prefs.getInt("LAST_LOGIN_GAME_ACCOUNT_NO", 0);
	}


	public long getLastSentSessionTime() {
		return prefs.getLong("kLASTSENT_SESSION_TIME", 0);
	}

	public String getMapiLocation() {
		return configBundle.getString("MOCAA_REGION");
	}

	/**
	 * Order is arbitrary because entries live in a HashSet. An entry that fails to parse or lacks
	 * its type, user id or email is skipped; a missing display name reads as null. Each entry gets a newly created provider from
	 * AuthFactory.
	 */
	public Vector<AuthProvider> getMultiLogin(final Activity activity) {
		final Vector<AuthProvider> result = new Vector<AuthProvider>();
		final Set<String> authSet = prefs.getStringSet("MULTI_AUTH", new HashSet<String>());
		if (authSet.isEmpty() == false) {
			for (String jsonStr : authSet) {
				try {
					JSONObject json = new JSONObject(jsonStr);
					String typeStr = json.getString("type");
					String userId = json.getString("user_id");
					String email = json.getString("email");
					// optString with a null fallback returns null for a missing display_name,
					// which matches how a null name was left out on save.
					String displayName = json.optString("display_name", null);
					
					AuthProvider authProvider = AuthFactory.createAuth(activity, LoginProviderType.parse(typeStr));
					authProvider.setUserId(userId);
					authProvider.setEmail(email);
					authProvider.setDisplayName(displayName);
					
					result.add(authProvider);
				} catch (JSONException e) {
				}
			}
		}
		return result;
	}

	public int getPushNotificationWakeUpDurationTime(){
		// getInt gives 0 when the key is missing.
		return configBundle.getInt("PUSH_WAKE_UP_DURATION_TIME");
	}

	public String getRefreshToken() {
		return prefs.getString("REFRESH_TOKEN", "");
	}

	public String getSenderId() {
		return configBundle.getString("PUSH_SENDER_ID");
	}


	public String getServerMode() {
		return configBundle.getString("SERVER_MODE");
	}

	public String getServiceCode() {
		return configBundle.getString("SERVICE_CODE");
	}

	public Bundle getStoreInfo(final String storeTypeName) {
		final Bundle storeInfo = configBundle.getBundle(storeTypeName);
		// A top-level copy of the store's nested Bundle, or null when the store name has no entry.
		return (storeInfo != null) ? new Bundle(storeInfo) : null;
	}

	public String getStoreTypeName() {
		return configBundle.getString("STORE_TYPE");
	}

	public boolean getUseWelbelorSSO() {
		return configBundle.getBoolean("WELBELOR_SSO_USE", false);
	}

	public boolean getWasLogin() {
		return prefs.getBoolean("kMOCAA_WAS_LOGIN", false);
	}

	public boolean getWelbelorThirdparty() {
		return configBundle.getBoolean("WELBELOR_THIRDPARTY", false);
	}

	public void setAccessToken(String access_token) {
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString("ACCESS_TOKEN", access_token);
		editor.commit();
	}

	public void setDeviceToken(final String deviceToken) {
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString("DEVICE_TOKEN", deviceToken);
		editor.commit();
	}
	
	public void setExpireAt(long expires_in) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("EXPIRE_TIME", expires_in);
		editor.commit();
	}
	
	public void setLastLoginAuthType(final LoginProviderType loginProviderType) {
		final SharedPreferences.Editor editor = prefs.edit();
		// Stored as the enum's toString() text, which getLastLoginAuthType hands back to
		// LoginProviderType.parse.
		editor.putString("LAST_LOGIN_AUTH", loginProviderType.toString());
		editor.commit();
	}

	public void setLastLoginGameAccountNo(int accountNo){
    	final SharedPreferences.Editor editor = prefs.edit();
    	editor.putInt("LAST_LOGIN_GAME_ACCOUNT_NO", accountNo);
    	editor.commit();
	}
	
	public void setLastSentSessionTime(long time) {
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("kLASTSENT_SESSION_TIME", time);
		editor.commit();
	}

	public void setMultiLogin(final Vector<AuthProvider> authProviderVector){
		// Replaces the whole stored set with the given providers; an empty Vector stores an empty
		// set, just as clearMultiLogin does.
		final Set<String> newAuthSet = new HashSet<String>();
		final SharedPreferences.Editor editor = prefs.edit();
		try {
			for (AuthProvider authProvider : authProviderVector) {
				JSONObject json = new JSONObject();
				json.put("type", authProvider.getAuthType().getLoginTypeKeyName());
				json.put("user_id", authProvider.getUserId());
				json.put("email", authProvider.getEmail());
				json.put("display_name", authProvider.getDisplayName());

				newAuthSet.add(json.toString());
			}
		} catch (JSONException e) {
			MocaaLog.logError(MocaaLog.LogTag.MocaaAuth.toString(), e.getMessage());
		}
		editor.putStringSet("MULTI_AUTH", newAuthSet);
		editor.commit();
	}

	public void setRefreshToken(String refreshToken) {
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString("REFRESH_TOKEN", refreshToken);
		editor.commit();
	}

	public void setWasLogin(boolean isLogined) {
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("kMOCAA_WAS_LOGIN", isLogined);
		editor.commit();
	}
}
