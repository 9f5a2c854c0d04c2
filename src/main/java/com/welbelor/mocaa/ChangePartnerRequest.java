/*
 * Switches the account's login from one auth provider to another. start logs in with the new
 * provider and on success sets STATUS_NEED_ACCESSTOKEN; sendRequest posts both providers'
 * identities to the change-partner endpoint and keeps the reply in fields. deliverResult reads
 * those fields: on success it adds the new user's info to the response, records the new auth type
 * and disconnects the old provider, otherwise it disconnects the new one. The listener is called
 * only from the disconnect callback.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class ChangePartnerRequest extends ApiTask {

	private MocaaListener.LoginApiListener listener;
	/**
	 * Written by the non-401 branch of the HTTP callback in sendRequest and read by deliverResult;
	 * until then they hold 0, null and null.
	 */
	private int statusCode;
	private String responseBody;
	private Exception exception;
	private Activity activity;
	private AuthProvider currentPartner;
	private AuthProvider newPartner;

	public ChangePartnerRequest(Activity activity,
								AuthProvider oldPartner,
								AuthProvider newPartner,
								MocaaListener.LoginApiListener listener) {
		this.activity = activity;
		this.currentPartner = oldPartner;
		this.newPartner = newPartner;
		this.listener = listener;
	}

	/**
	 * Every string goes through orEmpty, so a missing value is sent as "" instead of dropping the
	 * key; the new provider's email is nested under params, while its token, code and user id sit
	 * at the top level.
	 */
	private JSONObject buildRequestBody() throws JSONException {
		ClientConfig config = MocaaSDK.getSdk().getConfig();

		String serviceCode = config.getServiceCode();
		String storeType = config.getStoreTypeName();

		String partnerCode = currentPartner.getPartnerCode();
		String partnerUserId = currentPartner.getUserId();

		String newPartnerToken = newPartner.getToken(activity);
		String newPartnerCode = newPartner.getPartnerCode();
		String newPartnerUserId = newPartner.getUserId();
		String clientIp = MocaaDevice.getClientIp(activity);

		String newPartnerEmail = newPartner.getEmail();
		JSONObject jsonParam = new JSONObject();
		jsonParam.put("email", NullSafeUtil.orEmpty(newPartnerEmail));

		JSONObject jsonReq = new JSONObject();
		jsonReq.put("service_code", NullSafeUtil.orEmpty(serviceCode));
		jsonReq.put("store_type", NullSafeUtil.orEmpty(storeType));
		jsonReq.put("partner_code", NullSafeUtil.orEmpty(partnerCode));
		jsonReq.put("partner_user_id", NullSafeUtil.orEmpty(partnerUserId));
		jsonReq.put("new_partner_user_token", NullSafeUtil.orEmpty(newPartnerToken));
		jsonReq.put("new_partner_code", NullSafeUtil.orEmpty(newPartnerCode));
		jsonReq.put("new_partner_user_id", NullSafeUtil.orEmpty(newPartnerUserId));
		jsonReq.put("params", jsonParam);
		jsonReq.put("client_ip", NullSafeUtil.orEmpty(clientIp));

		return jsonReq;
	}

	@Override
	protected void onHttpFailure(int statusCode, String responseBody, Exception exception) {
		if (listener != null) {
			// Passes null for user id and email, whereas the failure branch of deliverResult
			// passes empty strings.
			listener.onResult(MocaaApiResult.resultFromHttpResult(statusCode, responseBody, exception), null, null);
		}
	}

	@Override
	protected void deliverResult() {

		MocaaApiResult result = MocaaApiResult.resultFromHttpResult(statusCode, responseBody, exception);

		final MocaaSDKImp sdk = MocaaSDK.getSdk();

		// Both the SDK result code and the server return code must match; an HTTP success whose
		// server return code is anything but 1 goes to the else branch, which disconnects the new
		// provider.
		if (
				result.getResultCode() == MocaaResult.SUCCESS_CODE
				&&
				result.getServerReturnCode() == 1
				)
		{

			// 변경하려고 입력한 로그인정보.
			final String newPartnerUserEmail = newPartner.getEmail();

			final String newPartnerUserId = newPartner.getUserId();

			final String newPartnerDisplayName = newPartner.getDisplayName();

			// thirdparty_user_info 정보를 json 구성하여, 응답값을 변경해 준다.
			try {
				// 가입한 회원의 정보를 결과값에 기입한다.
				JSONObject jsonRes = result.getResponse();

				// These values skip orEmpty, and org.json removes a key put with null, so a
				// provider with no display name gives thirdparty_user_info without display_name.
				JSONObject jsonParam = new JSONObject();
				jsonParam.put("user_id", newPartnerUserId);
				jsonParam.put("email", newPartnerUserEmail);
				jsonParam.put("display_name", newPartnerDisplayName);

				jsonRes.put("thirdparty_user_info", jsonParam);

				result.setResponse(jsonRes);
			} catch (JSONException e) {
			}

			// Saved before the disconnect starts, so the new auth type is recorded even though the
			// listener is only called later.
			sdk.getConfig().setLastLoginAuthType(newPartner.getAuthType());
			// needUnlink
			currentPartner.disconnect(activity, new MocaaListener.DisconnectResultListener() {
				@Override
				public void onResult(MocaaAuthResult res) {
					// res is not inspected, so promotion and the listener call happen whatever the
					// disconnect outcome; the same holds in the else branch.
					sdk.promoteSecondaryAuth();
					listener.onResult(result, newPartner.getUserId(), newPartner.getEmail());
				}
			});

		} else {
			newPartner.disconnect(activity, new MocaaListener.DisconnectResultListener() {
				@Override
				public void onResult(MocaaAuthResult res) {
					sdk.releaseSecondaryAuth();
					listener.onResult(result, "", "");
				}
			});
		}
	}

	@Override
	protected void start() {
		try {
			newPartner.login(activity, new MocaaListener.LoginResultListener() {
				@Override
				public void onResult(MocaaAuthResult result, String userId, String email, String displayName) {
					if (result.getAuthResultCode() == MocaaResult.SUCCESS_CODE) {
						setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
					} else {
						listener.onResult(MocaaApiResult.resultFromError(result.getAuthResultCode(), result.getErrorObject()), null, null);
					}
				}
			});
		} catch (Exception e) {
			// Exceptions thrown while starting the login are reported as error code 100103.
			listener.onResult(MocaaApiResult.resultFromError(100103, e), null, null);
		}
	}

	@Override
	protected void sendRequest() {
		try {
			String url = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.CHANGE_PARTNER);
			String requestBody = buildRequestBody().toString();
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
						ChangePartnerRequest.this.statusCode = statusCode;
						ChangePartnerRequest.this.exception = exception;
						ChangePartnerRequest.this.responseBody = responseBody;

						setStatus(RequestStatus.STATUS_CALLBACK);
					}
				}
			});
		} catch (Exception e) {
			// Errors before the request is queued, such as a JSONException from buildRequestBody,
			// go to the listener as error 100103 with no status change.
			listener.onResult(MocaaApiResult.resultFromError(100103, e), null, null);
		}
	}
}
