/*
 * Sends the Play Games sign-in to the REST API as an ApiTask. sendRequest builds a JSON body from
 * the client config and the constructor's ids, sends it with the token manager's access token, and
 * saves the HTTP outcome for deliverResult. A 401 response expires the access token and sets
 * STATUS_NEED_ACCESSTOKEN without saving a result. Any other response sets STATUS_CALLBACK, after
 * which deliverResult builds the result and adds the request ids to a successful response.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class PlayGamesSignInTask extends ApiTask {
    private Activity activity;
    private final String appId;
    private final String partnerUserId;
    private final String partnerUserToken;
    private final String playerId;
    private final String authCode;
    private MocaaListener.ApiListener listener;

    // 요청 성공/실패과 무관 응답
    private int httpCode;
    /**
     * responseBody and exception are filled together with httpCode in the HTTP callback and are
     * read only by deliverResult.
     */
    private String responseBody;
    private Exception exception;

    public PlayGamesSignInTask(Activity activity, String appId, String partnerUserId
            , String partnerUserToken, String playerId, String authCode, MocaaListener.ApiListener listener) {
        this.activity = activity;
        this.appId = appId;
        this.partnerUserId = partnerUserId;
        this.partnerUserToken = partnerUserToken;
        this.playerId = playerId;
        this.authCode = authCode;
        this.listener = listener;
    }

    private String buildRequestBody() throws JSONException {
        // 고객 설정 + 로그인 결과 기반 파라미터 설정.
        ClientConfig config = MocaaSDK.getSdk().getConfig();
        final String serviceCode = config.getServiceCode();
        final String storeType = config.getStoreTypeName();

        String clientIp = activity != null ? MocaaDevice.getClientIp(activity) : "0.0.0.0";

        JSONObject root = new JSONObject();
        root.put("service_code", NullSafeUtil.orEmpty(serviceCode));
        root.put("store_type", NullSafeUtil.orEmpty(storeType));
        root.put("app_id", NullSafeUtil.orEmpty(appId));
        root.put("partner_user_id", NullSafeUtil.orEmpty(partnerUserId));
        root.put("partner_user_token", NullSafeUtil.orEmpty(partnerUserToken));
        root.put("player_id", NullSafeUtil.orEmpty(playerId));
        root.put("auth_code", NullSafeUtil.orEmpty(authCode));
        root.put("params", "");
        root.put("client_ip", NullSafeUtil.orEmpty(clientIp));

        return root.toString();
    }

    @Override
    protected void onHttpFailure(int responseCode, String responseMessage,Exception ex) {
        // Skips the callback when no listener was given.
        if (null != listener)
            listener.onResult(MocaaApiResult.resultFromHttpResult(
                    responseCode, responseMessage, ex));
    }

    @Override
    protected void deliverResult() {
        MocaaApiResult result = MocaaApiResult.resultFromHttpResult(
                httpCode, responseBody, exception);

        // Only an HTTP success whose server return code is 1 gets app_id, partner_user_id,
        // player_id and auth_code added to its response, so the caller receives them next to the
        // server's fields; a JSONException while adding them is ignored.
        if (result.isSuccess()
                && result.getServerReturnCode() == 1) {
            // PlayGames 추가 정보
            try {
                result.getResponse().put("app_id", this.appId);
                result.getResponse().put("partner_user_id", this.partnerUserId);
                result.getResponse().put("player_id", this.playerId);
                result.getResponse().put("auth_code", this.authCode);
            } catch (JSONException e) {}
        }

        listener.onResult(result);
    }

    @Override
    protected void sendRequest() {
        try {
            String restUrl = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.GAME_GOOGLE_PLAY_GAME_SERVICE_SIGN_IN);
            String body = buildRequestBody();
            HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(restUrl, getTokenManager().getAccessToken());
            HttpApiClient httpApiClient = new HttpApiClient();
            httpApiClient.request(
                    connection, body, new HttpApiClient.ResponseCallback() {
                        @Override
                        public void onRequestResult(int responseCode, String responseMessage, Exception ex) {
                            // 401: 액세스 토큰 만료
                            if(HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
                                getTokenManager().expiredAccessToken();
                                setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
                            } else {
                                // Any response other than 401, including an error status or an
                                // exception, is stored as is and left for resultFromHttpResult in
                                // deliverResult to classify.
                                httpCode = responseCode;
                                responseBody = responseMessage;
                                exception = ex;

                                setStatus(RequestStatus.STATUS_CALLBACK);
                            }
                        }
                    }
            );
        } catch (Exception e) {
            // A failure while building the body or connection reports 100103 directly and bypasses
            // onHttpFailure.
            listener.onResult(MocaaApiResult.resultFromError(100103, e));
        }
    }
}
