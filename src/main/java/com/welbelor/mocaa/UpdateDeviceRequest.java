/*
 * Sends this device's details for a game account to the REST API as an ApiTask. sendRequest builds
 * a JSON body from SDK config, device info and the push registration id and sends it with the
 * current access token. On completion a 401 expires the token and sets STATUS_NEED_ACCESSTOKEN;
 * any other response is stored and STATUS_CALLBACK is set, so deliverResult can report it later.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class UpdateDeviceRequest extends ApiTask {

	private Activity activity;
	private MocaaListener.ApiListener listener;
	
	private int gameAccountNo;
	private String pinId;
	
    /**
     * Response fields written by the HTTP callback and read later by deliverResult; they are set
     * before the status changes.
     */
    private int resultCode;
    private String responseBody;
    private Exception lastException;

	public UpdateDeviceRequest(Activity activity, int gameAccountNo, String pinId, MocaaListener.ApiListener listener) {
		super();

		this.activity = activity;
		this.listener = listener;
		this.gameAccountNo = gameAccountNo;
		this.pinId = pinId;
	}

	/**
	 * A null service code, UUID, token or client IP becomes an empty string through
	 * NullSafeUtil.orEmpty; os_type goes in as is and pns_type is fixed.
	 */
	private String buildRequestBody() throws JSONException {
		MocaaSDKImp sdk = MocaaSDK.getSdk();
		ClientConfig config = sdk.getConfig();
		LocalPushManager localPush = sdk.getPushManager();

		String serviceCode = config.getServiceCode();
		String uuid = MocaaDevice.getUUID(activity);
		String os = MocaaDevice.getOSType();
		String registrationId = localPush.getRegistrationId();
		String clientIp = MocaaDevice.getClientIp(activity);
		
		JSONObject params = new JSONObject();
		// Account number and pin id are nested under params, not at the top level.
		params.put("game_account_no", gameAccountNo);
		params.put("pin_id", pinId);
				
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("service_code", NullSafeUtil.orEmpty(serviceCode));
		jsonObject.put("uuid", NullSafeUtil.orEmpty(uuid));
		jsonObject.put("os_type", os);
		jsonObject.put("device_token", NullSafeUtil.orEmpty(registrationId));
		jsonObject.put("params", params);		
		jsonObject.put("client_ip", NullSafeUtil.orEmpty(clientIp));
		jsonObject.put("pns_type", "gcm");
		
		return jsonObject.toString();
	}

	@Override
	protected void onHttpFailure(int responseCode, String strBody, Exception e) {
		if (listener != null) {
			MocaaApiResult result = MocaaApiResult.resultFromHttpResult(responseCode, strBody, e);
			listener.onResult(result);
		}
	}
	
	@Override
	protected void deliverResult() {
		if (listener != null) {
			MocaaApiResult result = MocaaApiResult.resultFromHttpResult(resultCode, responseBody, lastException);
			listener.onResult(result);
		}
	}

	@Override
	protected void sendRequest() {
        try {
            final String url = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.UPDATE_DEVICE);
            final String requestBody = buildRequestBody();
            HttpURLConnection conn = ConnectionFactory.createConnectionForMAPIApi(url, getTokenManager().getAccessToken());
            HttpApiClient client = new HttpApiClient();
            client.request(conn, requestBody, new HttpApiClient.ResponseCallback() {
                @Override
                public void onRequestResult(int responseCode, String strBody, Exception e) {
                    // A 401 stores and reports nothing; it expires the token and leaves the next
                    // step to the status.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
                    	getTokenManager().expiredAccessToken();
                    	setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        resultCode = responseCode;
                        responseBody = strBody;
                        lastException = e;

                        setStatus(RequestStatus.STATUS_CALLBACK);
                    }
                }
            });
        } catch (Exception e) {
			// Failures building the body or the connection are reported at once as error 100103,
			// with no status change.
			if (listener != null) {
				listener.onResult(MocaaApiResult.resultFromError(100103, e));
			}
        }

	}
}
