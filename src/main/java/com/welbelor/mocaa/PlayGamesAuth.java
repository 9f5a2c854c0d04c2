/*
 * Handles Google sign-in, switching to Play Games sign-in when a server client id is supplied, and
 * reports each outcome to a MocaaListener.ApiListener as a JSON response. initialize must run
 * first to build the sign-in options. signIn keeps the listener pending and tries the current
 * account, then a silent sign-in, and falls back to the sign-in screen launched with request code
 * 2141, whose result must be passed to onActivityResult. Once an account is available,
 * AccountTokenTask fetches an OAuth token in the background, adds the Play Games player id in
 * games mode, and hands both to notifyLoginResult. In games mode, login and logout also update the
 * client config's service type and send a sign-in or sign-out request to the server, while a
 * static ConnectionState shared by all instances records per mode whether sign-in succeeded.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.welbelor.mocaa.client.GetPlayGameServiceType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class PlayGamesAuth {
    private Activity activity = null;
    private String serverClientId = "";
    private boolean gamesSignIn = false;
    private GoogleSignInOptions signInOptions = null;
    /**
     * Listener of the sign-in in progress; notifyLoginResult takes and clears it so each sign-in
     * reports at most once, and onActivityResult ignores results while it is null.
     */
    private MocaaListener.ApiListener pendingListener = null;
    /**
     * userId, accessToken and playerId cache the last login; sendPlayGameRequest reads them to
     * build its request and notifyResult resets them on sign-out.
     */
    private String userId = "";
    private String accessToken = "";
    private String playerId = "";

    // 注意：SignInOption値に依存した単純な比較になっている
    private static final ConnectionState connectionState = new ConnectionState();


    private GoogleSignInClient createClient() {
        return GoogleSignIn.getClient(activity, signInOptions);
    }

    /**
     * Completes a sign-out. In games mode it updates the service type and sends the server
     * sign-out request before playerId and userId are cleared, because that request reads both
     * fields. A null listener, as passed by checkSignedOutOnUI, stops after the state reset.
     */
    private void notifyResult(int retCode, String message, GoogleSignInAccount account, MocaaListener.ApiListener listener) {
        // PlayGames使用時はサービスタイプを更新し、サインアウトを要求
        if(usesGamesSignIn()) {
            updateServiceType(false, retCode );
            sendPlayGameRequest(false, retCode, account);

            // PlayGamesログインID
            playerId = "";
        }

        // 情報の更新
        accessToken = "";
        userId = "";

        if(null == listener)
            return;

        // 成功なら1、それ以外は0
        int returnCode = (retCode == MocaaResult.SUCCESS_CODE) ? 1 : 0;

        MocaaApiResult result;

        result = (returnCode != 0 ?
                MocaaApiResult.resultFromErrorCode(retCode) :
                MocaaApiResult.resultFromError(retCode, message));

        try {
            JSONObject json = new JSONObject();
            // return_code is 1 only for MocaaResult.SUCCESS_CODE and 0 for any other code, e.g.
            // 100602 from a failed Google sign-out gives 0 with an empty memo; if building the
            // JSON fails, the result is sent without this response.
            json.put("return_code", returnCode);
            json.put("memo", returnCode != 0 ? "success" : "");
            result.setResponse(json);
        } catch (Exception ex) {
            ; // ignore
        }

        listener.onResult(result);
    }

    /**
     * Finishes a sign-in. The pending listener is detached first, so a second call, or a call with
     * no sign-in pending, does nothing. The user id always comes from the last signed-in Google
     * account and the token from the caller, whatever retCode is.
     */
    private void notifyLoginResult(int retCode, String message, String token, String playGameId) {

        MocaaListener.ApiListener listener = this.pendingListener;
        this.pendingListener = null;

        if(listener != null) {
            MocaaApiResult result;
            GoogleSignInAccount account = getAccount();
            this.userId = (account == null || account.getId() == null) ? "" : account.getId();
            this.accessToken = token;

            // Only a success records the player id, sends the server sign-in request and marks the
            // current mode connected in the shared ConnectionState; a failure in games mode still
            // updates the service type, e.g. 100601 becomes UserCanceled.
            if(retCode == MocaaResult.SUCCESS_CODE ) {
                // PlayGames使用時はプレイヤーIDを保存し、サインインを要求
                if(usesGamesSignIn()) {
                    this.playerId = playGameId;
                    updateServiceType(true, retCode);
                    sendPlayGameRequest(true, retCode, account);
                }
                connectionState.update(usesGamesSignIn(), true);
            } else if(usesGamesSignIn()) {
                updateServiceType(true, retCode);
            }

            result = MocaaApiResult.resultFromErrorCode(retCode);

            JSONObject json = new JSONObject();
            try {
                json.putOpt("return_code", retCode);
                json.putOpt("memo", message);
                // app_id is the part of serverClientId before the first '-'; putOpt skips null
                // values, so an absent email or auth code leaves that key out, and an exception
                // here is logged while the listener still receives the fields put before it.
                json.putOpt("app_id", serverClientId.split("-")[0]);
                json.putOpt("partner_user_id", account.getId());
                json.putOpt("player_id", playGameId);
                json.putOpt("email", account.getEmail());
                json.putOpt("display_name", account.getDisplayName());
                json.putOpt("access_token", token);
                json.putOpt("auth_code", account.getServerAuthCode());
            } catch (Exception ex) {
                MocaaLog.logWarn(MocaaLog.LogTag.MocaaPGS.toString(), ex.toString());
            }

            result.setResponse(json);

            listener.onResult(result);
        }
    }

    /**
     * Sends nothing unless returnCode is 1 and an account is given. The request outcome is
     * ignored.
     */
    private void sendPlayGameRequest(boolean login, int returnCode, GoogleSignInAccount account) {
        boolean success = returnCode == MocaaResult.SUCCESS_CODE ? true : false;

        if(success && null != account) {
            // appId is serverClientId up to the first '-', as app_id in the login result.
            String appId = serverClientId.split("-")[0];
            // A missing server auth code is sent as an empty string. The login flag picks the
            // request: sign-in carries the cached token and this code, while sign-out carries only
            // the app, user and player ids.
            String code = (null == account.getServerAuthCode() ? "" : account.getServerAuthCode());
            MocaaListener.ApiListener listener = new MocaaListener.ApiListener() {
                @Override
                public void onResult(MocaaApiResult result) {
                    ;
                }
            };
            (login ?
                    PlayGameRequestFactory.makePlayGameSignInRequest(activity, appId, userId, accessToken, playerId, code, listener) :
                    PlayGameRequestFactory.makePlayGameSignOutRequest(activity, appId, userId, playerId, listener))
                    .request();
        }
    }

    /**
     * Maps the outcome to the service type written to the client config: login success gives
     * Using, login with 100601 gives UserCanceled, logout success gives NotUsing, and every other
     * case, such as a failed logout, writes Null instead of keeping the earlier value.
     */
    private void updateServiceType(boolean login, int ret) {
        ClientConfig config = MocaaSDK.getSdk().getConfig();
        GetPlayGameServiceType updateType = GetPlayGameServiceType.Null;

        boolean success = ret == MocaaResult.SUCCESS_CODE ? true : false;
        boolean canceled = ret == 100601 ? true : false;

        if(login && success) {
            updateType = GetPlayGameServiceType.Using;
        } else if(login && canceled) {
            updateType = GetPlayGameServiceType.UserCanceled;
        } else if(!login && success) {
            updateType = GetPlayGameServiceType.NotUsing;
        }

        config.setPlayGameServiceType(updateType);
    }

    private boolean usesGamesSignIn() {
        return this.gamesSignIn;
    }

    public PlayGamesAuth()
    {
    }

    /**
     * Treats any not-connected state as a finished sign-out with a success code and no listener,
     * so the service type and cached ids are reset, and a server sign-out request goes out only if
     * an account is still returned.
     */
    public void checkSignedOutOnUI() {
        if(isConnected() == false )
            notifyResult(MocaaResult.SUCCESS_CODE, "signed out on pgs ui", getAccount(), null);
    }

    public GoogleSignInAccount getAccount() {
        return GoogleSignIn.getLastSignedInAccount(activity);
    }

    public String getToken() {
        return accessToken;
    }

    /**
     * A non-empty server client id switches on games mode, which uses the games sign-in defaults
     * and requests a server auth code for that id; otherwise plain sign-in is used. Both modes
     * request id, email and profile. Must run before signIn, signOut or isConnected, since they
     * read activity and signInOptions.
     */
    public PlayGamesAuth initialize(Activity activity, String serverClientId) {
        boolean games = (TextUtils.isEmpty(serverClientId) == false);
        GoogleSignInOptions options = games?
                GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN : GoogleSignInOptions.DEFAULT_SIGN_IN;

        this.activity = activity;
        this.serverClientId = serverClientId;
        this.gamesSignIn = games;

        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(options);
        builder.requestId().requestEmail();
        builder.requestProfile();

        if(games) {
            builder.requestServerAuthCode(this.serverClientId);
        }

        signInOptions = builder.build();

        return this;
    }

    /**
     * Needs both a last signed-in account and this mode's flag, so after a process restart, when
     * the static flags start false, a remembered account still goes through silent sign-in.
     */
    public boolean isConnected() {
        GoogleSignInAccount account = this.getAccount();
        return null != account && connectionState.isConnect(usesGamesSignIn());
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Results that arrive with no sign-in pending, or with another request code, are ignored.
        if(null != pendingListener) {
            // サインイン画面の要求コード
            if (requestCode == 2141) {
                try {
                    // getResult is used only to surface an ApiException; the account passed on is
                    // read back through getAccount.
                    GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
                    new AccountTokenTask(this, getAccount(), activity).execute();
                } catch (ApiException e) {
                    // Status 12501 is treated as a user cancel and reported as 100601, which
                    // updateServiceType turns into UserCanceled; every other failure becomes
                    // 100602 with the exception's message.
                    boolean cancel = (e.getStatusCode() == 12501);

                    int errorCode = cancel?
                            100601 :
                            100602;
                    String message = cancel ? "user cancelled" : e.getMessage();
                    String token = "";
                    String playGameId = "";

                    notifyLoginResult(errorCode, message, token, playGameId);
                }
            }
        }
    }

    /**
     * The listener is stored before anything starts, so a new call replaces any earlier pending
     * listener. A connected account goes straight to the token fetch; otherwise a failed silent
     * sign-in, or any exception while starting, launches the sign-in screen with 2141, whose
     * result must come back through onActivityResult.
     */
    public void signIn(Activity activity, final MocaaListener.ApiListener listener) {
        this.activity = activity;
        this.pendingListener = listener;

        try {
            if (isConnected()) {
                new AccountTokenTask(this, getAccount(), this.activity).execute();
            } else {
                createClient().silentSignIn().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                        if (task.isSuccessful()) {
                            new AccountTokenTask(PlayGamesAuth.this, getAccount(), activity).execute();
                        } else {
                            PlayGamesAuth.this.activity.startActivityForResult(createClient().getSignInIntent(), 2141);
                        }
                    }
                });
            }
        } catch(Exception ex) {
            PlayGamesAuth.this.activity.startActivityForResult(createClient().getSignInIntent(), 2141);
        }
    }

    public void signOut(Activity activity, final MocaaListener.ApiListener listener) {
        this.activity = activity;
        // Read before the Google sign-out clears it; the sign-out request needs it.
        final GoogleSignInAccount account = getAccount();

        try {
            // The shared flags are cleared before the Google sign-out runs, so isConnected is
            // false for both modes even if that sign-out then fails.
            connectionState.clear();
            GoogleSignInClient signInClient = createClient();
            signInClient.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    // A failed sign-out reports 100602 with the task's exception message, or an
                    // empty message when there is no exception; an exception while starting
                    // reports 100103 instead.
                    int resultCode = task.isSuccessful() ? MocaaResult.SUCCESS_CODE : 100602;
                    String message = task.isSuccessful() ? "success" : (null == task.getException() ? "" : task.getException().getMessage());

                    PlayGamesAuth.this.notifyResult(resultCode, message, account, listener);
                }
            });
        } catch(Exception ex) {
            MocaaLog.logError("MocaaPGSSignin", ex );
            PlayGamesAuth.this.notifyResult(100103, ex.getMessage(), account, listener );
        }
    }

    /**
     * Keeps one flag per mode, index 0 for plain sign-in and 1 for games. update sets one flag and
     * returns the other mode's flag, e.g. update(true, true) writes states[1] and returns
     * states[0].
     */
    private static class ConnectionState
    {
        private boolean[] states;

        private int toIndex(boolean games) {
            return games ? 1 : 0;
        }

        public ConnectionState() {
            this.states = new boolean[2];
        }
        public void        clear() {
            for (int loop=0; loop < states.length; ++loop)
                states[loop] = false;
        }
        public boolean     isConnect(boolean games) {
            return states[toIndex(games)];
        }
        public boolean    update(boolean games, boolean connected) {
            states[toIndex(games)]= connected;
            return states[states.length-1-toIndex(games)];
        }
    }

    /**
     * Holds its owner through a weak reference, so the task does not keep the owner reachable; if
     * the owner is gone by onPostExecute, no result is delivered.
     */
    private static class AccountTokenTask extends AsyncTask<Void, Void, String>
    {
        private WeakReference<PlayGamesAuth> owner = null;
        private GoogleSignInAccount account = null;
        private Activity activity = null;

        public AccountTokenTask(PlayGamesAuth owner, GoogleSignInAccount account, Activity activity) {
            this.owner = new WeakReference<>(owner);
            this.account = account;
            this.activity = activity;
        }

        @Override
        protected String doInBackground(Void ... params) {
            String token = "";
            try {
                // The token fetch runs off the main thread; any failure is logged and yields an
                // empty token, which is still passed on with a success code.
                token = GoogleAuthUtil.getToken(activity, account.getAccount(), "oauth2:profile");
            }
            catch(Exception ex) {
                MocaaLog.logWarn(MocaaLog.LogTag.MocaaPGS.toString(), ex.toString());
            }
            return token;
        }

        @Override
        protected void onPostExecute(final String token) {

            final PlayGamesAuth auth = owner.get();

            // In games mode the Play Games player id is looked up before reporting; if the lookup
            // fails, the player id is empty but the login still reports success.
            if(auth != null && auth.usesGamesSignIn()) {
                PlayersClient playersClient = Games.getPlayersClient(activity, account);
                playersClient.getCurrentPlayerId().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        String playerResult;

                        try {
                            playerResult = task.getResult();
                        }
                        catch(Exception ex) {
                            playerResult = "";
                            MocaaLog.logWarn(MocaaLog.LogTag.MocaaPGS.toString(), ex.toString());
                        }

                        if(null != auth) {
                            auth.notifyLoginResult(MocaaResult.SUCCESS_CODE,
                                    "success", token, playerResult);
                        }
                    }
                });
            } else {

                if(null != auth)
                    auth.notifyLoginResult(MocaaResult.SUCCESS_CODE,
                            "success", token, "");
            }

        }
    }
}
