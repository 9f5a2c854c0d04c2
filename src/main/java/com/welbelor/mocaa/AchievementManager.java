/*
 * Wraps the Play Games achievements client so callers get results through MocaaListener callbacks
 * instead of Tasks. initialize() stores the activity and sign-in object, and every later call gets
 * its client from getClient(). When there is no client, each operation reports error code 100602
 * at once. Write operations share runCall(), which turns any Task outcome into success or 100602.
 * show() keeps its listener until the launched screen returns through onActivityResult() or the
 * intent cannot be obtained, and finishShow() then delivers the result.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.util.ArrayList;

public class AchievementManager {

    /**
     * Lets runCall() do the client lookup and result mapping in one place, while each operation
     * supplies only the client method it needs.
     */
    public interface AchievementCall<T> {
        Task<T> onExecute(AchievementsClient achievementsClient);
    }

    /**
     * Both are set by initialize(), which must run before any other method because getClient()
     * dereferences signInManager.
     */
    private Activity activity = null;
    private PlayGamesAuth signInManager = null;

    /**
     * onActivityResult() handles only results carrying this request code and ignores all others.
     */
    private static final int SHOW_REQUEST_CODE = 2142;
    /**
     * Holds at most one show() listener; calling show() again before the first finishes replaces
     * it, and the earlier listener is never called.
     */
    private MocaaListener.ApiListener pendingListener = null;

    /**
     * Returns null when the player is not connected or has no account, and every caller turns that
     * into error code 100602.
     */
    private AchievementsClient getClient() {
        boolean connected = signInManager.isConnected();
        GoogleSignInAccount gsa = signInManager.getAccount();
        if (connected == false || gsa == null)
            return null;

        return Games.getAchievementsClient(activity, gsa);
    }

    // Clears the pending show() listener and reports the given code to it.
    private void finishShow(int resultCode) {
        // The listener is taken and cleared before the callback runs, so a listener that calls
        // show() again keeps its new pending listener.
        MocaaListener.ApiListener listener = pendingListener;
        pendingListener = null;

        // Runs on every show() outcome: no client, a failed intent request, and the activity
        // result.
        signInManager.checkSignedOutOnUI();

        if (listener != null)
            listener.onResult(MocaaApiResult.resultFromErrorCode(resultCode));
    }

    /**
     * With no client, the callback gets 100602 synchronously and the call never runs; otherwise
     * the callback is answered when the task completes.
     */
    private <T> void runCall(MocaaListener.ApiListener callback, AchievementCall<T> achievementCall) {
        AchievementsClient client = getClient();
        if (client == null) {
            if (callback != null)
                callback.onResult(MocaaApiResult.resultFromErrorCode(100602));
            return;
        }

        achievementCall.onExecute(client)
                .addOnCompleteListener(new OnCompleteListener<T>() {
                    @Override
                    public void onComplete(@NonNull Task<T> task) {
                        if (callback != null) {
                            // The task's own value (Boolean or Void) is ignored and only
                            // isSuccessful() decides the code; a null callback simply drops the
                            // outcome.
                            int code = (task.isSuccessful()) ? MocaaResult.SUCCESS_CODE : 100602;
                            callback.onResult(MocaaApiResult.resultFromErrorCode(code));
                        }
                    }
                });
    }


    public void incrementSteps(final String achievementId, final int steps, MocaaListener.ApiListener callback) {
        runCall(callback, new AchievementCall<Boolean>() {
            @Override
            public Task<Boolean> onExecute(AchievementsClient achievementsClient) {
                return achievementsClient.incrementImmediate(achievementId, steps);
            }
        });
    }

    public AchievementManager initialize(Activity activity, PlayGamesAuth signInManager) {
        this.activity = activity;
        this.signInManager = signInManager;

        return this;
    }


    /**
     * Always hands the listener a non-null list, which is empty when there is no client or the
     * load fails and otherwise holds one frozen entry per achievement.
     */
    public void load(final Activity activity, final MocaaListener.LoadAchievementsListener callback) {
        AchievementsClient client = getClient();
        if (client == null) {
            if (callback != null)
                callback.onResult(MocaaResult.resultFromErrorCode(100602), new ArrayList<Achievement>());
            return;
        }

        client.load(true).addOnCompleteListener(new OnCompleteListener<AnnotatedData<AchievementBuffer>>() {
            @Override
            public void onComplete(@NonNull Task<AnnotatedData<AchievementBuffer>> task) {
                int resultCode = 100602;
                // The buffer is fetched only on success, so the release step below is skipped
                // after a failure.
                AchievementBuffer buffer = task.isSuccessful() ? task.getResult().get() : null;

                if (task.isSuccessful()) {
                    resultCode = MocaaResult.SUCCESS_CODE;
                }

                ArrayList<Achievement> achievementList = new ArrayList<>();
                if (task.isSuccessful()) {
                    for (Achievement achievement : buffer) {
                        achievementList.add(achievement.freeze());
                    }
                }

                if (callback != null) {
                    callback.onResult(MocaaResult.resultFromErrorCode(resultCode), achievementList);
                }

                // The buffer is released after the callback returns; the list holds frozen copies,
                // so the listener can keep it and read it later.
                if (buffer != null) {
                    buffer.release();
                }
            }
        });
    }

    /**
     * For the show request this reports SUCCESS_CODE, whatever resultCode or data the achievements
     * screen returned.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == SHOW_REQUEST_CODE) {
            finishShow(MocaaResult.SUCCESS_CODE);
        }

    }

    public void setSteps(final String achievementId, final int steps, MocaaListener.ApiListener callback) {
        runCall(callback, new AchievementCall<Boolean>() {
            @Override
            public Task<Boolean> onExecute(AchievementsClient achievementsClient) {
                return achievementsClient.setStepsImmediate(achievementId, steps);
            }
        });
    }


    public void show(Activity activity, MocaaListener.ApiListener callback) {
        this.activity = activity;
        // The listener is stored before the client check so that even the no-client path reaches
        // the caller through finishShow().
        pendingListener = callback;

        AchievementsClient client = getClient();
        if (client == null) {
            finishShow(100602);
            return;
        }

        client.getAchievementsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        // The screen is launched from the activity that show() just stored, and
                        // the listener is answered later in onActivityResult().
                        AchievementManager.this.activity.startActivityForResult(intent, SHOW_REQUEST_CODE);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        finishShow(100602);
                    }
                });
    }


    public void unlock(final String achievementId, MocaaListener.ApiListener callback) {
        runCall(callback, new AchievementCall<Void>() {
            @Override
            public Task<Void> onExecute(AchievementsClient client) {
                return client.unlockImmediate(achievementId);
            }
        });
    }

}
