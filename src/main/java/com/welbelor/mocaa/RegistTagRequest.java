/*
 * An ApiTask that posts the push tag with the current access token and keeps the HTTP outcome in
 * fields until the task reaches STATUS_CALLBACK. A 401 never reaches the listener: it expires the
 * token and sets STATUS_NEED_ACCESSTOKEN instead. A body or connection error is reported at once
 * with 100103, and onHttpFailure also reports directly.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers this device's push tag. sendRequest sends the request and records the outcome, and
 * deliverResult later delivers it to the listener.
 */
class RegistTagRequest extends ApiTask {
	private Activity activity;
	private MocaaListener.ApiListener apiListener;
	private final String tag;

	/**
	 * These three hold the last non-401 answer, for deliverResult to read.
	 */
	private int statusCode;
	private String responseBody;
	private Exception callbackException;

	public RegistTagRequest(Activity activity, String tag, MocaaListener.ApiListener apiListener) {
		this.activity = activity;
		this.apiListener = apiListener;
		this.tag = tag;
	}

	@Override
	protected void onHttpFailure(int statusCode, String responseBody, Exception ex) {
		// Reports straight to the listener, bypassing the stored fields and STATUS_CALLBACK.
		if (this.apiListener != null) {
			this.apiListener.onResult(MocaaApiResult.resultFromHttpResult(statusCode, responseBody, ex));
		}
	}

	/**
	 * A null uuid or tag becomes "". JSONObject.put drops a key whose value is null, so a null
	 * service code or client IP leaves out that field.
	 */
	private String buildRequestBody() throws JSONException {
		String serviceCode = MocaaSDK.getSdk().getConfig().getServiceCode();
		String uuid = MocaaDevice.getUUID(activity);
		String clientIp = MocaaDevice.getClientIp(activity);

		JSONObject jo = new JSONObject();
		jo.put("service_code", serviceCode);
		jo.put("uuid", NullSafeUtil.orEmpty(uuid));
		// pns_type is the same fixed literal for every device.
		jo.put("pns_type", "gcm");
		jo.put("tag", NullSafeUtil.orEmpty(this.tag));
		jo.put("client_ip", clientIp);

		return jo.toString();
	}

	@Override
	protected void deliverResult() {
		// Built from the fields the response callback stored, so it reflects the answer that
		// callback recorded.
		MocaaApiResult result = MocaaApiResult.resultFromHttpResult(this.statusCode, this.responseBody, this.callbackException);
		if (this.apiListener != null) {
			this.apiListener.onResult(result);
		}
	}

	@Override
	protected void sendRequest() {
		try {
			String address = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.REGIST_TAG);
			String requestBody = buildRequestBody();

			// The token is read from the task's token manager at send time; the 401 branch below
			// expires that same token.
			HttpURLConnection conn = ConnectionFactory.createConnectionForMAPIApi(address, getTokenManager().getAccessToken());
			(new HttpApiClient()).request(conn, requestBody, new HttpApiClient.ResponseCallback() {
				@Override
				public void onRequestResult(int statusCode, String body, Exception ex) {
					// A 401 marks the access token expired and moves the task to need a new token.
					// Nothing is stored and the listener is not called yet.
					if (HttpURLConnection.HTTP_UNAUTHORIZED == statusCode) {
						// The token is marked expired before the status changes, so it is already
						// invalid when the task sees it needs a new one.
						getTokenManager().expiredAccessToken();
						setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
					} else {
						// These fields must be set before STATUS_CALLBACK, because deliverResult
						// reads them.
						RegistTagRequest.this.statusCode = statusCode;
						RegistTagRequest.this.responseBody = body;
						RegistTagRequest.this.callbackException = ex;
						setStatus(RequestStatus.STATUS_CALLBACK);
					}
				}
			});
		} catch (Exception e) {
			// An error while building or sending the request is reported at once with 100103.
			if (this.apiListener != null) {
				// The listener is null-checked on every path, so a request built without one runs
				// and reports nothing.
				this.apiListener.onResult(MocaaApiResult.resultFromError(100103, e));
			}
		}
	}
}
