/*
 * Disconnects a game account from the primary login provider on the server and then clears the
 * matching local login state. start moves straight to the token-needed status, and sendRequest
 * posts a JSON body carrying the service code, store type, game account number, partner code and
 * user ID of the primary auth provider, and the client IP. A 401 expires the token and returns to
 * the token-needed status; any other response is stored for deliverResult. deliverResult only
 * reports to the listener after the provider's own disconnect callback has run when the server
 * reports success, so local state is cleared before the caller hears of it.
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

/**
 * @hide
 */
class GameAccountDisconnectRequest extends ApiTask {

    private MocaaListener.ApiListener listener;
    private Activity activity;
    private Exception requestException;
    private int httpStatusCode;
    private String responseBody;
    /**
     * Sent as a number under game_account_no; it is fixed at construction, so every retry targets
     * the same account.
     */
    private int gameAccountNo;

    public GameAccountDisconnectRequest(Activity activity, int gameAccountNo, MocaaListener.ApiListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.gameAccountNo = gameAccountNo;
    }

    /**
     * The SDK's primary auth provider must be set: if it is null, reading the partner code throws
     * a NullPointerException, which sendRequest reports as 100103. The partner code and user ID
     * skip orEmpty, so a null value drops that key from the body.
     */
    private String buildRequestBody() throws JSONException {
        MocaaSDKImp sdk = MocaaSDK.getSdk();
        ClientConfig config = sdk.getConfig();
        AuthProvider primaryAuth = sdk.getPrimaryAuth();

        String serviceCode = config.getServiceCode();
        String clientIP = MocaaDevice.getClientIp(activity);
        String store_type_name = config.getStoreTypeName();
        String partner_code = primaryAuth.getPartnerCode();
        String partner_user_id = primaryAuth.getUserId();

        JSONObject jsonObject = new JSONObject();

        jsonObject.put("service_code", NullSafeUtil.orEmpty(serviceCode));
        jsonObject.put("store_type", NullSafeUtil.orEmpty(store_type_name));
        jsonObject.put("game_account_no", gameAccountNo);
        jsonObject.put("partner_code", partner_code);
        jsonObject.put("partner_user_id", partner_user_id);
        // params is always sent as an empty string.
        jsonObject.put("params", "");
        jsonObject.put("client_ip", NullSafeUtil.orEmpty(clientIP));

        return jsonObject.toString();
    }

    /**
     * Reports a failed HTTP step with the same conversion deliverResult uses, without touching the
     * stored fields.
     */
    @Override
    protected void onHttpFailure(int statusCode, String response, Exception exception) {
        //---------------------------------------------------------
        // final 결과가 아닌 중간 단계의 HTTP 결과를 일단 전달한다
        //---------------------------------------------------------
        if(listener != null)
            listener.onResult(MocaaApiResult.resultFromHttpResult(statusCode, response, exception));
    }

    @Override
    protected void deliverResult() {

        MocaaSDKImp sdk = MocaaSDK.getSdk();
        // Built before the branch and made final so the anonymous disconnect listener below can
        // deliver this same object.
        final MocaaApiResult result = MocaaApiResult.resultFromHttpResult(httpStatusCode, responseBody, requestException);
        //-------------------------------
        // callback results
        //-------------------------------

        if(result.getResultCode() == MocaaResult.SUCCESS_CODE && result.getServerReturnCode() == 1) {
            AuthProvider primaryAuth = sdk.getPrimaryAuth();
            // The disconnect result code is only logged, so a failed provider disconnect still
            // clears local login state and reports the server's result to the listener.
            primaryAuth.disconnect(activity, new MocaaListener.DisconnectResultListener() {
                @Override
                public void onResult(MocaaAuthResult authResult) {
                    MocaaLog.logDebug(MocaaLog.LogTag.MocaaAuth.toString(), "disconnect resultcode :" + authResult.getAuthResultCode());
                    // With single login the whole login state is cleared; with multi-auth only the
                    // multi-login data is cleared, the last logged-in game account number is reset
                    // to 0 and the partner auth is dropped.
                    if (sdk.getConfig().getAllowMultiAuth() == false) {
                        sdk.clearLoginState();
                    } else {
                        sdk.getConfig().clearMultiLogin();
                        sdk.getConfig().setLastLoginGameAccountNo(0);
                        sdk.setPartnerAuth(null);
                    }

                    // 이 콜백을 끝으로 ApiTask 는 종료
                    if(listener != null)
                        listener.onResult(result);
                    return;
                }
            });
            // Returning here leaves delivery to the disconnect callback, so the listener is called
            // once, not twice.
            return;
        }

        // 이 콜백을 끝으로 ApiTask 는 종료
        if(listener != null)
            listener.onResult(result);
    }

    @Override
    protected void start() {
        try {
            // Sets the same status a 401 produces instead of calling sendRequest, so a token is
            // requested before the first send; an exception while setting it is reported as
            // 100103.
            setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);

        } catch (Exception exception) {
            if(listener != null)
                listener.onResult( MocaaApiResult.resultFromError(100103, exception) );
        }
    }

    @Override
    protected void sendRequest() {
        try {
            //---------------------------------------------
            // create http connection
            //---------------------------------------------
            String url  = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.DISCONNECT);
            // A missing primary auth provider or a JSON error surfaces here, before any connection
            // is made.
            String requestBody = buildRequestBody();

            HttpURLConnection urlConnection = ConnectionFactory.createConnectionForMAPIApi(url, getTokenManager().getAccessToken() );

            //---------------------------------------------
            // create http client
            //---------------------------------------------
            HttpApiClient httpClient = new HttpApiClient();
            httpClient.request(urlConnection, requestBody, new HttpApiClient.ResponseCallback() {
                @Override
                public void onRequestResult(int nResultCode, String sResponse, Exception exception) {
                    RequestStatus status;

                    // On 401 nothing is stored, since the request is sent again after the token is
                    // renewed.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == nResultCode) {
                        // 사용자 토큰 expiration 발생 . 사용자 토큰을 새로 발급 받아야 한다.
                        getTokenManager().expiredAccessToken();
                        status = RequestStatus.STATUS_NEED_ACCESSTOKEN;
                    } else {
                        // These are set before setStatus(STATUS_CALLBACK) because
                        // deliverResult reads them.
                        httpStatusCode  = nResultCode;
                        responseBody    = sResponse;
                        requestException    = exception;

                        status = RequestStatus.STATUS_CALLBACK;
                    }

                    setStatus(status);
                }
            });

        } catch (Exception exception) {
            // Any exception while preparing or starting the request is reported as 100103 and no
            // status is set.
            if(listener != null)
                listener.onResult( MocaaApiResult.resultFromError(100103, exception) );
            return;
        }
    }
}
