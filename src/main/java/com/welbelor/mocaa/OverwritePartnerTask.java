/*
 * Replaces one partner link on the current game account with another. authProvider names the
 * partner being replaced and overwriteProvider the new one, whose token is sent with the request.
 * start goes straight to STATUS_NEED_ACCESSTOKEN, sendRequest posts the body from
 * buildOverwriteParams, and a non-401 response is stored in fields for deliverResult. On success,
 * deliverResult saves the new account number, auth type and device token and adds the new provider
 * to the stored logins; on failure it disconnects the new provider. deliverResult passes the
 * result to the listener in every branch.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.text.TextUtils;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class OverwritePartnerTask extends ApiTask {
    private Activity activity;
    /**
     * The new partner; its code, user id, token and email fill the overwrite_ fields and params.
     */
    private AuthProvider overwriteProvider;
    /**
     * The partner being replaced; only its code and user id are sent.
     */
    private AuthProvider authProvider;
    private MocaaListener.ApiListener apiListener;

    private int httpCode;
    private String responseBody;
    private Exception httpError;

    public OverwritePartnerTask(Activity activity, AuthProvider authProvider, AuthProvider newAuthProvider,
                                MocaaListener.ApiListener apiListener) {
        super();
        this.activity = activity;
        this.authProvider = authProvider;
        this.overwriteProvider = newAuthProvider;
        this.apiListener = apiListener;
    }

    private JSONObject buildOverwriteParams() throws JSONException {
        MocaaSDKImp mocaa = MocaaSDK.getSdk();
        String serviceCode = mocaa.getConfig().getServiceCode();
        String partnerCode = this.authProvider.getPartnerCode();
        String partnerUserId = this.authProvider.getUserId();
        String overwritePartnerCode = this.overwriteProvider.getPartnerCode();
        String overwritePartnerUserId = this.overwriteProvider.getUserId();
        String overwritePartnerUserToken = this.overwriteProvider.getToken(activity);
        // The current game account number is sent as a string here, unlike the numeric value in
        // the logout body.
        String gameAccountNo = String.valueOf(mocaa.getGameAccountNo());
        String clientIp = MocaaDevice.getClientIp(activity);
        String email = this.overwriteProvider.getEmail();

        JSONObject params = new JSONObject();
        params.put("email", NullSafeUtil.orEmpty(email));

        JSONObject body = new JSONObject();
        body.put("service_code", NullSafeUtil.orEmpty(serviceCode));
        body.put("partner_code", NullSafeUtil.orEmpty(partnerCode));
        body.put("partner_user_id", NullSafeUtil.orEmpty(partnerUserId));
        body.put("overwrite_partner_code", NullSafeUtil.orEmpty(overwritePartnerCode));
        body.put("overwrite_partner_user_id", NullSafeUtil.orEmpty(overwritePartnerUserId));
        body.put("overwrite_partner_user_token", NullSafeUtil.orEmpty(overwritePartnerUserToken));
        body.put("game_account_no", NullSafeUtil.orEmpty(gameAccountNo));
        body.put("params", params);
        body.put("client_ip", NullSafeUtil.orEmpty(clientIp));
        return body;
    }

    @Override
    protected void onHttpFailure(int httpCode, String responseBody, Exception error) {
        if(apiListener != null){
            apiListener.onResult(MocaaApiResult.resultFromHttpResult(httpCode, responseBody, error));
        }
    }

    @Override
    protected void deliverResult() {
        MocaaApiResult apiResult = MocaaApiResult.resultFromHttpResult(httpCode, responseBody, httpError);
        final MocaaSDKImp mocaa = MocaaSDK.getSdk();
        if (apiResult.getResultCode() == MocaaResult.SUCCESS_CODE) {

            if (apiResult.getServerReturnCode() == 1) {

                // The account number and pin_id come from the response; optInt falls back to 0 and
                // optString to an empty string.
                int resultGameAccountNo = apiResult.getResponse().optInt("game_account_no");
                String pinId = apiResult.getResponse().optString("pin_id");

                mocaa.getConfig().setLastLoginAuthType(overwriteProvider.getAuthType());
                mocaa.getConfig().setLastLoginGameAccountNo(resultGameAccountNo);
                mocaa.setGameAccountNo(resultGameAccountNo);
                // The device token is replaced only when pin_id is present, so an empty value
                // keeps the previous token.
                if (!TextUtils.isEmpty(pinId)) {
                    mocaa.setDeviceToken(pinId);
                }

                // The new provider is added to the stored logins.
                mocaa.getConfig().addMultiLogin(overwriteProvider);
            } else {

                // A server refusal disconnects the new provider and then releases the secondary
                // auth in the disconnect callback.
                overwriteProvider.disconnect(activity, new MocaaListener.DisconnectResultListener() {
                    @Override
                    public void onResult(MocaaAuthResult result) {
                        mocaa.releaseSecondaryAuth();
                    }
                });
            }

        } else {

            // An HTTP-level error only disconnects the new provider.
            overwriteProvider.disconnect(activity, new MocaaListener.DisconnectResultListener() {
                @Override
                public void onResult(MocaaAuthResult result) {
                }
            });
        }

        // The listener is called without waiting for either disconnect callback.
        apiListener.onResult(apiResult);
    }

    @Override
    protected void start() {
        // The task goes straight to waiting for an access token. The new provider's token is read
        // later, in buildOverwriteParams.
        setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
    }

    @Override
    protected void sendRequest() {
        try {
            String requestUrl = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.OVERWRITE_PARTNER);
            String body = buildOverwriteParams().toString();
            HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(requestUrl,
                    getTokenManager().getAccessToken());

            HttpApiClient client = new HttpApiClient();
            client.request(connection, body, new HttpApiClient.ResponseCallback() {
                @Override
                public void onRequestResult(int httpCode, String responseBody, Exception responseError) {
                    // A 401 expires the access token and returns the task to
                    // STATUS_NEED_ACCESSTOKEN without reporting. Any other code is stored for
                    // deliverResult.
                    if(HttpURLConnection.HTTP_UNAUTHORIZED == httpCode) {
                        getTokenManager().expiredAccessToken();
                        setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        OverwritePartnerTask.this.httpCode = httpCode;
                        OverwritePartnerTask.this.httpError = responseError;
                        OverwritePartnerTask.this.responseBody = responseBody;
                        setStatus(RequestStatus.STATUS_CALLBACK);
                    }
                }
            });

        } catch (Exception e) {
            // Exceptions while building or sending the request are reported as error 100103.
            apiListener.onResult(MocaaApiResult.resultFromError(100103, e));
        }
    }
}
