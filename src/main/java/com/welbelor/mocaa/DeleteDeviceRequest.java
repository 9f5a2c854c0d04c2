/*
 * Sends a device deletion request identified by a tag to the DELETE_DEVICE endpoint and reports
 * the outcome to an optional listener. sendRequest posts the body through HttpApiClient. A 401
 * reply marks the access token expired and sets STATUS_NEED_ACCESSTOKEN, while any other reply is
 * saved in fields for deliverResult and STATUS_CALLBACK is set. Each listener call is guarded, so
 * a null listener gets nothing.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class DeleteDeviceRequest extends ApiTask {

	private MocaaListener.ApiListener listener;
	private int statusCode;
	private String responseBody;
	private Exception exception;

	private Activity activity;

	/**
	 * tag is final and is sent as "" when null.
	 */
	final private String tag;

	public DeleteDeviceRequest(Activity activity,
							   String tag,
							   MocaaListener.ApiListener listener) {
		this.activity = activity;
		this.listener = listener;

		this.tag = tag;
	}

	/***********************************
	 * {
	 * 		"service_code":"",
	 * 		"tag":"",
	 *		"params":"",
	 * 		"client_ip":""
	 * }
	 * @return
	 * @throws JSONException
	 */
	private String buildRequestBody() throws JSONException {
		// Here only tag goes through orEmpty; a null service code or client IP makes org.json
		// leave that key out, and params is always the empty string.
		String serviceCode = MocaaSDK.getSdk().getConfig().getServiceCode();
		String clientIp =  MocaaDevice.getClientIp(activity);

		JSONObject json = new JSONObject();
		json.put("service_code", serviceCode);
		json.put("tag", NullSafeUtil.orEmpty(tag));
		json.put("params", "");
		json.put("client_ip", clientIp);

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
		// Built from the fields saved by the HTTP callback.
		MocaaApiResult result = MocaaApiResult.resultFromHttpResult(statusCode, responseBody, exception);
		if (listener != null) {
			listener.onResult(result);
		}
	}

	@Override
	protected void sendRequest() {

		try {
			String url = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.DELETE_DEVICE);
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
						DeleteDeviceRequest.this.statusCode = statusCode;
						DeleteDeviceRequest.this.responseBody = responseBody;
						DeleteDeviceRequest.this.exception = exception;
						setStatus(RequestStatus.STATUS_CALLBACK);
					}
				}
			});

		} catch (Exception e) {
			// Errors from building the body or opening the connection map to error 100103 and set
			// no status.
			if (listener != null) {
				listener.onResult(MocaaApiResult.resultFromError(100103, e));
			}
		}
	}
}
