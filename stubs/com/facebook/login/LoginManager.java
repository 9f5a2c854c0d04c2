// Stand-in for the Facebook SDK's LoginManager. logInWithReadPermissions starts the Facebook
// sign-in screen (ACTION_LOGIN, request REQUEST_CODE, the permissions in EXTRA_PERMISSIONS); the
// host answers through onActivityResult: RESULT_OK with EXTRA_ACCESS_TOKEN and EXTRA_USER_ID signs
// in, RESULT_OK with EXTRA_ERROR fails, any other result is a cancel.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final int REQUEST_CODE = 0xface;
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_ERROR = "error";
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Impl) callbackManager).registerCallback(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK || data == null) {
                    callback.onCancel();
                } else if (data.getStringExtra(EXTRA_ACCESS_TOKEN) == null || data.getStringExtra(EXTRA_USER_ID) == null) {
                    callback.onError(new FacebookException(String.valueOf(data.getStringExtra(EXTRA_ERROR))));
                } else {
                    AccessToken accessToken = new AccessToken(data.getStringExtra(EXTRA_ACCESS_TOKEN), data.getStringExtra(EXTRA_USER_ID));
                    AccessToken.setCurrentAccessToken(accessToken);
                    callback.onSuccess(new LoginResult(accessToken));
                }
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN).putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        // Only clears the stored token; the real logOut also clears the current Profile.
        AccessToken.setCurrentAccessToken(null);
    }
}
