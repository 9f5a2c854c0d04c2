/*
 * Registers this device's push token and profile with the UPDATE_PUSH_NOTIFICATION endpoint.
 * sendRequest builds the body from the SDK config, push manager, device info and the given
 * identity key, then posts it through HttpApiClient. On a 401 it marks the access token expired
 * and sets STATUS_NEED_ACCESSTOKEN. Other replies are saved in fields, STATUS_CALLBACK is set, and
 * deliverResult hands them to the listener if one was given.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class UpdatePushNotificationRequest extends ApiTask {

	private MocaaListener.ApiListener listener;
	private int statusCode;
	private String responseBody;
	private Exception exception;
	/**
	 * Final and sent without orEmpty, so a null identity key leaves identity_key out of the body.
	 */
	private final String identityKey;

	private Activity activity;

	public UpdatePushNotificationRequest(
									  Activity activity,
									  String identityKey,
									  MocaaListener.ApiListener listener) {
		this.identityKey = identityKey;
		this.activity = activity;
		this.listener = listener;
	}

	/***********************************
	 * {
	 * 		"service_code":"",
	 * 		"store_type":"",
	 *		"uuid":"",
	 * 		"pns_type":"",
	 *		"device_token": "",
	 * 		"time_zone": "",
	 * 		"language":"",
	 * 		"country":"",
	 * 		"device_model":"",
	 * 		"os_version":"",
	 * 		"sdk_version":"",
	 * 		"app_version":"",
	 *		"pin_id": "",
	 *		"game_account_no": "",
	 *		"identity_key": ""
	 * }
	 * @return
	 * @throws JSONException
	 */

	private String buildRequestBody() throws JSONException {
		ClientConfig config = MocaaSDK.getSdk().getConfig();
		MocaaSDKImp sdkImp = MocaaSDK.getSdk();

		// registrationId becomes device_token; a null id is sent as "".
		LocalPushManager pushManager = sdkImp.getPushManager();
		final String registrationId = pushManager.getRegistrationId();

		JSONObject json = new JSONObject();
		// Every value except identity_key passes through orEmpty, so missing config or device data
		// is sent as an empty string.
		json.put("service_code", NullSafeUtil.orEmpty(config.getServiceCode()));
		json.put("store_type", NullSafeUtil.orEmpty(config.getStoreTypeName()));
		json.put("uuid", NullSafeUtil.orEmpty(MocaaDevice.getUUID(activity)));
		// pns_type is a fixed string, not read from config.
		json.put("pns_type", "gcm");
		json.put("device_token", NullSafeUtil.orEmpty(registrationId));
		json.put("time_zone", NullSafeUtil.orEmpty(MocaaDevice.getTimezone()));
		json.put("language", NullSafeUtil.orEmpty(MocaaDevice.getLanguageCode()));
		json.put("country", NullSafeUtil.orEmpty(MocaaDevice.getCountryCode()));
		json.put("device_model", NullSafeUtil.orEmpty(MocaaDevice.getModelName()));
		json.put("os_version", NullSafeUtil.orEmpty(MocaaDevice.getOSVersion()));
		json.put("sdk_version", NullSafeUtil.orEmpty(MocaaSDK.SDK_VERSION));
		json.put("app_version", NullSafeUtil.orEmpty(config.getAppVersion()));
		// pin_id is filled from the SDK's device token, while device_token above holds the push
		// registration id.
		json.put("pin_id", NullSafeUtil.orEmpty(sdkImp.getDeviceToken()));
		// The concatenation turns the account number into text before orEmpty; for example, 1234
		// becomes "1234".
		json.put("game_account_no", NullSafeUtil.orEmpty(""+sdkImp.getGameAccountNo()));
		json.put("identity_key", identityKey);

		return json.toString();
	}

	@Override
	protected void onHttpFailure(int statusCode, String responseBody, Exception exception) {
		if (listener != null) {
			listener.onResult(MocaaApiResult.resultFromHttpResult(statusCode, responseBody, exception));
		}
	}

	@Override
	protected void deliverResult() {
		MocaaApiResult result = MocaaApiResult.resultFromHttpResult(statusCode, responseBody, exception);
		if (listener != null) {
			listener.onResult(result);
		}
	}

	@Override
	protected void sendRequest() {
		try {
			String url = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.UPDATE_PUSH_NOTIFICATION);
			String requestBody = buildRequestBody();
			HttpURLConnection conn = ConnectionFactory.createConnectionForMAPIApi(url, getTokenManager().getAccessToken());

			HttpApiClient httpClient = new HttpApiClient();
			httpClient.request(conn, requestBody, new HttpApiClient.ResponseCallback() {

				@Override
				public void onRequestResult(int statusCode, String responseBody, Exception exception) {

					if (HttpURLConnection.HTTP_UNAUTHORIZED == statusCode) {
						//AccessToken이 만료된 경우, Token을 업데이트 후 재시도 한다.
						getTokenManager().expiredAccessToken();
						setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
					} else {
						// These fields are what deliverResult later turns into a MocaaApiResult.
						UpdatePushNotificationRequest.this.statusCode = statusCode;
						UpdatePushNotificationRequest.this.responseBody = responseBody;
						UpdatePushNotificationRequest.this.exception = exception;

						setStatus(RequestStatus.STATUS_CALLBACK);
					}
				}
			});
		} catch (Exception e) {
			// Build or connection errors are reported as error 100103 when a listener exists; no
			// status is set.
			if (listener != null) {
				listener.onResult(MocaaApiResult.resultFromError(100103, e));
			}
		}
	}
}
