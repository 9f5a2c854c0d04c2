/*
 * Builds endpoint URLs by joining a fixed scheme, a host prefix chosen from the SDK's
 * ClientConfig, a MAPI or SAPI host and the endpoint's relative path. The enum stores only paths,
 * so which host a path goes to depends on which of the two methods the caller picks.
 */
package com.welbelor.mocaa;

/**
 * Full addresses of the platform's REST endpoints. The host follows the server mode and region of
 * the config: "https://{alpha-|dev-|}{global-|kr-}mapi.service.example/v2/" for the MAPI and the
 * same prefix on "sapi.service.example/v2/" for the SAPI (logs and sessions).
 */
public class ApiAddresses {
    public enum ApiEndpoint {
        TOKEN("auth/token"),
        NOTICE("config/notice"),
        MAINTENANCE("config/maintenance"),
        BANNER("config/banner"),
        PRODUCT_LIST("billing/products"),
        LOGIN("account/login"),
        LOGOUT("account/logout"),
        ME("account/me"),
        DISCONNECT("account/disconnect"),
        CHECK_EXIST_GAMEACCOUNT("account/check"),
        ADD_PARTNER("account/partner/add"),
        LOAD_PARTNER("account/partner/load"),
        CHANGE_PARTNER("account/partner/change"),
        OVERWRITE_PARTNER("account/partner/overwrite"),
        REGIST_DEVICE("push/device/regist"),
        UPDATE_DEVICE("push/device/update"),
        DELETE_DEVICE("push/device/delete"),
        REGIST_TAG("push/tag/regist"),
        DELETE_TAG("push/tag/delete"),
        SET_PUSH_NOTIFICATION("push/notification/set"),
        GET_PUSH_NOTIFICATION("push/notification/get"),
        UPDATE_PUSH_NOTIFICATION("push/notification/update"),
        LOG_OPEN_PUSH("push/open"),
        GAME_GOOGLE_PLAY_GAME_SERVICE_SIGN_IN("game/pgs/signin"),
        GAME_GOOGLE_PLAY_GAME_SERVICE_SIGN_OUT("game/pgs/signout"),
        UPLOAD_BINARY("upload/binary"),
        LOG_DEVICE("log/device"),
        LOG_GAME("log/game"),
        LOG_PLATFORM("log/platform"),
        LOG_SESSION("log/session");

        private final String path;

        ApiEndpoint(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }

    /**
     * The config is read on every call, so a change in server mode or location takes effect for
     * the next address built.
     */
    public static String getFullRestApiAddress(ApiEndpoint endpoint) {
        return "https://" + hostPrefix() + "mapi.service.example/v2/" + endpoint.getPath();
    }

    public static String getFullRestApiAddressSAPI(ApiEndpoint endpoint) {
        return "https://" + hostPrefix() + "sapi.service.example/v2/" + endpoint.getPath();
    }

    /**
     * For example, SERVER_DEV with location GLOBAL gives "dev-global-", and any other server mode
     * with any location other than GLOBAL gives "kr-". A null config counts as no mode and no
     * location, so it yields "kr-" rather than failing.
     */
    static String hostPrefix() {
        ClientConfig config = MocaaSDK.getSdk().getConfig();
        String serverMode = config == null ? null : config.getServerMode();
        String prefix = "";
        if ("SERVER_ALPHA".equals(serverMode)) {
            prefix = "alpha-";
        } else if ("SERVER_DEV".equals(serverMode)) {
            prefix = "dev-";
        }
        return prefix + ("GLOBAL".equals(config == null ? null : config.getMapiLocation()) ? "global-" : "kr-");
    }
}
