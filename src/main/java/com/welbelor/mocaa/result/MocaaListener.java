/*
 * Groups the SDK's callback interfaces as nested types. Most receive a MocaaResult or one of its
 * subtypes, while the provider auth steps report a MocaaAuthResult instead.
 */
package com.welbelor.mocaa.result;

import com.google.android.gms.games.achievement.Achievement;

import java.util.ArrayList;

/**
 * Callbacks the SDK reports its results through.
 */
public class MocaaListener {
    public interface ApiListener {
        void onResult(MocaaApiResult result);
    }

    public interface LoginApiListener {
        void onResult(MocaaApiResult result, String userId, String email);
    }

    public interface InitializeListener {
        void onResult(MocaaResult result, boolean isMaintenanceOpen, String message);
    }

    public interface PurchaseListener {
        void onResult(MocaaBillingResult result);
    }

    public interface SetBillingStoreListener {
        void onResult(MocaaResult result);
    }

    public interface CancelPartnerListener {
        void onResult(MocaaResult result);
    }

    public interface LoadPartnerListener {
        void onResult(MocaaResult result);
    }

    public interface ForceConsumeAllProductsListener {
        void onResult(MocaaResult result);
    }

    public interface UnconsumedListener {
        void onResult(MocaaResult result, ArrayList<MocaaBillingResult> products);
    }

    /**
     * Carries Google Play Games Achievement objects, so implementing it requires that library.
     */
    public interface LoadAchievementsListener {
        void onResult(MocaaResult result, ArrayList<Achievement> achievements);
    }

    /**
     * SetPushNotificationRequest.start treats a result as usable only when it succeeds and the
     * token is not empty.
     */
    public interface PushRegistListener {
        void onResult(MocaaResult result, String deviceToken);
    }

    public interface PopupListener {
        void onClosed();
    }

    /**
     * Implementers must also supply onClosed, since this extends PopupListener.
     */
    public interface PopupResultListener extends PopupListener {
        void onResult(MocaaResult result);
    }

    /**
     * Has two methods, so it can't be written as a lambda.
     */
    public interface CouponListener {
        void onResult(MocaaCouponResult result);

        void onClosed();
    }

    public interface AgreementListener {
        void onSuccess();

        void onCancel();
    }

    /**
     * Adds nothing to ApiListener, so any implementation also works wherever an ApiListener is
     * expected.
     */
    public interface PlatformLogListener extends ApiListener {
    }

    public interface DeepLinkListener {
        void onDeepLinkRequest(int gameAccountNo, String deepLink);
    }

    /**
     * Unlike LoginApiListener, this receives a MocaaAuthResult and also a display name.
     */
    public interface LoginResultListener {
        void onResult(MocaaAuthResult result, String userId, String email, String displayName);
    }

    public interface LogoutResultListener {
        void onResult(MocaaAuthResult result);
    }

    public interface DisconnectResultListener {
        void onResult(MocaaAuthResult result);
    }
}
