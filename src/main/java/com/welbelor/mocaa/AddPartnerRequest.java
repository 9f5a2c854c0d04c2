/*
 * Links a second login provider to the current game account. start() first logs the partner
 * provider in with persistent login set; on success, the ApiTask status step obtains an access
 * token and calls sendRequest(), which posts a JSON body built from the config, the SDK's game
 * account number and both providers. The response callback stores the HTTP result in fields and
 * moves to STATUS_CALLBACK. deliverResult() then either records the partner as a multi-login and
 * enriches the response, or disconnects the partner and releases the secondary auth before
 * reporting the failure.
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

// ADD_PARTNER (account/partner/add): logs the new partner in, then links it to the current game account.
class AddPartnerRequest extends ApiTask {
    private Activity activity;
    private AuthProvider authProvider;
    private AuthProvider partnerProvider;
    private MocaaListener.ApiListener listener;

    /**
     * Filled by the response callback in sendRequest just before STATUS_CALLBACK, and read by
     * deliverResult, so they hold meaningful values only from that point on.
     */
    private int httpCode;
    private String responseBody;
    private Exception httpError;

    public AddPartnerRequest(Activity activity, AuthProvider authProvider, AuthProvider partnerProvider,
                             MocaaListener.ApiListener listener) {
        this.activity = activity;
        this.authProvider = authProvider;
        this.partnerProvider = partnerProvider;
        this.listener = listener;
    }

    /**
     * Every string goes through orEmpty, so each key is always present. authProvider supplies the
     * existing partner and partnerProvider the one being added, including the token it returns for
     * the activity. The email is nested inside a params object rather than sent at the top level.
     */
    private String buildRequestBody() throws JSONException {
        MocaaSDKImp mocaa = MocaaSDK.getSdk();
        ClientConfig config = mocaa.getConfig();

        JSONObject params = new JSONObject();
        params.put("email", NullSafeUtil.orEmpty(partnerProvider.getEmail()));

        JSONObject body = new JSONObject();
        body.put("service_code", NullSafeUtil.orEmpty(config.getServiceCode()));
        body.put("store_type", NullSafeUtil.orEmpty(config.getStoreTypeName()));
        body.put("game_account_no", mocaa.getGameAccountNo());
        body.put("partner_code", NullSafeUtil.orEmpty(authProvider.getPartnerCode()));
        body.put("partner_user_id", NullSafeUtil.orEmpty(authProvider.getUserId()));
        body.put("add_partner_code", NullSafeUtil.orEmpty(partnerProvider.getPartnerCode()));
        body.put("add_partner_user_id", NullSafeUtil.orEmpty(partnerProvider.getUserId()));
        body.put("add_partner_user_token", NullSafeUtil.orEmpty(partnerProvider.getToken(activity)));
        body.put("params", params);
        body.put("client_ip", NullSafeUtil.orEmpty(MocaaDevice.getClientIp(activity)));
        return body.toString();
    }

    /**
     * Reached when no access token can be had. Unlike deliverResult, it checks for a null listener
     * and does not disconnect the partner provider.
     */
    @Override
    protected void onHttpFailure(int httpCode, String responseBody, Exception error) {
        if (listener != null) {
            listener.onResult(MocaaApiResult.resultFromHttpResult(httpCode, responseBody, error));
        }
    }

    @Override
    protected void deliverResult() {
        final MocaaApiResult result = MocaaApiResult.resultFromHttpResult(httpCode, responseBody, httpError);
        final MocaaSDKImp mocaa = MocaaSDK.getSdk();

        if (result.getResultCode() == MocaaResult.SUCCESS_CODE) {
            // A transport success with server return code 1 is the only case that attaches the
            // partner's user info under thirdparty_user_info and registers the provider with
            // addMultiLogin; any other return code is passed on unchanged.
            if (result.getServerReturnCode() == 1) {
                try {
                    JSONObject response = result.getResponse();
                    JSONObject userInfo = new JSONObject();
                    userInfo.put("user_id", partnerProvider.getUserId());
                    userInfo.put("email", partnerProvider.getEmail());
                    userInfo.put("display_name", partnerProvider.getDisplayName());
                    response.put("thirdparty_user_info", userInfo);
                    result.setResponse(response);
                } catch (JSONException e) {
                }

                mocaa.getConfig().addMultiLogin(partnerProvider);
            }
            // A server refusal keeps the new partner signed in as the secondary, for overwritePartner,
            // loadPartner or cancelPartner to follow.
            listener.onResult(result);
        } else {
            // Any failed result disconnects the partner provider first. releaseSecondaryAuth and
            // the listener run only inside the disconnect callback, so the listener is not called
            // until the disconnect reports back.
            partnerProvider.disconnect(activity, new MocaaListener.DisconnectResultListener() {
                @Override
                public void onResult(MocaaAuthResult res) {
                    mocaa.releaseSecondaryAuth();
                    listener.onResult(result);
                }
            });
        }
    }

    @Override
    protected void start() {
        try {
            partnerProvider.setPersistLogin(true);
            partnerProvider.login(activity, new MocaaListener.LoginResultListener() {
                @Override
                public void onResult(MocaaAuthResult result, String userId, String email, String displayName) {
                    // A successful partner login starts the token step instead of sending
                    // directly, so sendRequest always runs after a token has been obtained. A
                    // failed login is reported with the provider's own code and error object, and
                    // nothing is sent.
                    if (result.getAuthResultCode() == MocaaResult.SUCCESS_CODE) {
                        setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        listener.onResult(MocaaApiResult.resultFromError(result.getAuthResultCode(), result.getErrorObject()));
                    }
                }
            });
        } catch (Exception e) {
            // Exceptions thrown synchronously by setPersistLogin or login are reported as error
            // code 100103; failures reported later through the login callback are not caught here.
            listener.onResult(MocaaApiResult.resultFromError(100103, e));
        }
    }

    @Override
    protected void sendRequest() {
        try {
            String requestUrl = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.ADD_PARTNER);
            String body = buildRequestBody();
            HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(requestUrl,
                    getTokenManager().getAccessToken());

            HttpApiClient client = new HttpApiClient();
            client.request(connection, body, new HttpApiClient.ResponseCallback() {
                @Override
                public void onRequestResult(int httpCode, String responseBody, Exception responseError) {
                    // A 401 expires the token and re-enters the token step, which calls
                    // sendRequest again with a fresh token; nothing is stored or reported for that
                    // attempt.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == httpCode) {
                        getTokenManager().expiredAccessToken();
                        setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        AddPartnerRequest.this.httpCode = httpCode;
                        AddPartnerRequest.this.responseBody = responseBody;
                        AddPartnerRequest.this.httpError = responseError;
                        setStatus(RequestStatus.STATUS_CALLBACK);
                    }
                }
            });
        } catch (Exception e) {
            listener.onResult(MocaaApiResult.resultFromError(100103, e));
        }
    }
}
