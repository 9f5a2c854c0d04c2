/*
 * Builds a ready-to-use AuthProvider for a LoginProviderType. createAuth compares the type against
 * each supported constant and hands off to the matching create method. Each create method first
 * rejects any other type, then gathers what its provider needs and constructs it. That input is
 * the provider's own Bundle from MocaaSDK.getSdk().getConfig().get3rdPartyAuthInfo, the shared
 * config bundle, the cached device UUID, or nothing at all. The method calls initialize(activity)
 * before returning the provider. Missing configuration and unsupported types raise
 * RuntimeException, and exceptions thrown by a provider's initialize reach the caller unchanged.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.os.Bundle;

import com.welbelor.mocaa.client.LoginProviderType;

public class AuthFactory {
    /**
     * Constants are compared by identity, so at most one branch matches. For example,
     * createAuth(activity, LoginProviderType.LINE) skips the first seven checks, calls
     * createLineAuth and returns the LineAuth that method initialized. A new LoginProviderType
     * constant needs its own branch here, otherwise it falls through to the throw.
     */
    public static AuthProvider createAuth(Activity activity, LoginProviderType type) {
        if (LoginProviderType.NAVER == type) {
            return createNaverAuth(activity, type);
        } else if (LoginProviderType.FACEBOOK == type) {
            return createFacebookAuth(activity, type);
        } else if (LoginProviderType.GOOGLE == type) {
            return createGoogleAuth(activity, type);
        } else if (LoginProviderType.WELBELOR == type) {
            return createWelbelorAuth(activity, type);
        } else if (LoginProviderType.GUEST == type) {
            return createWelbelorGuest(activity, type);
        } else if (LoginProviderType.WELBELOR_GLOBAL == type) {
            return createWelbelorGlobalAuth(activity, type);
        } else if (LoginProviderType.GOOGLE_PLAY_GAME_SERVICES == type) {
            return createGooglePlayGameServicesAuth(activity, type);
        } else if (LoginProviderType.LINE == type) {
            return createLineAuth(activity, type);
        } else if (LoginProviderType.TWITTER == type) {
            return createTwitterAuth(activity, type);
        } else if (LoginProviderType.WELBELOR_JP == type) {
            return createWelbelorJPAuth(activity, type);
        } else if (LoginProviderType.NINTENDO_DEV == type) {
            return createNintendoDev(activity, type);
        } else if (LoginProviderType.NINTENDO == type) {
            return createNintendo(activity, type);
        } else if (LoginProviderType.APPLE == type) {
            return createApple(activity, type);
        } else if (LoginProviderType.KAKAO == type) {
            return createKakao(activity, type);
        }

        // Reached for any constant without a branch above. A null type also lands here, since no
        // identity check matches null, and type.toString() then throws a NullPointerException
        // before this RuntimeException is created.
        throw new RuntimeException("Not support 3rdpaty Login:" + type.toString());
    }

    /**
     * Like every create method below, this one is public and can be called directly, so it repeats
     * the type check; any other constant throws before a provider is built.
     */
    public static AuthProvider createFacebookAuth(Activity activity, LoginProviderType type) {
        if (LoginProviderType.FACEBOOK != type) {
            throw new RuntimeException("AuthType must be Facebook!");
        }

        // FacebookAuth reads no config values, so it is built with no arguments.
        FacebookAuth facebookAuth = new FacebookAuth();
        facebookAuth.initialize(activity);
        return facebookAuth;
    }

    public static AuthProvider createGoogleAuth(Activity activity, LoginProviderType type) {
        if (LoginProviderType.GOOGLE != type) {
            throw new RuntimeException("AuthType must be Google!");
        }

        // Same no-config pattern as createFacebookAuth.
        AuthForGoogle googleAuth = new AuthForGoogle();
        googleAuth.initialize(activity);
        return googleAuth;
    }

    public static AuthProvider createGooglePlayGameServicesAuth(Activity activity, LoginProviderType type) {
        if (LoginProviderType.GOOGLE_PLAY_GAME_SERVICES != type) {
            throw new RuntimeException("AuthType must be Google Play Game Services!");
        }

        // Unlike the other providers, the client id comes from the SDK-wide config bundle rather
        // than a per-provider section. The two-argument getString returns "" when the key is
        // absent, so a missing and an empty GOOGLE_CLIENT_ID both fail the check below.
        String clientId = MocaaSDK.getSdk().getConfig().getConfigBundle().getString("GOOGLE_CLIENT_ID","");
        if (clientId == null || clientId.length() == 0) {
            throw new RuntimeException("Google Client Id is empty");
        }

        AuthForPGS googleAuth = new AuthForPGS(clientId);
        googleAuth.initialize(activity);
        return googleAuth;
    }

    public static AuthProvider createNaverAuth(Activity activity, LoginProviderType type) {
        if (LoginProviderType.NAVER != type) {
            throw new RuntimeException("AuthType must be Naver!");
        }

        // Only a missing NAVER section is rejected here. The four keys are read unchecked, and
        // Bundle.getString yields null for an absent key. Empty or missing values are caught by
        // NaverAuth.initialize, which throws when any of the four is empty.
        Bundle authConfig = MocaaSDK.getSdk().getConfig().get3rdPartyAuthInfo(LoginProviderType.NAVER);
        if (authConfig == null) {
            throw new RuntimeException("Naver Config is empty");
        }

        String clientId = authConfig.getString("NAVER_CLIENT_ID");
        String clientSecret = authConfig.getString("NAVER_CLIENT_SECRET");
        String clientName = authConfig.getString("NAVER_CLIENT_NAME");
        String callbackUrl = authConfig.getString("NAVER_CLIENT_CALLBACK_URL");

        NaverAuth naverAuth = new NaverAuth(clientId, clientSecret, clientName, callbackUrl);
        naverAuth.initialize(activity);
        return naverAuth;
    }

    public static AuthProvider createWelbelorAuth(Activity activity, LoginProviderType type) {
        if (LoginProviderType.WELBELOR != type) {
            throw new RuntimeException("AuthType must be Welbelor!");
        }

        // Individual keys are not checked here; an absent key reaches WelbelorLoginProvider as
        // null.
        Bundle authConfig = MocaaSDK.getSdk().getConfig().get3rdPartyAuthInfo(LoginProviderType.WELBELOR);
        if (authConfig == null) {
            throw new RuntimeException("Welbelor Config is empty");
        }

        String clientId = authConfig.getString("WELBELOR_CLIENT_ID");
        String clientSecret = authConfig.getString("WELBELOR_CLIENT_SECRET");
        String callbackUrl = authConfig.getString("WELBELOR_CLIENT_CALLBACK_URL");

        WelbelorLoginProvider webAuth = new WelbelorLoginProvider(clientId, clientSecret, callbackUrl);
        webAuth.initialize(activity);
        return webAuth;
    }

    public static AuthProvider createWelbelorGlobalAuth(Activity activity, LoginProviderType type) {
        if (LoginProviderType.WELBELOR_GLOBAL != type) {
            throw new RuntimeException("AuthType must be Welbelor-Global!");
        }

        Bundle authConfig = MocaaSDK.getSdk().getConfig().get3rdPartyAuthInfo(LoginProviderType.WELBELOR_GLOBAL);
        if (authConfig == null) {
            throw new RuntimeException("Welbelor-Global Config is empty");
        }

        // WELBELOR_GLOBAL and WELBELOR_JP read the same WELBELOR_CLIENT_* key names, each from its own
        // provider section.
        String clientId = authConfig.getString("WELBELOR_CLIENT_ID");
        String clientSecret = authConfig.getString("WELBELOR_CLIENT_SECRET");
        String callbackUrl = authConfig.getString("WELBELOR_CLIENT_CALLBACK_URL");

        // WELBELOR_GLOBAL is built as WelbelorAuthProvider, a different class from the
        // WelbelorLoginProvider used for WELBELOR, although both take the same three values.
        WelbelorAuthProvider webAuth = new WelbelorAuthProvider(clientId, clientSecret, callbackUrl);
        webAuth.initialize(activity);
        return webAuth;
    }

    public static AuthProvider createWelbelorJPAuth(Activity activity, LoginProviderType type) {
        if (LoginProviderType.WELBELOR_JP != type) {
            throw new RuntimeException("AuthType must be WelbelorJP!");
        }

        Bundle authConfig = MocaaSDK.getSdk().getConfig().get3rdPartyAuthInfo(LoginProviderType.WELBELOR_JP);
        if (authConfig == null) {
            throw new RuntimeException("WelbelorJP Config is empty");
        }

        String clientId = authConfig.getString("WELBELOR_CLIENT_ID");
        String clientSecret = authConfig.getString("WELBELOR_CLIENT_SECRET");
        String callbackUrl = authConfig.getString("WELBELOR_CLIENT_CALLBACK_URL");

        // Only the config section and the provider class (WelbelorJpAuth) differ from
        // createWelbelorGlobalAuth.
        WelbelorJpAuth webAuth = new WelbelorJpAuth(clientId, clientSecret, callbackUrl);
        webAuth.initialize(activity);
        return webAuth;
    }

    public static AuthProvider createWelbelorGuest(Activity activity, LoginProviderType type) {
        if (LoginProviderType.GUEST != type) {
            throw new RuntimeException("AuthType must be Welbelor-Guest!");
        }

        // GUEST reads no config section, so this method itself throws only for a wrong type; the
        // provider is keyed on the cached device UUID alone.
        String deviceId = MocaaDevice.getCachedUUID();
        GuestProvider webAuth = new GuestProvider(deviceId);
        webAuth.initialize(activity);
        return webAuth;
    }

    public static AuthProvider createLineAuth(Activity activity, LoginProviderType type) {
        if (LoginProviderType.LINE != type) {
            throw new RuntimeException("AuthType must be Line!");
        }

        Bundle authConfig = MocaaSDK.getSdk().getConfig().get3rdPartyAuthInfo(LoginProviderType.LINE);
        if (authConfig == null) {
            throw new RuntimeException("Line Config is empty");
        }

        // Only the channel id is read; an absent LINE_CHANNEL_ID reaches LineAuth as null.
        final String lineChannelID = authConfig.getString("LINE_CHANNEL_ID");

        final LineAuth lineAuth = new LineAuth(lineChannelID);
        lineAuth.initialize(activity);
        return lineAuth;
    }

    public static AuthProvider createTwitterAuth(Activity activity, LoginProviderType type) {
        if (LoginProviderType.TWITTER != type) {
            throw new RuntimeException("AuthType must be Twitter!");
        }

        Bundle authConfig = MocaaSDK.getSdk().getConfig().get3rdPartyAuthInfo(LoginProviderType.TWITTER);
        if (authConfig == null) {
            throw new RuntimeException("Twitter Config is empty");
        }

        // The TWITTER section uses CONSUMER_KEY and CONSUMER_SECRET, with no provider prefix on
        // the key names.
        final String consumerKey = authConfig.getString("CONSUMER_KEY");
        final String consumerSecret = authConfig.getString("CONSUMER_SECRET");

        TwitterLoginProvider webAuth = new TwitterLoginProvider(consumerKey, consumerSecret);
        webAuth.initialize(activity);
        return webAuth;
    }

    public static AuthProvider createNintendo(Activity hostActivity, LoginProviderType type) {
        if (LoginProviderType.NINTENDO != type) {
            throw new RuntimeException("AuthType must be Nintendo!");
        }
        // The NINTENDO section must exist, but AuthForNintendo is constructed from the type
        // constant alone. NINTENDO and NINTENDO_DEV share this class and differ only in the
        // constant passed and the section checked.
        Bundle authConfig = MocaaSDK.getSdk().getConfig().get3rdPartyAuthInfo(LoginProviderType.NINTENDO);
        if (authConfig == null) {
            throw new RuntimeException("Nintendo Config is empty");
        }
        AuthForNintendo nintendoAuth = new AuthForNintendo(LoginProviderType.NINTENDO);
        nintendoAuth.initialize(hostActivity);
        return nintendoAuth;
    }

    public static AuthProvider createNintendoDev(Activity hostActivity, LoginProviderType type) {
        if (LoginProviderType.NINTENDO_DEV != type) {
            throw new RuntimeException("AuthType must be Nintendo Dev!");
        }
        Bundle authConfig = MocaaSDK.getSdk().getConfig().get3rdPartyAuthInfo(LoginProviderType.NINTENDO_DEV);
        if (authConfig == null) {
            throw new RuntimeException("Nintendo Dev Config is empty");
        }

        AuthForNintendo nintendoAuth = new AuthForNintendo(LoginProviderType.NINTENDO_DEV);
        nintendoAuth.initialize(hostActivity);
        return nintendoAuth;
    }

    public static AuthProvider createApple(Activity hostActivity, LoginProviderType type) {
        if (LoginProviderType.APPLE != type) {
            throw new RuntimeException("AuthType must be Apple!");
        }
        // AuthForApple takes the type constant, as AuthForNintendo does, and needs no config
        // section.
        AuthForApple appleAuth = new AuthForApple(LoginProviderType.APPLE);
        appleAuth.initialize(hostActivity);
        return appleAuth;
    }

    public static AuthProvider createKakao(Activity hostActivity, LoginProviderType type) {
        if (LoginProviderType.KAKAO != type) {
            throw new RuntimeException("AuthType must be Kakao!");
        }
        // Built with no arguments and no config check, like FacebookAuth.
        KakaoProvider kakaoAuth = new KakaoProvider();
        kakaoAuth.initialize(hostActivity);
        return kakaoAuth;
    }
}
