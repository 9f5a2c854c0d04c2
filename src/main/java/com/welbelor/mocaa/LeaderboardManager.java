/*
 * Submits scores and opens the leaderboard screen for the Play Games account held by
 * PlayGamesAuth. initialize must run first, because getClient reads the sign-in manager and
 * activity that it stores. getClient returns null whenever that manager is not connected or has no
 * account. submitScore reports when its Task completes. show keeps its listener in pendingListener
 * until the screen returns through onActivityResult or the intent lookup fails; finishShow then
 * clears it and reports.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

/**
 * Wraps the Play Games leaderboards client for the signed-in account, like AchievementManager:
 * code 1 on success, 100602 on failure or when not connected. Listeners may be null.
 */
public class LeaderboardManager {

    /**
     * Lets onActivityResult pick out the return from the leaderboard screen and ignore every other
     * request code.
     */
    private static final int SHOW_REQUEST_CODE = 2143;

    /**
     * Replaced by every show call; getClient uses it, and so does the code that starts the screen.
     */
    private Activity activity = null;
    private PlayGamesAuth signInManager = null;
    /**
     * Only one show can be pending. A second show before the first returns overwrites the first
     * listener, which then never hears back.
     */
    private MocaaListener.ApiListener pendingListener = null;

    private LeaderboardsClient getClient() {
        boolean connected = signInManager.isConnected();
        GoogleSignInAccount gsa = signInManager.getAccount();
        if (connected == false || gsa == null)
            return null;

        return Games.getLeaderboardsClient(activity, gsa);
    }

    // Clears the pending show() listener and reports the given code to it.
    private void finishShow(int resultCode) {
        MocaaListener.ApiListener listener = pendingListener;
        // Cleared before the listener runs, so a listener that calls show again keeps its new
        // pending listener.
        pendingListener = null;

        // Runs before reporting, on success and on failure alike.
        signInManager.checkSignedOutOnUI();

        if (listener != null)
            listener.onResult(MocaaApiResult.resultFromErrorCode(resultCode));
    }

    public LeaderboardManager initialize(Activity activity, PlayGamesAuth signInManager) {
        this.activity = activity;
        this.signInManager = signInManager;

        return this;
    }

    public void submitScore(String leaderboardId, long score, final MocaaListener.ApiListener callback) {
        LeaderboardsClient client = getClient();
        if (client == null) {
            if (callback != null)
                callback.onResult(MocaaApiResult.resultFromErrorCode(100602));
            return;
        }

        client.submitScoreImmediate(leaderboardId, score)
                .addOnCompleteListener(new OnCompleteListener<ScoreSubmissionData>() {
                    @Override
                    public void onComplete(@NonNull Task<ScoreSubmissionData> task) {
                        if (callback != null) {
                            // Reports once per submission; with a null callback the score is still
                            // submitted.
                            int code = (task.isSuccessful()) ? MocaaResult.SUCCESS_CODE : 100602;
                            callback.onResult(MocaaApiResult.resultFromErrorCode(code));
                        }
                    }
                });
    }

    /**
     * The listener is reported when the leaderboard screen returns, through onActivityResult.
     */
    public void show(Activity activity, String leaderboardId, MocaaListener.ApiListener callback) {
        this.activity = activity;
        pendingListener = callback;

        LeaderboardsClient client = getClient();
        if (client == null) {
            finishShow(100602);
            return;
        }

        client.getLeaderboardIntent(leaderboardId)
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        // Uses the field, which holds the activity from the latest show or
                        // initialize call.
                        LeaderboardManager.this.activity.startActivityForResult(intent, SHOW_REQUEST_CODE);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        finishShow(100602);
                    }
                });
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == SHOW_REQUEST_CODE) {
            // Any resultCode from the screen, including the user backing out, is reported as
            // success.
            finishShow(MocaaResult.SUCCESS_CODE);
        }
    }
}
