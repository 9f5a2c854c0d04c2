/*
 * Logs the player out of the game server and then out of partner providers. start moves straight
 * to STATUS_NEED_ACCESSTOKEN, sendRequest posts the body from buildLogoutParams, and its callback
 * stores the HTTP code, body and error for deliverResult. When the server confirms, deliverResult
 * acts by mode. Without multi-auth it logs out the primary auth. With multi-auth it logs out
 * either every stored provider in turn through logoutInOrder or only the provider passed to the
 * constructor, then updates the stored list and session state. The result then goes to the
 * listener, when one was given, with an is_remain_auth flag added after a single-provider logout.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.net.HttpURLConnection;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

class LogoutApiTask extends ApiTask {

    private Activity activity;
    /**
     * Sent as a number in the request body.
     */
    private int gameAccountNo;
    private MocaaListener.ApiListener apiListener;
    /**
     * Null when built with the three-argument constructor; deliverResult then logs out every
     * stored provider instead of one.
     */
    private AuthProvider authProvider;

    /**
     * Filled by the sendRequest callback for any non-401 response and read by deliverResult.
     */
    private int httpCode;
    private String responseBody;
    private Exception httpError;

    public LogoutApiTask(Activity activity, int gameAccountNo, AuthProvider authProvider, MocaaListener.ApiListener apiListener) {
        this.activity = activity;
        this.apiListener = apiListener;
        this.gameAccountNo = gameAccountNo;
        this.authProvider = authProvider;
    }

    public LogoutApiTask(Activity activity, int gameAccountNo, MocaaListener.ApiListener apiListener){
        this.activity = activity;
        this.apiListener = apiListener;
        this.gameAccountNo = gameAccountNo;
    }

    /**
     * Logs providers out one at a time, starting the next only from the previous callback and
     * ignoring each result. Once index passes the end it reports success, so an empty vector
     * reports success at once.
     */
    private void logoutInOrder(final Activity act, final Vector<AuthProvider> providers, final int index,final MocaaListener.LogoutResultListener listener){
        if(index > providers.size()-1){
            listener.onResult(MocaaAuthResult.resultFromSuccess());
            return;
        }

        providers.get(index).logout(activity, new MocaaListener.LogoutResultListener() {
            int position = index;
            @Override
            public void onResult(MocaaAuthResult result) {
                logoutInOrder(act, providers, ++position, listener);
            }
        });
    }

    private String buildLogoutParams() throws JSONException {
        MocaaSDKImp mocaa = MocaaSDK.getSdk();
        ClientConfig config = mocaa.getConfig();

        String serviceCode = config.getServiceCode();
        String clientIp = MocaaDevice.getClientIp(activity);
        String storeType = config.getStoreTypeName();

        JSONObject body = new JSONObject();
        body.put("service_code", NullSafeUtil.orEmpty(serviceCode));
        body.put("store_type", NullSafeUtil.orEmpty(storeType));
        body.put("game_account_no", gameAccountNo);
        // params is sent as an empty string rather than an object.
        body.put("params", "");
        body.put("client_ip", NullSafeUtil.orEmpty(clientIp));

        return body.toString();
    }

    @Override
    protected void onHttpFailure(int httpCode, String responseBody, Exception error) {
        if(apiListener != null){
            apiListener.onResult(MocaaApiResult.resultFromHttpResult(httpCode, responseBody, error));
        }
    }

    @Override
    protected void deliverResult() {

        final MocaaSDKImp mocaa = MocaaSDK.getSdk();
        final MocaaApiResult apiResult = MocaaApiResult.resultFromHttpResult(httpCode, responseBody, httpError);
        if (apiResult.getResultCode() == MocaaResult.SUCCESS_CODE) {
            // Response is success.

            if (apiResult.getServerReturnCode() == 1) {
                // Logout returns success.

                if (!mocaa.getConfig().getAllowMultiAuth()) {
                    // Without multi-auth, only the primary auth is logged out. Login state is then
                    // cleared and the server result reported, whatever the logout result code.
                    mocaa.getPrimaryAuth().logout(activity, new MocaaListener.LogoutResultListener() {
                    @Override
                    public void onResult(MocaaAuthResult result) {
                        MocaaLog
                        .logDebug(MocaaLog.LogTag.MocaaAuth.toString(), "logout resultcode :" +
                        result.getAuthResultCode());
                            mocaa.clearLoginState();
                            if(apiListener != null){
                                apiListener.onResult(apiResult);
                            }
                        }
                });
                } else {
                    final Vector<AuthProvider> multiLogin = mocaa.getConfig().getMultiLogin(activity);
                    // With multi-auth but no stored providers, the logout is reported as error
                    // 100206 even though the server accepted it.
                    if (multiLogin.size() < 1) {
                        if(apiListener != null){
                            apiListener.onResult(MocaaApiResult.resultFromErrorCode(100206));
                        }
                    } else {
                        if (authProvider == null) {
                            // With no provider given, every stored provider is logged out in
                            // order. Then the stored list, login state and partner auth are all
                            // cleared.
                            logoutInOrder(activity, multiLogin, 0, new MocaaListener.LogoutResultListener() {
                                @Override
                                public void onResult(MocaaAuthResult result) {
                                    mocaa.getConfig().clearMultiLogin();
                                    mocaa.clearLoginState();
                                    mocaa.setPartnerAuth(null);
                                    if(apiListener != null){
                                        apiListener.onResult(apiResult);
                                    }
                                }
                            });
                        } else {
                            // With one provider given, its logout is followed by removing the
                            // first stored entry with the same auth type and saving the list.
                            authProvider.logout(activity, new MocaaListener.LogoutResultListener() {
                                @Override
                                public void onResult(MocaaAuthResult result) {
                                    int i = 0;
                                    for (AuthProvider e : mocaa.getConfig().getMultiLogin(activity)) {
                                        if (e.getAuthType() == authProvider.getAuthType()) {
                                            multiLogin.remove(i);
                                            mocaa.getConfig().setMultiLogin(multiLogin);
                                            break;
                                        } else {
                                            i++;
                                        }
                                    }

                                    try {
                                        // Example: stored [A, B, C] with B logging out leaves [A,
                                        // C]. C, the last entry, then becomes primary auth and
                                        // last login type, and is_remain_auth is true. Removing
                                        // the only entry instead clears login state and sets
                                        // is_remain_auth to false.
                                        if (multiLogin.size() < 1) {
                                            JSONObject response = apiResult.getResponse();
                                            mocaa.clearLoginState();
                                            mocaa.setPartnerAuth(null);
                                            response.put("is_remain_auth", false);
                                            apiResult.setResponse(response);
                                        } else {
                                            AuthProvider mainAuth =  multiLogin.get(multiLogin.size()-1);
                                            JSONObject response = apiResult.getResponse();
                                            mocaa.setPrimaryAuth(mainAuth);
                                            mocaa.getConfig().setLastLoginAuthType(mainAuth.getAuthType());
                                            response.put("is_remain_auth", true);
                                            apiResult.setResponse(response);
                                        }
                                    } catch (JSONException e) {
                                    }

                                    if(apiListener != null){
                                        apiListener.onResult(apiResult);
                                    }
                                }
                            });
                        }
                    }
                }
            } else {
                // Logout returns Fail

                if(apiListener != null){
                    // A server-side failure is passed on unchanged, and no provider is logged out.
                    apiListener.onResult(apiResult);
                }
            }
        } else {
            // Response is error.

            if(apiListener != null){
                // An HTTP-level error likewise reaches the listener unchanged.
                apiListener.onResult(apiResult);
            }
        }
    }

    @Override
    protected void start() {
        try {
            // Logout needs no partner step, so the task goes straight to waiting for an access
            // token.
            setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
        } catch (Exception e) {
            if(apiListener != null){
                apiListener.onResult(MocaaApiResult.resultFromError(100103, e));
            }
        }
    }

    @Override
    protected void sendRequest() {
        try {
            String requestUrl = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.LOGOUT);
            // The body comes from buildLogoutParams, and the connection carries the current access
            // token.
            String body = buildLogoutParams();
            HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(requestUrl,
                    getTokenManager().getAccessToken());

            HttpApiClient client = new HttpApiClient();
            client.request(connection, body, new HttpApiClient.ResponseCallback() {
                @Override
                public void onRequestResult(int httpCode, String responseBody, Exception responseError) {
                    // A 401 expires the access token and returns the task to
                    // STATUS_NEED_ACCESSTOKEN without reporting. Any other code is stored for
                    // deliverResult.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == httpCode) {
                        getTokenManager().expiredAccessToken();
                        setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        LogoutApiTask.this.httpCode = httpCode;
                        LogoutApiTask.this.responseBody = responseBody;
                        LogoutApiTask.this.httpError = responseError;
                        setStatus(RequestStatus.STATUS_CALLBACK);
                    }
                }
            });

        } catch (Exception e) {
            // Exceptions while building or sending the request are reported as error 100103.
            if(apiListener != null){
                apiListener.onResult(MocaaApiResult.resultFromError(100103, e));
            }
        }
    }
}
