/*
 * Uploads a named string payload to the UPLOAD_BINARY endpoint. sendRequest posts the body through
 * HttpApiClient. A 401 marks the access token expired and sets STATUS_NEED_ACCESSTOKEN, while any
 * other reply is stored in fields with STATUS_CALLBACK set, and deliverResult passes it to the
 * listener when there is one.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class UploadBinaryRequest extends ApiTask {

	private MocaaListener.ApiListener listener;
	private int statusCode;
	private String responseBody;
	private Exception exception;
	private String fileName;
	/**
	 * data is a String, so binary content reaches this class already encoded as text.
	 */
	private String data;
	private Activity activity;

	public UploadBinaryRequest(Activity activity,
							   String fileName,
							   String data,
							   MocaaListener.ApiListener listener) {
		this.activity = activity;
		this.listener = listener;

		// content 정보
		this.data = data;
		this.fileName = fileName;
	}

	private String buildRequestBody() throws JSONException {

		// The container name is the service code from the SDK config.
		String container = MocaaSDK.getSdk().getConfig().getServiceCode();
		String clientIp =  MocaaDevice.getClientIp(activity);

		JSONObject json = new JSONObject();
		// All four values pass through orEmpty, so a null file name or payload is sent as ""
		// instead of being omitted.
		json.put("container", NullSafeUtil.orEmpty(container));
		json.put("file_name", NullSafeUtil.orEmpty(fileName));
		json.put("data", NullSafeUtil.orEmpty(data));
		json.put("client_ip", NullSafeUtil.orEmpty(clientIp));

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
		// Built from whatever the HTTP callback stored; the body is null when the server replied
		// with an error code.
		MocaaApiResult result = MocaaApiResult.resultFromHttpResult(statusCode, responseBody, exception);
		if (listener != null) {
			listener.onResult(result);
		}
	}

	@Override
	protected void sendRequest() {
		try {
			String url = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.UPLOAD_BINARY);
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
						UploadBinaryRequest.this.statusCode = statusCode;
						UploadBinaryRequest.this.responseBody = responseBody;
						UploadBinaryRequest.this.exception = exception;

						setStatus(RequestStatus.STATUS_CALLBACK);
					}
				}
			});
		} catch (Exception e) {
			// Errors while building the body or connecting are reported as error 100103 and set no
			// status.
			if (listener != null) {
				listener.onResult(MocaaApiResult.resultFromError(100103, e));
			}
		}
	}
}
