/*
 * sendRequest builds a body that names both the signed-in provider and the provider whose account
 * is being loaded, and posts it with the current access token. A 401 only marks that token expired
 * and sets STATUS_NEED_ACCESSTOKEN; any other answer is stored and the task moves to
 * STATUS_CALLBACK. deliverResult accepts the answer only if both the HTTP result and the server
 * return code succeed. It then records the loaded account number and pin id, points the SDK config
 * and state at them, and logs out authProvider. In that logout callback it promotes the secondary
 * and reports Success.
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

// LOAD_PARTNER (account/partner/load): fetches the game account the secondary partner belongs to and switches to it.
class LoadPartnerRequest extends ApiTask {
    private Activity activity;
    private int gameAccountNo;
    /**
     * Sent as partner_code and partner_user_id, and logged out once the load succeeds.
     */
    private AuthProvider authProvider;
    /**
     * Sent under the load_partner_ keys; it receives the loaded account number and pin id on
     * success.
     */
    private AuthProvider partnerProvider;
    private MocaaListener.LoadPartnerListener listener;

    /**
     * Written only by a non-401 response, before STATUS_CALLBACK is set.
     */
    private int httpCode;
    private String responseBody;
    private Exception httpError;

    public LoadPartnerRequest(Activity activity, int gameAccountNo, AuthProvider authProvider,
                              AuthProvider partnerProvider, MocaaListener.LoadPartnerListener listener) {
        this.activity = activity;
        this.gameAccountNo = gameAccountNo;
        this.authProvider = authProvider;
        this.partnerProvider = partnerProvider;
        this.listener = listener;
    }

    private String buildRequestBody() throws JSONException {
        ClientConfig config = MocaaSDK.getSdk().getConfig();

        JSONObject params = new JSONObject();
        // The nested params object carries only the loaded provider's email.
        params.put("email", NullSafeUtil.orEmpty(partnerProvider.getEmail()));

        JSONObject body = new JSONObject();
        body.put("service_code", NullSafeUtil.orEmpty(config.getServiceCode()));
        body.put("store_type", NullSafeUtil.orEmpty(config.getStoreTypeName()));
        body.put("game_account_no", gameAccountNo);
        body.put("partner_code", NullSafeUtil.orEmpty(authProvider.getPartnerCode()));
        body.put("partner_user_id", NullSafeUtil.orEmpty(authProvider.getUserId()));
        body.put("load_partner_code", NullSafeUtil.orEmpty(partnerProvider.getPartnerCode()));
        body.put("load_partner_user_id", NullSafeUtil.orEmpty(partnerProvider.getUserId()));
        // The loaded provider's token is read when the body is built and is sent as an empty
        // string when null.
        body.put("load_partner_user_token", NullSafeUtil.orEmpty(partnerProvider.getToken(activity)));
        body.put("params", params);
        body.put("client_ip", NullSafeUtil.orEmpty(MocaaDevice.getClientIp(activity)));
        return body.toString();
    }

    /**
     * For example, an HTTP success with server return code 3 yields error 3, whose description is
     * the response JSON as text. An HTTP or transport failure keeps its own result code and error
     * description.
     */
    private static MocaaResult toResult(MocaaApiResult apiResult) {
        // A refusal by the server reports the server's return code with its answer.
        if (apiResult.getResultCode() == MocaaResult.SUCCESS_CODE)
            return MocaaResult.resultFromError(apiResult.getServerReturnCode(), apiResult.getResponse().toString());
        return MocaaResult.resultFromError(apiResult.getResultCode(), apiResult.getErrorDescription());
    }

    @Override
    protected void onHttpFailure(int httpCode, String responseBody, Exception error) {
        if (listener != null) {
            listener.onResult(toResult(MocaaApiResult.resultFromHttpResult(httpCode, responseBody, error)));
        }
    }

    @Override
    protected void deliverResult() {
        MocaaApiResult result = MocaaApiResult.resultFromHttpResult(httpCode, responseBody, httpError);
        final MocaaSDKImp mocaa = MocaaSDK.getSdk();

        // Both checks must pass: an HTTP success whose server return code is not 1 still fails.
        if (result.getResultCode() != MocaaResult.SUCCESS_CODE || result.getServerReturnCode() != 1) {
            // The secondary stays signed in, so the caller may still overwrite or cancel.
            listener.onResult(toResult(result));
            return;
        }

        // optInt and optString give 0 and an empty string when the response lacks these keys.
        partnerProvider.setLoadAccountNo(result.getResponse().optInt("game_account_no"));
        partnerProvider.setLoadPinId(result.getResponse().optString("pin_id"));

        // The game account switches to the secondary's; its stored partners replace those of the old one.
        mocaa.getConfig().setLastLoginAuthType(partnerProvider.getAuthType());
        mocaa.getConfig().setLastLoginGameAccountNo(partnerProvider.getLoadAccountNo());
        mocaa.setGameAccountNo(partnerProvider.getLoadAccountNo());
        // The pin id from the response becomes the SDK's device token.
        mocaa.setDeviceToken(partnerProvider.getLoadPinId());
        mocaa.getConfig().clearMultiLogin();
        mocaa.getConfig().addMultiLogin(partnerProvider);

        // Promotion and the Success report wait for the logout callback, and they run whatever
        // result that callback carries.
        authProvider.logout(activity, new MocaaListener.LogoutResultListener() {
            @Override
            public void onResult(MocaaAuthResult res) {
                mocaa.promoteSecondaryAuth();
                listener.onResult(MocaaResult.Success);
            }
        });
    }

    @Override
    protected void sendRequest() {
        try {
            String requestUrl = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.LOAD_PARTNER);
            String body = buildRequestBody();
            HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(requestUrl,
                    getTokenManager().getAccessToken());

            HttpApiClient client = new HttpApiClient();
            client.request(connection, body, new HttpApiClient.ResponseCallback() {
                @Override
                public void onRequestResult(int httpCode, String responseBody, Exception responseError) {
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == httpCode) {
                        getTokenManager().expiredAccessToken();
                        // The result fields are left untouched, so deliverResult never sees this
                        // answer.
                        setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        LoadPartnerRequest.this.httpCode = httpCode;
                        LoadPartnerRequest.this.responseBody = responseBody;
                        LoadPartnerRequest.this.httpError = responseError;
                        setStatus(RequestStatus.STATUS_CALLBACK);
                    }
                }
            });
        } catch (Exception e) {
            // A failure while building the body or opening the connection reports 100103 with the
            // exception's message and sets no status.
            listener.onResult(MocaaResult.resultFromError(100103, e.getLocalizedMessage()));
        }
    }
}
