/*
 * Sends the user's four push permission flags, with device, locale and app details, to the
 * SET_PUSH_NOTIFICATION endpoint. The work runs in two stages. First, start asks the SDK push
 * manager to register the device and, on success, keeps the returned id as the device token. Then
 * sendRequest posts the settings with the current access token. The HTTP callback either marks the
 * token expired on a 401 or stores the answer for deliverResult, and each stage reports its own
 * failures to the listener.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.text.TextUtils;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the device for push, then sends its push settings, with steps advancing through
 * setStatus. start must succeed before sendRequest, because the request body carries
 * the device token it stores.
 */
class SetPushNotificationRequest extends ApiTask {

    /**
     * Hold the last non-401 answer from sendRequest's callback; deliverResult reads them as a
     * status, a body and an exception.
     */
    private int statusCode;
    private String responseBody;
    private Exception error;

    private Activity activity;
    private MocaaListener.ApiListener listener;

    /**
     * Stays null until start receives a non-empty registration id.
     */
    private String deviceToken;

    /**
     * Sent as JSON booleans under the matching *_allow keys.
     */
    private final boolean    pushAllow;
    private final boolean    gamePushAllow;
    private final boolean    nightPushAllow;
    private final boolean    customPushAllow;

    /**
     * Only stores its arguments and does no network work; every use of the listener is
     * null-checked, so a null listener silences all reports.
     */
    public SetPushNotificationRequest(Activity activity, boolean pushAllow, boolean gamePushAllow,
                                boolean nightPushAllow, boolean customPushAllow, MocaaListener.ApiListener listener) {

        this.pushAllow         = pushAllow;
        this.gamePushAllow     = gamePushAllow;
        this.nightPushAllow    = nightPushAllow;
        this.customPushAllow   = customPushAllow;

        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Every string value goes through orEmpty because org.json's put removes a key whose value is
     * null. This way every key is always sent, possibly as "".
     */
    private String buildPushSettingsJson() throws JSONException {
    
        final ClientConfig config = MocaaSDK.getSdk().getConfig();

        JSONObject json = new JSONObject();

        json.put("service_code"        , NullSafeUtil.orEmpty(config.getServiceCode()));
        json.put("store_type"          , NullSafeUtil.orEmpty(config.getStoreTypeName()));
        // Reads the UUID through the activity, unlike SessionMonitorRequest and SimpleApiRequest,
        // which use the cached value.
        json.put("uuid"                , NullSafeUtil.orEmpty(MocaaDevice.getUUID(this.activity)));
        // A fixed push service type, not taken from config.
        json.put("pns_type"            , "gcm");
        json.put("device_token"        , NullSafeUtil.orEmpty(this.deviceToken));
        json.put("time_zone"           , NullSafeUtil.orEmpty(MocaaDevice.getTimezone()));
        json.put("language"            , NullSafeUtil.orEmpty(MocaaDevice.getLanguageCode()));
        json.put("country"             , NullSafeUtil.orEmpty(MocaaDevice.getCountryCode()));
        json.put("device_model"        , NullSafeUtil.orEmpty(MocaaDevice.getModelName()));
        json.put("os_version"          , NullSafeUtil.orEmpty(MocaaDevice.getOSVersion()));
        json.put("sdk_version"         , NullSafeUtil.orEmpty(MocaaSDK.SDK_VERSION));
        json.put("app_version"         , NullSafeUtil.orEmpty(config.getAppVersion()));

        // Primitive booleans can't be null, so these need no orEmpty.
        json.put("push_allow"          , this.pushAllow);
        json.put("game_push_allow"     , this.gamePushAllow);
        json.put("night_push_allow"    , this.nightPushAllow);
        json.put("custom_push_allow"   , this.customPushAllow);

        return json.toString();
    }

    /**
     * Maps the failure through resultFromHttpResult, as deliverResult does, so a status of 0
     * becomes 100103 and any non-200 status becomes 100105.
     */
    @Override
    protected void onHttpFailure(int code, String body, Exception exception) {

        if (this.listener != null) {

            MocaaApiResult result = MocaaApiResult.resultFromHttpResult(code, body, exception);
            this.listener.onResult(result);
        }
    }

    /**
     * Reads the fields that sendRequest stores before it switches to STATUS_CALLBACK.
     */
    @Override
    protected void deliverResult() {

        // The result is built before the listener check, so the mapping runs even when no one will
        // receive it.
        MocaaApiResult result = MocaaApiResult.resultFromHttpResult(this.statusCode, this.responseBody,
                                                                    this.error);

        if (this.listener != null) {
            this.listener.onResult(result);
        }
    }

    @Override
    protected void start() {

        // The status changes only inside this callback, so nothing further happens until the push
        // manager answers.
        MocaaSDK.getSdk().getPushManager().registDevice(this.activity, new MocaaListener.PushRegistListener() {

            @Override
            public void onResult(MocaaResult result, String registId) {

                // Requires both a success flag and a non-empty registration id. Otherwise the
                // listener gets 100501 at once and the status is not changed.
                if (result.isSuccess() && !TextUtils.isEmpty(registId)) {

                    // The token is stored before the status change because buildPushSettingsJson
                    // reads it when the request is sent.
                    SetPushNotificationRequest.this.deviceToken = registId;
                    SetPushNotificationRequest.this.setStatus(RequestStatus.STATUS_NEED_ACCESSTOKEN);
                } else {

                    if (SetPushNotificationRequest.this.listener != null) {

                        // 100501 carries an empty description, since resultFromErrorCode passes
                        // "".
                        MocaaApiResult errorResult = MocaaApiResult.resultFromErrorCode(100501);
                        SetPushNotificationRequest.this.listener.onResult(errorResult);
                    }
                }
            }
        });
    }

    @Override
    protected void sendRequest() {

        try {

            // Built with getFullRestApiAddress, the same builder TokenManager uses for TOKEN.
            String url = ApiAddresses.getFullRestApiAddress(ApiAddresses.ApiEndpoint.SET_PUSH_NOTIFICATION);
            String body = buildPushSettingsJson();

            // The access token is read at send time, so a retry after a 401 uses whatever token
            // the session then holds.
            HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(url, getTokenManager().getAccessToken());
            HttpApiClient client = new HttpApiClient();
            client.request(connection, body, new HttpApiClient.ResponseCallback() {

                @Override
                public void onRequestResult(final int statusCode, String responseBody, Exception error) {

                    // Chosen in both branches and applied once below, after any fields are
                    // written.
                    RequestStatus state;

                    if (HttpURLConnection.HTTP_UNAUTHORIZED == statusCode) {

                        // token rejected: mark it expired and fetch a new one
                        SetPushNotificationRequest.this.getTokenManager().expiredAccessToken();
                        // This is the same status that start sets after a successful registration.
                        state = RequestStatus.STATUS_NEED_ACCESSTOKEN;
                    } else {

                        // These three fields must be set before the setStatus below, because
                        // deliverResult reads them.
                        SetPushNotificationRequest.this.statusCode = statusCode;
                        SetPushNotificationRequest.this.responseBody = responseBody;
                        SetPushNotificationRequest.this.error = error;

                        state = RequestStatus.STATUS_CALLBACK;
                    }

                    SetPushNotificationRequest.this.setStatus(state);
                }
            });
        } catch (Exception exception) {

            // Failures before the request starts are reported as 100103, and the status is left as
            // it was. These include the address, the JSON body or the connection.
            if (this.listener != null) {

                // resultFromError(int, Object) turns the exception into its toString text for the
                // description.
                MocaaApiResult result = MocaaApiResult.resultFromError(100103, exception);
                this.listener.onResult(result);
            }
        }
    }
}
