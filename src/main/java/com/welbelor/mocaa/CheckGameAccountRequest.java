/*
 * Asks the server whether a game account exists for a partner user on a device. sendRequest builds
 * the JSON body, opens a connection carrying the token manager's access token and hands it to
 * HttpApiClient. A 401 reply marks the token expired and sets STATUS_NEED_ACCESSTOKEN, while any
 * other reply is kept in fields and STATUS_CALLBACK is set. deliverResult then wraps those fields
 * in a MocaaApiResult for the listener.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class CheckGameAccountRequest extends ApiTask {

	private MocaaListener.ApiListener listener;
	/**
	 * Filled only by the non-401 branch of the HTTP callback; deliverResult reads them.
	 */
	private int statusCode;
	private String responseBody;
	private Exception exception;

	private Activity activity;
	private String partnerCode;
	private String partnerUserId;
	private String uuid;
	private String osType;

	public CheckGameAccountRequest(Activity activity,
								  String partnerCode,
								  String partnerUserId,
								  String uuid,	// 사용자 디바이스 ID
								  String osType,
								  MocaaListener.ApiListener listener) {
		this.activity = activity;
		this.listener = listener;

		this.partnerCode = partnerCode;
		this.partnerUserId = partnerUserId;
		this.uuid= uuid;
		this.osType = osType;
	}

	/***********************************
	 * {
	 * 		"service_code":"",
	 * 		"partner_code":"",
	 *		"partner_user_id":"",
	 * 		"uuid": "",
	 * 		"os_type":"",
	 * 		"client_ip":""
	 * }
	 * @return
	 * @throws JSONException
	 */
	private String buildRequestBody() throws JSONException {
		// Only service_code and client_ip go through orEmpty; the four constructor values are put
		// as given, and org.json omits a key whose value is null.
		String serviceCode = MocaaSDK.getSdk().getConfig().getServiceCode();
		String client_ip =  MocaaDevice.getClientIp(activity);

		JSONObject json = new JSONObject();
		json.put("service_code", NullSafeUtil.orEmpty(serviceCode));
		json.put("partner_code", partnerCode);
		json.put("partner_user_id", partnerUserId);
		json.put("uuid", uuid);
		json.put("os_type", osType);
		json.put("client_ip", NullSafeUtil.orEmpty(client_ip));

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

		listener.onResult(result);
	}

	@Override
	protected void sendRequest() {

		try {
			String url = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.CHECK_EXIST_GAMEACCOUNT);
			String requestBody = buildRequestBody();
			HttpURLConnection conn = ConnectionFactory.createConnectionForMAPIApi(url, getTokenManager().getAccessToken());

			HttpApiClient httpClient = new HttpApiClient();
			httpClient.request(conn, requestBody, new HttpApiClient.ResponseCallback() {

				@Override
				public void onRequestResult(int statusCode, String responseBody, Exception exception) {

					// A 401 arrives with a null body because HttpURLConnection throws when reading
					// an error reply; other error codes arrive with exception set and are still
					// stored.
					if (HttpURLConnection.HTTP_UNAUTHORIZED == statusCode) {
						//AccessToken이 만료된 경우, Token을 업데이트 후 재시도 한다.
						getTokenManager().expiredAccessToken();
						setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
					} else {
						CheckGameAccountRequest.this.statusCode = statusCode;
						CheckGameAccountRequest.this.responseBody = responseBody;
						CheckGameAccountRequest.this.exception = exception;
						setStatus(RequestStatus.STATUS_CALLBACK);
					}
				}
			});

		} catch (Exception e) {
			// Errors while building the body or opening the connection reach the listener as error
			// 100103; no status is set.
			listener.onResult(MocaaApiResult.resultFromError(100103, e));
		}
	}
}
