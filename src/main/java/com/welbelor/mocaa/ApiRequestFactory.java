/*
 * Static factory methods that each build one request or task object, handing the activity and
 * listener through unchanged together with the call's own arguments. The methods keep no state and
 * do not start the objects they return, so the caller decides when each request runs.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

public class ApiRequestFactory {

    /**
     * The identity key is passed through as given; this factory neither checks nor defaults it.
     */
    public static UpdatePushNotificationRequest makeUpdatePushNotificationRequest(Activity activity, String identityKey, MocaaListener.ApiListener listener) {
        return new UpdatePushNotificationRequest(activity, identityKey, listener);
    }

    /**
     * The token passed here is the caller's value; the factory does not read one from the SDK
     * configuration.
     */
    public static GetPushNotificationRequest makeGetPushNotificationRequest(Activity activity, String gcmPushToken, MocaaListener.ApiListener listener) {
        return new GetPushNotificationRequest(activity, gcmPushToken, listener);
    }

    public static DeleteTagRequest makeDeleteTagRequest(Activity activity, String tag, MocaaListener.ApiListener listener) {
        return new DeleteTagRequest(activity, tag, listener);
    }

    public static RegistTagRequest makeRegistTagRequest(Activity activity, String tag, MocaaListener.ApiListener listener) {
        return new RegistTagRequest(activity, tag, listener);
    }

    /**
     * Unlike the other methods this one returns a DeviceRegistrationTask and takes no value beyond
     * the activity and listener.
     */
    public static DeviceRegistrationTask makeRegistDeviceRequest(Activity activity, MocaaListener.ApiListener listener) {
        return new DeviceRegistrationTask(activity, listener);
    }

    /**
     * The four flags are all booleans and are passed in the order push, game, night, custom, so a
     * swap is not caught at compile time.
     */
    public static SetPushNotificationRequest makeSetPushNotificationRequest(Activity activity, boolean pushAllow, boolean gamePushAllow, boolean nightPushAllow, boolean customPushAllow, MocaaListener.ApiListener listener) {
        return new SetPushNotificationRequest(activity, pushAllow, gamePushAllow, nightPushAllow, customPushAllow, listener);
    }
    /**
     * The game account number is an int and the pin ID a string; both go to the constructor
     * unchecked.
     */
    public static UpdateDeviceRequest makeUpdateDeviceRequest(Activity activity, int gameAccountNo, String pinId, MocaaListener.ApiListener listener) {
        return new UpdateDeviceRequest(activity, gameAccountNo, pinId, listener);
    }
    /**
     * The push number is passed as an int, so the caller must supply the number of the push being
     * logged.
     */
    public static OpenLogRequest makeOpenLogRequest(Activity activity, int pushNo, MocaaListener.ApiListener listener) {
        return new OpenLogRequest(activity, pushNo, listener);
    }
    /**
     * DeleteDeviceRequest takes a tag. DeleteDeviceByUuidRequest sends only the service
     * code, UUID and client IP.
     */
    public static DeleteDeviceRequest makeDeleteDeviceRequest(Activity activity, String tag, MocaaListener.ApiListener listener) {
        return new DeleteDeviceRequest(activity, tag, listener);
    }
    public static DeleteDeviceByUuidRequest makeDeleteDeviceByUuidRequest(Activity activity, MocaaListener.ApiListener listener) {
        return new DeleteDeviceByUuidRequest(activity, listener);
    }

}
