/*
 * Signs a player in through a partner provider and then with the game server, and can re-attach
 * other stored partner logins afterwards. start logs the provider in and runs an account check; on
 * success it sets STATUS_NEED_ACCESSTOKEN, and sendRequest posts the body built by
 * buildLoginParams. The HTTP callback stores the code, body and error in fields and sets
 * STATUS_CALLBACK; deliverResult reads those fields and updates the SDK config and session. It
 * then either reports at once or, when multi-auth is allowed, hands over to handleMultiLogin,
 * which chains loginInOrder through the stored providers before the listener hears the result.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LoginApiTask extends ApiTask
{
    private Activity activity;
    private MocaaListener.LoginApiListener loginListener;

    /**
     * The provider this task logs in with; its user id and email go to the listener on the success
     * paths.
     */
    private AuthProvider authProvider;
    /**
     * Set only in deliverResult when multi-auth is allowed. handleMultiLogin and loginInOrder add
     * add_partner_user_info to its response and report it.
     */
    private MocaaApiResult apiResult;

    /**
     * Stored providers being re-logged. handleMultiLogin replaces this vector with the stored one
     * itself, so removals here also change the vector loginInOrder walks, and the survivors are
     * saved back to the config.
     */
    private Vector<AuthProvider>multiLogins = new Vector<AuthProvider>();
    /**
     * Providers whose re-login failed or returned a different user id; loginInOrder removes them
     * from multiLogins once every provider has been tried.
     */
    private Vector<AuthProvider>failedLogins = new Vector<AuthProvider>();

    /**
     * Filled by the sendRequest callback for any non-401 response and read by deliverResult.
     */
    private int httpCode;
    private String responseBody;
    private Exception httpError;

    protected LoginApiTask(Activity activity, AuthProvider authProvider, MocaaListener.LoginApiListener loginListener)
    {
        this.activity = activity;
        this.authProvider = authProvider;
        this.loginListener = loginListener;
    }

    // Logs in the stored providers one after another; when all are done, drops the failed ones and reports.
    private void loginInOrder(final Vector<AuthProvider> providers, final int index){
        // An index past the end means every provider has been tried; only this branch reports to
        // the listener.
        if(index > providers.size()-1){
            MocaaSDKImp mocaa = MocaaSDK.getSdk();
            // When called from handleMultiLogin, multiLogins and providers are the same vector, so
            // each removal also shifts providers and the next search by auth type runs on the
            // current list. Only the first entry with a matching auth type is removed per failed
            // provider.
            for(AuthProvider failedProvider : failedLogins){
                for(int i=0; i<= providers.size()-1;i++)
                {
                    if(providers.get(i).getAuthType() == failedProvider.getAuthType())
                    {
                        multiLogins.remove(i);
                        break;
                    }
                }
            }
            // The filtered list is written back to the config before the response is built.
            mocaa.getConfig().setMultiLogin(multiLogins);

            try{
                // One entry per kept provider. putOpt leaves out a key whose value is null, so a
                // provider without an email gets no email key.
                JSONArray add_partner_user_info = new JSONArray();
                for(AuthProvider e : multiLogins){
                    JSONObject add_info = new JSONObject();
                    add_info.putOpt("type", changeMAPIAuth(e.getAuthType()));
                    add_info.putOpt("user_id" , e.getUserId());
                    add_info.putOpt("email" , e.getEmail());
                    add_info.putOpt("display_name" , e.getDisplayName());
                    add_partner_user_info.put(add_info);
                }

                // apiResult must already be set by deliverResult. A JSONException leaves the response
                // without the array.
                apiResult.getResponse().putOpt("add_partner_user_info", add_partner_user_info);
            }
            catch (JSONException e)
            {
            }

            loginListener.onResult(apiResult, authProvider.getUserId(), authProvider.getEmail());
            return;
        }

        MocaaSDKImp mocaa = MocaaSDK.getSdk();
        final AuthProvider provider = providers.get(index);
        // Each provider is made the partner auth while it is being logged in.
        mocaa.setPartnerAuth(provider);

        MocaaLog.logDebug(MocaaLog.LogTag.MocaaAuth.toString(), "provider:" + provider.getAuthType());
        // The task's own provider was already logged in by start, so it is skipped without a login
        // and the chain moves on.
        if(this.authProvider.getAuthType() == provider.getAuthType())
        {
            loginInOrder(providers , index + 1);
            return;
        }

        final String userId = provider.getUserId();
        final String[] facebookIds;
        // Facebook user ids are stored as a comma-separated list, so they are split for the
        // overlap check below.
        if(provider.getAuthType() == LoginProviderType.FACEBOOK)
        {
            facebookIds = provider.getUserId().split(",");
        }
        else{
            facebookIds = null;
        }

        // Stored providers are logged in with persistLogin set to true, unlike the primary login
        // in start, which passes false.
        provider.setPersistLogin(true);
        provider.login(activity, new MocaaListener.LoginResultListener() {
            // Copy of index; the ++position below passes index + 1 to the next step.
            int position = index;
            @Override
            public void onResult(MocaaAuthResult result, String id, String email, String displayName) {

                if (result.getAuthResultCode() == MocaaResult.SUCCESS_CODE) {

                    // A Facebook login counts as the same user when any returned id matches a
                    // stored one: stored "a,b" and returned "b,c" share "b", so the provider is
                    // kept, while "c,d" would log it out and mark it failed.
                    if (facebookIds != null) {
                        // get list to compare ids of facebook.
                        List facebookAry = Arrays.asList(facebookIds);
                        String[] ids = id.split(",");
                        List idAry = Arrays.asList(ids);
                        if (containsAny(facebookAry, idAry)) {
                        } else {
                            provider.logout(activity, new MocaaListener.LogoutResultListener() {
                                @Override
                                public void onResult(MocaaAuthResult result) {

                                }
                            });
                            failedLogins.add(provider);
                        }
                    } else {
                        // Other providers must return exactly the stored user id; a mismatch logs
                        // the provider out, ignoring the logout result, and marks it failed.
                        if (!userId.equals(id)) {
                            provider.logout(activity, new MocaaListener.LogoutResultListener() {
                                @Override
                                public void onResult(MocaaAuthResult result) {

                                }
                            });
                            failedLogins.add(provider);
                        }
                    }
                    MocaaLog.logDebug(MocaaLog.LogTag.MocaaAuth.toString(), "provider.getUserId:" + provider.getUserId() + " result:" + id);
                }
                else{
                    // A failed login marks the provider failed without logging it out.
                    failedLogins.add(provider);
                }
                // The recursion continues from inside the callback, so each provider's login
                // starts only after the previous one has answered.
                loginInOrder(providers, ++position);
            }
        });
    }

    /**
     * Returns true as soon as any element of dsc is found in src; an empty dsc yields false.
     */
    private boolean containsAny(List<String> src, List<String> dsc) {
        boolean result = false;
        for (String c : dsc) {
            if(src.contains(c)) {
                result = true;
                break;
            }
        }
        return result;
    }

    // The partner type as the server names it: the type's code, e.g. "PTN004" for GOOGLE.
    private String changeMAPIAuth(LoginProviderType type) {
        return type.getLoginTypeCodeName();
    }

    /**
     * Builds the login request with partner and device fields at the top level and user details
     * under params.
     */
    private JSONObject buildLoginParams() throws JSONException {
        ClientConfig config = MocaaSDK.getSdk().getConfig();

        String serviceCode = config.getServiceCode();
        String partnerCode = authProvider.getPartnerCode();
        // With a service user id the two ids are joined: service id "s1" and user id "u9" give
        // "s1,u9". Without one, only the user id is sent.
        String userId = authProvider.getServiceUserId() == null ? authProvider.getUserId() : String.format("%s,%s",authProvider.getServiceUserId(), authProvider.getUserId());
        String partnerUserToken = authProvider.getToken(activity);
        String clientIp = MocaaDevice.getClientIp(activity);
        String email = authProvider.getEmail();
        String storeType = config.getStoreTypeName();

        JSONObject body = new JSONObject();

        body.put("service_code", NullSafeUtil.orEmpty(serviceCode));
        body.put("store_type", NullSafeUtil.orEmpty(storeType));
        body.put("partner_code", NullSafeUtil.orEmpty(partnerCode));
        body.put("partner_user_id", NullSafeUtil.orEmpty(userId));
        body.put("partner_user_token", NullSafeUtil.orEmpty(partnerUserToken));
        body.put("client_ip", NullSafeUtil.orEmpty(clientIp));

        JSONObject paramsJson = new JSONObject();
        paramsJson.put("uuid", NullSafeUtil.orEmpty(MocaaDevice.getUUID(activity)));
        paramsJson.put("email", NullSafeUtil.orEmpty(email));
        paramsJson.put("os_type", NullSafeUtil.orEmpty(MocaaDevice.getOSType()));
        paramsJson.put("country", NullSafeUtil.orEmpty(MocaaDevice.getCountryCode()));
        paramsJson.put("language", NullSafeUtil.orEmpty(MocaaDevice.getLanguageCode()));
        //noinspection SpellCheckingInspection
        paramsJson.put("adid", NullSafeUtil.orEmpty(MocaaDevice.getAdvertisingId()));

        // The provider's setupParams runs after the shared fields are set, so it can add keys to
        // params or replace them before params is attached to the body.
        authProvider.setupParams(paramsJson);

        body.put("params", paramsJson);
        return body;
    }

    private void handleMultiLogin(){ //Login
        // Reads the providers stored by earlier multi-auth logins; apiResult must already hold the
        // server result.
        Vector<AuthProvider>storedProviders = MocaaSDK.getSdk().getConfig().getMultiLogin(activity);

        // With nothing stored, the listener is told at once, with an empty add_partner_user_info
        // array.
        if(storedProviders.isEmpty())
        {
            try {
                apiResult.getResponse().putOpt("add_partner_user_info",new JSONArray());
            }
            catch (JSONException e)
            {

            }
            loginListener.onResult(apiResult, authProvider.getUserId(), authProvider.getEmail());
        }
        else {
            // The stored vector itself becomes multiLogins, which loginInOrder relies on when
            // removing failed entries.
            multiLogins = storedProviders;
            loginInOrder(storedProviders, 0);
        }
    }

    @Override
    protected void onHttpFailure(int httpCode, String responseBody, Exception error) {
        if(loginListener != null){
            loginListener.onResult(MocaaApiResult.resultFromHttpResult(httpCode, responseBody, error), null, null);
        }
    }

    @Override
    protected void deliverResult() {
        MocaaSDKImp mocaa = MocaaSDK.getSdk();

        try {
            MocaaApiResult apiResult = MocaaApiResult.resultFromHttpResult(httpCode, responseBody, httpError);
            boolean needLogout = false;

            String userId = authProvider.getUserId();
            String email = authProvider.getEmail();
            String displayName = authProvider.getDisplayName();

            // Login counts as successful only when the HTTP result succeeds and return_code is 1.
            // optInt gives 0 for a missing key, which counts as failure.
            if(apiResult.getResultCode() == MocaaResult.SUCCESS_CODE && 1 == apiResult.getResponse().optInt("return_code")){
                try
                {
                    JSONObject value = apiResult.getResponse();
                    // thirdparty_user_info carries the partner's own user id, email and display
                    // name back to the caller.
                    JSONObject user_info = new JSONObject();
                    user_info.put("user_id" , userId);
                    user_info.put("email" , email);
                    user_info.put("display_name" , displayName);
                    value.put("thirdparty_user_info", user_info);
                    apiResult.setResponse(value);
                }
                catch (JSONException e)
                {
                }

                // optInt and optString fall back to 0 and an empty string when these keys are
                // absent.
                final int gameAccountNo = apiResult.getResponse().optInt("game_account_no");
                final String pinId = apiResult.getResponse().optString("pin_id");
                // With multi-auth on and an account number different from the last one saved, for
                // example last 1001 and now 1002, every stored provider that is still
                // authenticated is disconnected and the stored list is cleared.
                if(mocaa.getConfig().getAllowMultiAuth() && mocaa.getConfig().getLastLoginGameAccountNo() != gameAccountNo){
                    Vector<AuthProvider>storedProviders = mocaa.getConfig().getMultiLogin(activity);
                    if(!storedProviders.isEmpty())
                    {
                        for(AuthProvider storedProvider : storedProviders){
                            if(storedProvider.getStatus() == AuthProvider.AuthStatus.Authenticated) {
                                storedProvider.disconnect(activity, new MocaaListener.DisconnectResultListener() {
                                    @Override
                                    public void onResult(MocaaAuthResult result) {

                                    }
                                });
                            }
                        }
                    }
                    mocaa.getConfig().clearMultiLogin();
                }

                // The last login type and account number saved here are what the account
                // comparison above checks on the next login.
                mocaa.getConfig().setLastLoginAuthType(this.authProvider.getAuthType());
                mocaa.getConfig().setLastLoginGameAccountNo(gameAccountNo);

                mocaa.setDeviceToken(pinId);
                mocaa.setGameAccountNo(gameAccountNo);

                // With multi-auth, this provider joins the stored list, so a later login's
                // handleMultiLogin can re-attach it.
                if(mocaa.getConfig().getAllowMultiAuth()){
                    mocaa.getConfig().addMultiLogin(this.authProvider);
                    mocaa.getConfig().setWasLogin(true);
                }
            }else {
                // Any failed result, whether from HTTP or the server, logs this provider out below
                // if it is still authenticated.
                needLogout = true;
            }

            if (needLogout) {
                if(this.authProvider.getStatus() == AuthProvider.AuthStatus.Authenticated) {
                    this.authProvider.logout(activity, new MocaaListener.LogoutResultListener() {
                        @Override
                        public void onResult(MocaaAuthResult result) {
                        }
                    });
                }
            }

            // With multi-auth, the result is kept in the field and handleMultiLogin runs even
            // after a failed login, so the listener is reached through it. Otherwise the listener
            // is called here with the provider's user id and email.
            if(mocaa.getConfig().getAllowMultiAuth()) {
                this.apiResult = apiResult;
                handleMultiLogin();
            }else{
                try {
                    // The response is checked for null before the empty array is added.
                    if (apiResult.getResponse() != null)
                        apiResult.getResponse().putOpt("add_partner_user_info", new JSONArray());
                }
                catch (JSONException e)
                {
                }

                loginListener.onResult(apiResult, userId, email);
            }
        }
        catch(Exception e) {
            try {
                if(loginListener != null){
                    // Any exception is reported as error 100206. The inner catch keeps a throwing
                    // listener from escaping deliverResult.
                    MocaaApiResult apiResult = MocaaApiResult.resultFromError(100206, MocaaUtils.exceptionToJson(e, null).toString());
                    loginListener.onResult(apiResult, null, null);
                }
            }
            catch (Exception ignore) { }
        }
    }

    @Override
    protected void start() {
        try {
            // The primary login passes false for persistLogin, unlike the stored providers in
            // loginInOrder.
            authProvider.setPersistLogin(false);
            authProvider.login(activity, new MocaaListener.LoginResultListener() {
                @Override
                public void onResult(final MocaaAuthResult result, String userId, String email, String displayName) {

                    final MocaaSDKImp mocaa = MocaaSDK.getSdk();
                    if(result.getAuthResultCode() == MocaaResult.SUCCESS_CODE){
                        AccountCheckApi accountCheckApi = new AccountCheckApi();
                        // After the partner login succeeds, the account is checked with the
                        // partner code, user id and device UUID before any server login is sent.
                        accountCheckApi.check(activity, authProvider.getPartnerCode(), authProvider.getUserId(), MocaaSDK.getUUID(), new MocaaListener.ApiListener() {
                            @Override
                            public void onResult(final MocaaApiResult retValue) {

                                // A passing check only moves the task to STATUS_NEED_ACCESSTOKEN
                                // without calling the listener. A failing one logs the provider
                                // out, clears the session and reports the check result unchanged.
                                if (retValue.getResultCode() == MocaaResult.SUCCESS_CODE)
                                    setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
                                else{
                                    authProvider.logout(activity, new MocaaListener.LogoutResultListener() {
                                        @Override
                                        public void onResult(MocaaAuthResult result) {
                                            mocaa.clearSession(false);
                                            loginListener.onResult(retValue, null, null);
                                        }
                                    });
                                }
                            }
                        });
                    }
                    else{
                        // A failed partner login clears the session and reports the provider's own
                        // code and error object.
                        mocaa.clearSession(false);
                        loginListener.onResult(MocaaApiResult.resultFromError(result.getAuthResultCode(), result.getErrorObject()), null, null);
                    }
                }
            });
        } catch (Exception e) {
            // Any exception while starting the login is reported as error 100103 with null ids.
            loginListener.onResult(MocaaApiResult.resultFromError(100103, e), null, null);
        }
    }

    @Override
    protected void sendRequest() {
        try {
            // The connection carries the token manager's current access token, and the body is the
            // JSON from buildLoginParams.
            String requestUrl = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.LOGIN);
            String body =  buildLoginParams().toString();
            HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi
                    (requestUrl, getTokenManager().getAccessToken());

            HttpApiClient client = new HttpApiClient();
            client.request(connection, body, new HttpApiClient.ResponseCallback() {
                @Override
                public void onRequestResult(int httpCode, String responseBody, Exception responseError) {
                    // A 401 expires the access token and returns the task to
                    // STATUS_NEED_ACCESSTOKEN without reporting. Any other code, errors included,
                    // is stored for deliverResult.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == httpCode) {
                        getTokenManager().expiredAccessToken();
                        setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        LoginApiTask.this.httpCode = httpCode;
                        LoginApiTask.this.responseBody = responseBody;
                        LoginApiTask.this.httpError = responseError;
                        setStatus(ApiTask.RequestStatus.STATUS_CALLBACK);
                    }
                }
            });
        } catch (Exception e) {
            // Exceptions while building or sending the request are reported as error 100103 with
            // null ids.
            loginListener.onResult(MocaaApiResult.resultFromError(100103, e), null, null);
        }
    }
}
