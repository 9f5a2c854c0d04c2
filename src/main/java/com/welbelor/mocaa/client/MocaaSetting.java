/*
 * Holds the string constants used as configuration key names, and the accepted values for some of
 * those keys. The two inner classes only group the constants, which are read statically, as in
 * MocaaSetting.ConfigKey.kSERVER_MODE. Nothing here reads or checks any setting.
 */
package com.welbelor.mocaa.client;

public class MocaaSetting {

    /**
     * Configuration Key String
     */
    public class ConfigKey {
        /**
         * Each constant holds the literal name stored in the configuration, which usually matches
         * the constant name without its k prefix.
         */
        public static final String kSTORE_TYPE = "STORE_TYPE";
        public static final String kSERVER_MODE = "SERVER_MODE";
        public static final String kMOCAA_LOG_LEVEL = "MOCAA_LOG_LEVEL";
        public static final String kAPP_VERSION = "APP_VERSION";

        public static final String kMOCAA_REGION = "MOCAA_REGION";
        /**
         * Unlike its neighbours, this stored name keeps the leading k, so it must be referenced
         * through this constant and not retyped from the constant name.
         */
        public static final String kMOCAA_WAS_LOGIN = "kMOCAA_WAS_LOGIN";

        public static final String kPUSH_SENDER_ID = "PUSH_SENDER_ID";
        public static final String kPUSH_WAKE_UP_DURATION_TIME = "PUSH_WAKE_UP_DURATION_TIME";
        public static final String kDEFAULT_CUSTOM_PUSH_LAYOUT = "DEFAULT_CUSTOM_PUSH_LAYOUT";

        public static final String kMAINTENANCE_WEBVIEW_OPEN = "MAINTENANCE_WEBVIEW_OPEN";

        public static final String kMOCAA_ALLOW_MULTI_AUTH = "MOCAA_ALLOW_MULTI_AUTH";
        public static final String kWEBVIEW_ORIENTATION = "WEBVIEW_ORIENTATION";

        public static final String kWELBELOR_SSO_USE = "WELBELOR_SSO_USE";
        public static final String kWELBELOR_THIRDPARTY = "WELBELOR_THIRDPARTY";

        public static final String kSERVICE_CODE = "SERVICE_CODE";

        public static final String kWELBELOR_CLIENT_ID = "WELBELOR_CLIENT_ID";
        public static final String kWELBELOR_CLIENT_SECRET = "WELBELOR_CLIENT_SECRET";
        public static final String kWELBELOR_CLIENT_CALLBACK_URL = "WELBELOR_CLIENT_CALLBACK_URL";

        public static final String kGOOGLE_CLIENT_ID = "GOOGLE_CLIENT_ID";

        /**
         * These two stored names carry no provider prefix, so they read as plain CONSUMER_KEY and
         * CONSUMER_SECRET.
         */
        public static final String kTWITTER_CONSUMER_KEY = "CONSUMER_KEY";
        public static final String kTWITTER_CONSUMER_SECRET = "CONSUMER_SECRET";

        public static final String kLINE_CHANNEL_ID = "LINE_CHANNEL_ID";

        public static final String kNAVER_CLIENT_ID = "NAVER_CLIENT_ID";
        public static final String kNAVER_CLIENT_SECRET = "NAVER_CLIENT_SECRET";
        public static final String kNAVER_CLIENT_NAME = "NAVER_CLIENT_NAME";
        public static final String kNAVER_CLIENT_CALLBACK_URL = "NAVER_CLIENT_CALLBACK_URL";

        /**
         * Generic client id and secret names, separate from the provider-specific ones above.
         */
        public static final String kCLIENT_ID = "CLIENT_ID";
        public static final String kCLIENT_SECRET = "CLIENT_SECRET";


        public static final String kONESTORE_PUBLIC_KEY = "ONESTORE_PUBLIC_KEY";
        public static final String kONESTORE_APP_ID = "ONESTORE_APP_ID";
    }

    /**
     * Configuration Value String
     */
    public class ConfigValue {
        /**
         * Each value group shares a prefix with a key name: kSTORETYPE_ values sit beside
         * kSTORE_TYPE, kSERVERMODE_ values beside kSERVER_MODE, and so on.
         */
        public static final String kSTORETYPE_GOOGLEPLAY = "playstore";
        public static final String kSTORETYPE_ONESTORE = "onestore";

        public static final String kSERVERMODE_LIVE = "SERVER_LIVE";
        public static final String kSERVERMODE_ALPHA = "SERVER_ALPHA";
        public static final String kSERVERMODE_DEV = "SERVER_DEV";

        public static final String kMOCAA_SINGLE_AUTH = "SVC001";
        public static final String kMOCAA_MULTI_AUTH = "SVC999";

        public static final String kMOCAA_REGION_KR = "KR";
        public static final String kMOCAA_REGION_GLOBAL = "GLOBAL";

        /**
         * These permission names are lower-case strings, unlike the upper-case values elsewhere in
         * this class.
         */
        public static final String kMOCAA_FB_PERMISSION_PUBLIC_PROFILE = "public_profile";
        public static final String kMOCAA_FB_PERMISSION_EMAIL = "email";

        /**
         * These values repeat the key name WEBVIEW_ORIENTATION as a prefix inside the stored
         * string itself.
         */
        public static final String kWEBVIEW_ORIENTATION_LANDSCAPE = "WEBVIEW_ORIENTATION_LANDSCAPE";
        public static final String kWEBVIEW_ORIENTATION_PORTRAIT = "WEBVIEW_ORIENTATION_PORTRAIT";
        public static final String kWEBVIEW_ORIENTATION_ALL = "WEBVIEW_ORIENTATION_ALL";
    }

}
