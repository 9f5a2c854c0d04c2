/*
 * Signs users in through the Twitter Kit SDK and exposes the session as this provider's identity
 * and token. initialize must run first: it configures the SDK with the consumer key pair, sets the
 * starting status and creates the login button that login clicks. login either reuses an active
 * SDK session and then requests the email, or starts the button's auth flow, whose outcome arrives
 * through onActivityResult. Both paths report once to the stored listener through notifyResult,
 * and logout and disconnect clear the SDK sessions and the user info.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

public class TwitterLoginProvider extends AuthProvider {
	private final String consumerKey;
	private final String consumerSecret;
	/**
	 * Held only for the duration of one login; notifyResult clears it after reporting.
	 */
	private MocaaListener.LoginResultListener loginListener;
	/**
	 * Stays "" until a login succeeds; it then holds the access token and secret joined by "∧".
	 */
	private String token = "";
	/**
	 * Created in initialize and used only to start the SDK auth flow and receive its activity
	 * result; null before initialize.
	 */
	private TwitterLoginButton loginButton;

	TwitterLoginProvider(String consumerKey, String consumerSecret) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}

	private void clearLoginListener() {
		this.loginListener = null;
	}

	/**
	 * A success passes the current user id, email and display name, and a failure passes nulls.
	 * The listener is cleared either way, so a later callback reaches no listener.
	 */
	private void notifyResult(boolean isSuccess, int errorCode, Object errorObj) {
		if (loginListener != null) {
			if (isSuccess) {
				loginListener.onResult(MocaaAuthResult.resultFromSuccess(), getUserId(), getEmail(), getDisplayName());
			} else {
				loginListener.onResult(MocaaAuthResult.resultFromError(errorCode, errorObj), null, null, null);
			}
		}
		clearLoginListener();
	}

	/**
	 * Assumes an active session, which login checks first. Name and id are set at once, but the
	 * listener hears nothing until the asynchronous email request ends; a failed request reports
	 * 100201 even though name and id are already set.
	 */
	private void fetchAccountInfo() {
		TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
		setDisplayName(session.getUserName());
		setUserId(String.valueOf(session.getUserId()));

		TwitterAuthClient authClient = new TwitterAuthClient();
		authClient.requestEmail(session, new Callback<String>() {
			@Override
			public void success(Result<String> result) {
				setEmail(result.data);
				notifyResult(true, MocaaResult.SUCCESS_CODE, null);
			}

			@Override
			public void failure(TwitterException e) {
				notifyResult(false, 100201, e);
			}
		});
	}

	/**
	 * Reports false, although disconnect below performs the same steps as logout.
	 */
	@Override
	public boolean canDisconnect() {
		return false;
	}

	/**
	 * Clears the active session and the stored session for that user id, then user info;
	 * updateStatus then finds no session and sets Initialized. Any exception, including one from a
	 * missing session, is reported as error 100201.
	 */
	public void disconnect(Activity activity, MocaaListener.DisconnectResultListener listener) {
		try {
			TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
			SessionManager<TwitterSession> sessionManager = TwitterCore.getInstance().getSessionManager();
			sessionManager.clearActiveSession();
			sessionManager.clearSession(session.getUserId());

			clearUserInfo();
			updateStatus(activity);

			listener.onResult(MocaaAuthResult.resultFromSuccess());
		} catch (Exception e) {
			listener.onResult(MocaaAuthResult.resultFromError(100201, e));
		}
	}

	@Override
	public String getPartnerCode() {
		return "PTN005";
	}

	/**
	 * Returns the cached token; the context is not used.
	 */
	public String getToken(Context context) {
		return this.token;
	}

	@Override
	public void initialize(Activity activity) {
		super.initialize(activity);

		// The SDK must be initialized before updateStatus, which reads TwitterCore's session
		// manager.
		setAuthType(LoginProviderType.TWITTER);

		TwitterAuthConfig authConfig = new TwitterAuthConfig(this.consumerKey, this.consumerSecret);
		TwitterConfig twitterConfig = new TwitterConfig.Builder(activity)
				.logger(new DefaultLogger(Log.DEBUG))
				.twitterAuthConfig(authConfig)
				.debug(true)
				.build();
		Twitter.initialize(twitterConfig);

		updateStatus(activity);

		loginButton = new TwitterLoginButton(activity);
	}

	public void login(Activity activity, MocaaListener.LoginResultListener listener) {
		// Stored first so notifyResult can reach the caller from every path, including the catch
		// below.
		this.loginListener = listener;

		try {
			String token = null;
			// With an active session whose token is "abc" and secret "xyz", the cached token
			// becomes "abc∧xyz", and only the email lookup remains.
			if (TwitterCore.getInstance().getSessionManager().getActiveSession() != null) {
				token = String.format("%s∧%s",
					 	TwitterCore.getInstance().getSessionManager().getActiveSession().getAuthToken().token,
					  TwitterCore.getInstance().getSessionManager().getActiveSession().getAuthToken().secret);

			}

			if (token != null) {
				this.token = token;
				fetchAccountInfo();
				return;
			}

			// On success the callback sets name, id, token and status Authenticated and reports
			// without requesting an email.
			loginButton.setCallback(new Callback<TwitterSession>() {
				@Override
				public void success(Result<TwitterSession> result) {
					setDisplayName(result.data.getUserName());
					setUserId(String.valueOf(result.data.getUserId()));

					String accessToken = result.data.getAuthToken().token;
					String secretToken = result.data.getAuthToken().secret;
					TwitterLoginProvider.this.token = String.format("%s∧%s", accessToken, secretToken);
					setStatus(AuthStatus.Authenticated);

					notifyResult(true, MocaaResult.SUCCESS_CODE, null);
				}

				@Override
				public void failure(TwitterException e) {
					// SDK login failures report 100202 with a message string, not the exception
					// object.
					notifyResult(false, 100202, "TWITTER Login Exception : " + e);
				}
			});

			// Starts the SDK auth flow; its outcome only reaches the callback once
			// onActivityResult forwards the result to this button.
			loginButton.callOnClick();
		} catch (Exception e) {
			// Exceptions thrown while starting login report 100201.
			notifyResult(false, 100201, e);
		}
	}

	/**
	 * Same steps as disconnect, reporting to a logout listener.
	 */
	public void logout(Activity activity, MocaaListener.LogoutResultListener listener) {
		try {
			TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
			SessionManager<TwitterSession> sessionManager = TwitterCore.getInstance().getSessionManager();
			sessionManager.clearActiveSession();
			sessionManager.clearSession(session.getUserId());

			clearUserInfo();
			updateStatus(activity);

			listener.onResult(MocaaAuthResult.resultFromSuccess());
		} catch (Exception e) {
			listener.onResult(MocaaAuthResult.resultFromError(100201, e));
		}
	}

	/**
	 * Does nothing before initialize has created the button.
	 */
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		try {
			if (loginButton != null)
				loginButton.onActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
		}
	}

	@Override
	public void release() {
		super.release();
	}

	/**
	 * Only Authenticated or Initialized is ever set here, based on whether the SDK has an active
	 * session.
	 */
	public void updateStatus(Activity activity) {
		TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
		setStatus(session != null ? AuthStatus.Authenticated : AuthStatus.Initialized);
	}
}
