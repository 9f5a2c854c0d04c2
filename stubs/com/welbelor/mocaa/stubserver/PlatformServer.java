// Stands in for the platform server: the MAPI / SAPI REST endpoints (bodies sealed with the SDK's own
// BodyCrypto), the Welbelor OAuth token / account-info / authorize pages, the provider me / authorize
// pages (Nintendo, Apple), the SSO MobileOauth cookie and Naver's profile XML. One HTTPS server on
// 127.0.0.1:443 that the SDK's fixed host names reach through stubs/hosts; all state is in memory.
package com.welbelor.mocaa.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.welbelor.mocaa.ApiAddresses.ApiEndpoint;
import com.welbelor.mocaa.BodyCrypto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Imitates the platform's backend for tests: one HTTPS server takes every request and, holding the
 * object's lock, sends it to route, which picks a handler by path. Paths under /v2/ carry
 * BodyCrypto-sealed JSON and need an SDK token from the TOKEN endpoint. The authorize,
 * /OAuth/Token and profile paths issue provider codes and tokens in their own maps. Every request
 * is logged in received, and game accounts, devices, tags and push settings change as calls
 * arrive. The public setters change the next answers, and the getters show what the SDK sent and
 * what state it left.
 */
public class PlatformServer {
    /** return_code values other than 1 that the stand-in gives. */
    public static final int RC_BAD_REQUEST = 2001;
    public static final int RC_NO_ACCOUNT = 2002;
    public static final int RC_PARTNER_IN_USE = 2003;
    public static final int RC_INVALID_TOKEN = 2101;

    /**
     * Used both to open the PKCS12 file in start and to unlock the private key inside it, so the
     * file must use this one password for both.
     */
    private static final String PASSWORD = "changeit";

    private final String clientId;
    private final String clientSecret;
    private HttpsServer server;
    /**
     * Shared by SDK and provider tokens: an access token issued at time t (ms) is valid while now
     * is before t + 3,600,000, so one hour.
     */
    private final long tokenLifetimeSeconds = 3600;

    /**
     * SDK access token mapped to its expiry in epoch milliseconds; validSdkToken rejects a token
     * that is missing or at or past that time.
     */
    private final Map<String, Long> sdkAccessTokens = new HashMap<>();
    /**
     * Refresh tokens are only ever added, so a refresh token stays good for the life of the
     * server, even after expireAccessTokens.
     */
    private final Set<String> sdkRefreshTokens = new LinkedHashSet<>();
    /**
     * Each entry is {path, body as JSON text}, in arrival order, which keeps the order that
     * received(path) returns.
     */
    private final List<String[]> received = new ArrayList<>();
    /**
     * Keyed by game account number and kept in insertion order, so findAccount returns the oldest
     * account that lists a partner.
     */
    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final Map<String, JSONObject> devices = new LinkedHashMap<>();
    private final Map<String, Set<String>> tags = new HashMap<>();
    private final Map<String, JSONObject> pushSettings = new HashMap<>();
    /**
     * One-time authorization code mapped to {loginId, redirect_uri}; oauthToken removes the code
     * and compares the redirect_uri.
     */
    private final Map<String, String[]> oauthCodes = new HashMap<>();
    /**
     * Provider access token mapped to its Grant; expireProviderAccessTokens changes the Grants in
     * place.
     */
    private final Map<String, Grant> oauthAccessTokens = new HashMap<>();
    /**
     * Provider refresh token mapped to its loginId; these are never removed, so a refresh keeps
     * working after the access token expires.
     */
    private final Map<String, String> oauthRefreshTokens = new HashMap<>();
    /**
     * loginId mapped to a member number that memberNo gives out the first time the loginId is
     * seen.
     */
    private final Map<String, Integer> members = new HashMap<>();
    /**
     * A null value stored here counts as not set, because route only applies a code that is not
     * null.
     */
    private final Map<ApiEndpoint, Integer> forcedReturnCodes = new EnumMap<>(ApiEndpoint.class);
    private final JSONObject notice = new JSONObject();
    private final JSONArray banners = new JSONArray();
    private final JSONArray products = new JSONArray();
    private boolean maintenanceOpen;
    private String maintenanceMessage = "";
    /**
     * The first LOGIN from an unknown partner gets account 10001, the next 10002; DISCONNECT never
     * frees a number for reuse.
     */
    private int nextAccountNo = 10001;

    /**
     * A game account. partners holds "code|userId" strings, and findAccount and accountAnswer
     * depend on that form. pinId is random and fixed when the account is made.
     */
    private static class Account {
        final int no;
        final String pinId = "PIN-" + UUID.randomUUID();
        final List<String> partners = new ArrayList<>();

        Account(int no) {
            this.no = no;
        }
    }

    /**
     * expireAt is mutable so that expireProviderAccessTokens can set it to 0, after which
     * providerGrant treats the token as unknown.
     */
    private static class Grant {
        final String loginId;
        long expireAt;

        Grant(String loginId, long expireAt) {
            this.loginId = loginId;
            this.expireAt = expireAt;
        }
    }

    /**
     * A reply that handle writes out. Its headers are copied as they are, and type gets ";
     * charset=utf-8" appended.
     */
    private static class Reply {
        final int status;
        final String body;
        final String type;
        final Map<String, String> headers = new HashMap<>();

        Reply(int status, String body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    /**
     * Builds the default notice: web URLs, log level, push and service sections, and one
     * client_id/client_secret pair per OAuth provider section. knownOAuthClient and /OAuth/Token
     * later accept exactly these pairs.
     */
    public PlatformServer(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        try {
            String web = "https://web.service.example/web/";
            JSONObject url = new JSONObject();
            for (String name : new String[] {"notice", "event", "cs", "faq", "coupon", "post", "community", "agreement"}) {
                url.put(name + "_url", web + name);
            }
            url.put("language_code", "en");
            url.put("service_policy_url", new JSONObject().put("en", web + "terms?lang=en").put("ko", web + "terms?lang=ko"));
            url.put("privacy_policy_url", new JSONObject().put("en", web + "privacy?lang=en").put("ko", web + "privacy?lang=ko"));
            notice.put("url", url);
            notice.put("log_level", 1);
            notice.put("is_multilogin", false);
            notice.put("push_notification", new JSONObject().put("gcm", "100000000001"));
            notice.put("google_play_game_service", new JSONObject().put("client_id", "pgs-client.apps.example"));
            // These four sections also get a callback URL. Each id and secret come from
            // oauthSection, so for example naver_auth has "naver_auth-client" and
            // "naver_auth-secret".
            for (String name : new String[] {"welbelor_kr_auth", "welbelor_global_auth", "welbelor_jp_auth", "naver_auth"}) {
                notice.put(name, oauthSection(name).put("client_callback_url", "https://web.service.example/oauth/callback"));
            }
            notice.getJSONObject("naver_auth").put("client_name", "Sample Game");
            notice.put("twitter_auth", oauthSection("twitter_auth"));
            notice.put("nintendo_auth", oauthSection("nintendo_auth"));
            notice.put("nintendo_dev_auth", oauthSection("nintendo_dev_auth"));
            notice.put("line_auth", new JSONObject().put("client_id", "line-channel-1"));
            notice.put("one_store", new JSONObject().put("app_id", "onestore-app-1").put("public_key", ""));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds a section whose client_id and client_secret are the section name with "-client" and
     * "-secret" added.
     */
    private static JSONObject oauthSection(String name) throws JSONException {
        return new JSONObject().put("client_id", name + "-client").put("client_secret", name + "-secret");
    }

    // ---- life cycle -------------------------------------------------------------------------

    /** Serves on 127.0.0.1:443 with the key in javax.net.ssl.trustStore (default target/stub-server.p12). */
    public static PlatformServer start(String clientId, String clientSecret) throws Exception {
        PlatformServer platform = new PlatformServer(clientId, clientSecret);
        platform.start();
        return platform;
    }

    /**
     * Loads the key pair from the file in the javax.net.ssl.trustStore property, so the same file
     * that the client JVM trusts also supplies the server's certificate. A second call starts
     * another server on the same address.
     */
    public synchronized void start() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/stub-server.p12"))) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        // The first TLS provider: the JDK's, or Conscrypt where Robolectric puts it first (the JDK's
        // TLS then fails with Conscrypt's EC parameters).
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and a null random make the context use the provider's defaults; the
        // server asks for no client certificate.
        tls.init(keyManagers.getKeyManagers(), null, null);
        // A backlog of 0 lets the system pick the default queue length.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // One context at "/" catches every path, and route then dispatches on the path itself.
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * stop(0) closes at once without waiting for open exchanges. Setting server to null makes a
     * second stop do nothing.
     */
    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * Exits with status 2 on a wrong argument count; otherwise it starts the server and returns
     * while the server keeps serving.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: PlatformServer <CLIENT_ID> <CLIENT_SECRET>");
            System.exit(2);
        }
        start(args[0], args[1]);
        System.out.println("platform stand-in serving https://127.0.0.1:443 for client " + args[0]);
    }

    // ---- knobs for tests --------------------------------------------------------------------

    public synchronized void setMaintenance(boolean open, String message) {
        // A null message is stored as "", so the maintenance JSON always carries a string.
        maintenanceOpen = open;
        maintenanceMessage = message == null ? "" : message;
    }

    /** Sets (or with null removes) a top-level notice value: "log_level", "is_multilogin", "url", a provider section. */
    public synchronized void setNoticeValue(String key, Object value) {
        try {
            // putOpt does nothing when value is null, so removing the key is a separate step.
            notice.putOpt(key, value);
            if (value == null) {
                notice.remove(key);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The next answers of the endpoint carry this return_code (1 or null goes back to normal). */
    public synchronized void setReturnCode(ApiEndpoint endpoint, Integer returnCode) {
        // Applies to every later answer of that endpoint, success or failure, until it is set
        // again.
        forcedReturnCodes.put(endpoint, returnCode);
    }

    /**
     * Banners are appended and never removed. BANNER returns them in the order they were added,
     * and total_count is their number.
     */
    public synchronized void addBanner(int bannerId, String bannerCode, String bannerName, String link, int priority) {
        try {
            banners.put(new JSONObject().put("banner_id", bannerId).put("banner_code", bannerCode)
                    .put("banner_type", "image").put("banner_name", bannerName)
                    .put("content", "https://web.service.example/web/banner/" + bannerId + ".png")
                    .put("link", link).put("is_close_checkbox", true).put("priority", priority));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public synchronized void addProduct(String productId, String name, String price, String currency) {
        try {
            products.put(new JSONObject().put("product_id", productId).put("product_name", name)
                    .put("price", price).put("currency", currency));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Every SDK access token given so far answers 401 from now on; refresh tokens stay good. */
    public synchronized void expireAccessTokens() {
        // Setting the expiry to 0 makes every token issued so far fail validSdkToken. Tokens
        // issued after this call get a full hour.
        for (Map.Entry<String, Long> token : sdkAccessTokens.entrySet()) {
            token.setValue(0L);
        }
    }

    /** Every provider (OAuth, Nintendo, Apple) access token given so far is expired. */
    public synchronized void expireProviderAccessTokens() {
        // After this, providerMe falls back to the refresh token, and /Account/GetInfo and
        // /login/MobileOauth answer 401 for the old access tokens.
        for (Grant grant : oauthAccessTokens.values()) {
            grant.expireAt = 0;
        }
    }

    // ---- state for tests --------------------------------------------------------------------

    /** Bodies (decrypted JSON, or form fields) the endpoint received, oldest first. */
    public synchronized List<JSONObject> received(ApiEndpoint endpoint) {
        // Only /v2/ requests that decrypted to JSON are in the log under this path; a body that
        // would not decrypt got 400 and was not recorded.
        return received("/v2/" + endpoint.getPath());
    }

    /** Bodies a path (for example "/OAuth/Token") received, oldest first. */
    public synchronized List<JSONObject> received(String path) {
        // Every recorded body is JSON text, because each branch of route stores its body or form
        // through JSONObject.toString.
        List<JSONObject> bodies = new ArrayList<>();
        for (String[] request : received) {
            if (request[0].equals(path)) {
                try {
                    bodies.add(new JSONObject(request[1]));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return bodies;
    }

    /** The game account a partner user owns, or 0. */
    public synchronized int accountOf(String partnerCode, String partnerUserId) {
        // Looks the pair up as "code|userId", the same key LOGIN stores.
        Account account = findAccount(partnerCode, partnerUserId);
        return account == null ? 0 : account.no;
    }

    public synchronized boolean hasAccount(int gameAccountNo) {
        return accounts.containsKey(gameAccountNo);
    }

    /** "partnerCode|partnerUserId" of each partner linked to the account. */
    public synchronized List<String> partnersOf(int gameAccountNo) {
        Account account = accounts.get(gameAccountNo);
        // Returns a copy, so the caller cannot change the account.
        return account == null ? new ArrayList<String>() : new ArrayList<>(account.partners);
    }

    public synchronized String pinIdOf(int gameAccountNo) {
        Account account = accounts.get(gameAccountNo);
        return account == null ? null : account.pinId;
    }

    /** The last device record of a uuid (REGIST_DEVICE merged with later updates), or null. */
    public synchronized JSONObject device(String uuid) {
        // Returns the stored object itself, so a caller sees later merges and any change it makes
        // alters the server's record.
        return devices.get(uuid);
    }

    public synchronized Set<String> tags(String uuid) {
        Set<String> set = tags.get(uuid);
        // Like partnersOf, returns a copy, and returns an empty set for an unknown uuid.
        return set == null ? new LinkedHashSet<String>() : new LinkedHashSet<>(set);
    }

    /** push_allow, game_push_allow, night_push_allow, custom_push_allow last set for a uuid, or null. */
    public synchronized JSONObject pushSettings(String uuid) {
        return pushSettings.get(uuid);
    }

    /** Decrypts one X-WELBELOR-* web view header value as MocaaEncoder made it. */
    public String decryptHeader(String value) {
        try {
            // URL-decodes first and then decrypts with the client secret, the same key that seals
            // the /v2/ bodies.
            return BodyCrypto.decrypt(URLDecoder.decode(value, "UTF-8"), clientSecret);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * What an authorize page the SDK opens (OAuth /OAuth/Authorize, or a provider's
     * /v2/account/.../Authorize) loads once the user signs in as loginId: the redirect with its code.
     */
    public synchronized String authorizeRedirect(String authorizeUrl, String loginId) {
        // Runs the same authorize step as a real browser request, so the code or tokens it returns
        // are accepted later, for example by /OAuth/Token. Any failure, such as a URL with neither
        // redirect_uri nor returnUrl, becomes IllegalArgumentException.
        try {
            return authorize(query(URI.create(authorizeUrl).getRawQuery()), loginId);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    // ---- HTTP ------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        // Reads the whole body without holding the lock and then runs route under the object's
        // monitor, so requests and the public methods never change the maps at the same time. Any
        // exception from route becomes a 500 reply that carries the exception text.
        Reply reply;
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            InputStream in = exchange.getRequestBody();
            for (int n; (n = in.read(buffer)) > 0; ) {
                raw.write(buffer, 0, n);
            }
            synchronized (this) {
                reply = route(exchange, raw.toString("UTF-8"));
            }
        } catch (Exception e) {
            reply = new Reply(500, String.valueOf(e), "text/plain");
        }
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        // A null body is sent as zero bytes.
        byte[] bytes = reply.body == null ? new byte[0] : reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.type + "; charset=utf-8");
        // In HttpServer a length of -1 means no body, while 0 would mean a chunked body of unknown
        // length, so an empty reply must pass -1.
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Tries, in order, authorize pages, /web/ pages, sealed /v2/ APIs, and then form-encoded
     * provider paths; the first match answers.
     */
    private Reply route(HttpExchange exchange, String raw) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // The redirect target comes from authorize. A login_id query value picks the user that is
        // signed in, and without one the user is "user1".
        if (path.matches("/v2/account/[^/]+/Authorize") || path.equals("/OAuth/Authorize")) {
            received.add(new String[] {path, new JSONObject(query).toString()});
            Reply reply = new Reply(302, "", "text/html");
            reply.headers.put("Location", authorize(query, query.containsKey("login_id") ? query.get("login_id") : "user1"));
            return reply;
        }
        if (path.startsWith("/web/")) {
            received.add(new String[] {path, new JSONObject(query).toString()});
            // A page showing the path after "/web/"; for example /web/faq shows "faq".
            return new Reply(200, "<html><body><h1>" + path.substring(5) + "</h1></body></html>", "text/html");
        }
        if (path.startsWith("/v2/")) {
            JSONObject body;
            try {
                // The body must decrypt with the client secret and parse as JSON; if it does not,
                // the reply is 400.
                body = new JSONObject(BodyCrypto.decrypt(raw, clientSecret));
            } catch (RuntimeException | JSONException e) {
                return new Reply(400, "", "text/plain");
            }
            // Recorded before any token check, so requests that are then rejected with 401 still
            // show up in received.
            received.add(new String[] {path, body.toString()});
            // TOKEN is checked before the Authorization check because it is the call that issues
            // tokens; a rejected grant gets 401.
            if (path.equals("/v2/" + ApiEndpoint.TOKEN.getPath())) {
                JSONObject token = sdkToken(body);
                return token == null ? new Reply(401, "", "text/plain") : sealed(token);
            }
            // MAINTENANCE may come with no Authorization header at all. If the header is present,
            // the token in it must still be valid.
            boolean quickCheck = path.equals("/v2/" + ApiEndpoint.MAINTENANCE.getPath()) && authorization == null;
            if (!quickCheck && !validSdkToken(authorization)) {
                return new Reply(401, "", "text/plain");
            }
            // Matched by pattern because the provider segment of the path varies, and it comes
            // before the endpoint loop.
            if (path.matches("/v2/account/[^/]+/me")) {
                return sealed(providerMe(body));
            }
            for (ApiEndpoint endpoint : ApiEndpoint.values()) {
                if (path.equals("/v2/" + endpoint.getPath())) {
                    JSONObject answer = answer(endpoint, body);
                    // A forced code replaces return_code and leaves the rest of the answer as
                    // computed, so account changes have already been made.
                    Integer forced = forcedReturnCodes.get(endpoint);
                    if (forced != null) {
                        answer.put("return_code", forced.intValue());
                    }
                    return sealed(answer);
                }
            }
            return new Reply(404, "", "text/plain");
        }
        // All other paths are read as form-encoded bodies and recorded as JSON objects of their
        // fields.
        Map<String, String> form = query(raw);
        received.add(new String[] {path, new JSONObject(form).toString()});
        switch (path) {
            case "/OAuth/Token":
                return oauthToken(form);
            case "/Account/GetInfo": {
                // The bearer token must be a provider access token that has not expired.
                // account_no is the member number of the token's loginId, as a string.
                Grant grant = providerGrant(bearer(authorization));
                if (grant == null) {
                    return new Reply(401, "{\"error\":\"invalid_token\"}", "application/json");
                }
                JSONObject info = new JSONObject().put("account_no", String.valueOf(memberNo(grant.loginId)))
                        .put("email", grant.loginId + "@members.example").put("nickname", grant.loginId);
                return new Reply(200, info.toString(), "application/json");
            }
            case "/login/MobileOauth": {
                if (providerGrant(bearer(authorization)) == null) {
                    return new Reply(401, "", "text/plain");
                }
                Reply reply = new Reply(200, "{}", "application/json");
                // A new random cookie on every call; the server never checks it again.
                reply.headers.put("Set-Cookie", "WMSSO=" + UUID.randomUUID() + "; Path=/");
                return reply;
            }
            case "/nidlogin/nid/getUserProfile.xml": {
                String token = bearer(authorization);
                // An empty token, or the literal text "null" that an SDK can send for a missing
                // token, gets a failure document with status 401.
                if (token.isEmpty() || token.equals("null")) {
                    return new Reply(401, "<data><result><resultcode>024</resultcode><message>Authentication failed</message></result></data>", "text/xml");
                }
                // The id is the first 16 characters of a value derived from the token, and the
                // nickname uses its first 6 characters.
                String id = BodyCrypto.KeyGenerate(token).substring(0, 16);
                return new Reply(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><data><result><resultcode>00</resultcode>"
                        + "<message>success</message></result><response><email>" + id + "@naver.example</email>"
                        + "<nickname>naver-" + id.substring(0, 6) + "</nickname><id>" + id + "</id></response></data>", "text/xml");
            }
            default:
                return new Reply(404, "", "text/plain");
        }
    }

    /**
     * Status 200 with the sealed JSON as plain text; a failure is carried only by return_code
     * inside the sealed body.
     */
    private Reply sealed(JSONObject answer) {
        return new Reply(200, BodyCrypto.encrypt(answer.toString(), clientSecret), "text/plain");
    }

    /**
     * "Bearer abc " gives "abc", a header without the prefix is only trimmed, and a missing header
     * gives "", which matches no token.
     */
    private static String bearer(String authorization) {
        if (authorization == null) {
            return "";
        }
        return authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : authorization.trim();
    }

    /**
     * Splits on & and on the first =, and URL-decodes both sides. For example "a=1&b&a=2" gives
     * {a=2, b=""}, because a later key overwrites an earlier one.
     */
    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            map.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    // ---- SDK token -------------------------------------------------------------------------

    private JSONObject sdkToken(JSONObject body) throws JSONException {
        // A wrong client_id rejects both grant types. client_credentials also needs the secret and
        // creates a new refresh token. refresh_token needs a refresh token that this server issued
        // and returns that same token again. Any other case gives null, which route answers with
        // 401.
        String grantType = body.optString("grant_type");
        if (!clientId.equals(body.optString("client_id"))) {
            return null;
        }
        String refresh;
        if ("client_credentials".equals(grantType) && clientSecret.equals(body.optString("client_secret"))) {
            refresh = UUID.randomUUID().toString();
            sdkRefreshTokens.add(refresh);
        } else if ("refresh_token".equals(grantType) && sdkRefreshTokens.contains(body.optString("refresh_token"))) {
            refresh = body.optString("refresh_token");
        } else {
            return null;
        }
        String access = UUID.randomUUID().toString();
        // Each grant gets a new access token; tokens issued earlier stay valid until they expire.
        sdkAccessTokens.put(access, System.currentTimeMillis() + tokenLifetimeSeconds * 1000);
        return ok().put("access_token", access).put("refresh_token", refresh).put("expires_in", tokenLifetimeSeconds);
    }

    private boolean validSdkToken(String authorization) {
        // A token missing from the map, including the "" that bearer gives for no header, yields
        // null and so false.
        Long expireAt = sdkAccessTokens.get(bearer(authorization));
        return expireAt != null && expireAt > System.currentTimeMillis();
    }

    // ---- MAPI / SAPI endpoints ---------------------------------------------------------------

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("return_code", 1);
    }

    private static JSONObject fail(int returnCode, String message) throws JSONException {
        return new JSONObject().put("return_code", returnCode).put("message", message);
    }

    private JSONObject answer(ApiEndpoint endpoint, JSONObject body) throws JSONException {
        String uuid = body.optString("uuid");
        switch (endpoint) {
            case NOTICE: {
                // The stored notice is copied through its text, so adding return_code and
                // maintenance does not change the stored notice.
                JSONObject answer = new JSONObject(notice.toString()).put("return_code", 1);
                return answer.put("maintenance", maintenance());
            }
            case MAINTENANCE:
                return ok().put("maintenance", maintenance());
            case BANNER:
                // The answer gets a copy of the banner list, so a later addBanner does not change
                // an answer already built.
                return ok().put("total_count", banners.length()).put("items", new JSONArray(banners.toString()));
            case PRODUCT_LIST:
                return ok().put("total_count", products.length()).put("items", new JSONArray(products.toString()));
            case LOGIN: {
                // Both fields must be non-empty. An unknown pair makes a new account with that
                // single partner, and a known pair signs in to the account that owns it, with
                // is_new false.
                String partner = partnerKey(body, "partner_code", "partner_user_id");
                if (partner == null) {
                    return fail(RC_BAD_REQUEST, "partner_code and partner_user_id are required");
                }
                Account account = findAccount(partner);
                boolean isNew = account == null;
                if (isNew) {
                    account = new Account(nextAccountNo++);
                    account.partners.add(partner);
                    accounts.put(account.no, account);
                }
                return accountAnswer(account).put("is_new", isNew);
            }
            case CHECK_EXIST_GAMEACCOUNT: {
                // Nothing is created here. An unknown pair answers is_exist false with
                // game_account_no 0.
                Account account = findAccount(partnerKey(body, "partner_code", "partner_user_id"));
                return ok().put("is_exist", account != null).put("game_account_no", account == null ? 0 : account.no);
            }
            case ME:
            case LOGOUT: {
                Account account = accounts.get(body.optInt("game_account_no"));
                return account == null ? fail(RC_NO_ACCOUNT, "no such game account") : accountAnswer(account);
            }
            case DISCONNECT:
                // Removes the account together with its partners, so the next LOGIN with the same
                // pair makes a new, higher account number.
                return accounts.remove(body.optInt("game_account_no")) == null ? fail(RC_NO_ACCOUNT, "no such game account") : ok();
            case ADD_PARTNER:
            case OVERWRITE_PARTNER: {
                // Both endpoints read the partner from fields with their own prefix, for example
                // add_partner_code or overwrite_partner_code.
                String prefix = endpoint == ApiEndpoint.ADD_PARTNER ? "add_" : "overwrite_";
                Account account = accounts.get(body.optInt("game_account_no"));
                String partner = partnerKey(body, prefix + "partner_code", prefix + "partner_user_id");
                if (account == null || partner == null) {
                    return fail(RC_NO_ACCOUNT, "no such game account or partner");
                }
                Account owner = findAccount(partner);
                // ADD refuses and names the owner's account. OVERWRITE moves the partner instead:
                // if 10001 has only P|a and P|a is overwritten onto 10002, account 10001 is
                // deleted.
                if (owner != null && owner != account) {
                    if (endpoint == ApiEndpoint.ADD_PARTNER) {
                        return fail(RC_PARTNER_IN_USE, "partner belongs to game account " + owner.no).put("game_account_no", owner.no);
                    }
                    owner.partners.remove(partner);
                    if (owner.partners.isEmpty()) {
                        accounts.remove(owner.no);
                    }
                }
                // Linking a partner the account already has changes nothing, so the list never
                // holds the same pair twice.
                if (!account.partners.contains(partner)) {
                    account.partners.add(partner);
                }
                return accountAnswer(account);
            }
            case LOAD_PARTNER: {
                Account owner = findAccount(partnerKey(body, "load_partner_code", "load_partner_user_id"));
                return owner == null ? fail(RC_NO_ACCOUNT, "partner has no game account") : accountAnswer(owner);
            }
            case CHANGE_PARTNER: {
                // The old pair must belong to some account and the new pair must be complete. The
                // new pair then takes the old one's place in the list, so the order of partners
                // stays the same.
                String partner = partnerKey(body, "partner_code", "partner_user_id");
                String newPartner = partnerKey(body, "new_partner_code", "new_partner_user_id");
                Account account = findAccount(partner);
                if (account == null || newPartner == null) {
                    return fail(RC_NO_ACCOUNT, "no such game account or partner");
                }
                Account owner = findAccount(newPartner);
                if (owner != null && owner != account) {
                    return fail(RC_PARTNER_IN_USE, "partner belongs to game account " + owner.no).put("game_account_no", owner.no);
                }
                account.partners.set(account.partners.indexOf(partner), newPartner);
                return accountAnswer(account);
            }
            case REGIST_DEVICE:
            case UPDATE_DEVICE:
            case UPDATE_PUSH_NOTIFICATION:
                // These three endpoints only merge the body into the device record; they keep no
                // push settings.
                mergeDevice(uuid, body);
                return ok();
            case DELETE_DEVICE:
                // Forgets the device together with its tags and push settings.
                devices.remove(uuid);
                tags.remove(uuid);
                pushSettings.remove(uuid);
                return ok();
            case REGIST_TAG:
                if (!tags.containsKey(uuid)) {
                    tags.put(uuid, new LinkedHashSet<String>());
                }
                // A set, so registering the same tag twice keeps one copy; a missing tag field is
                // stored as "".
                tags.get(uuid).add(body.optString("tag"));
                return ok();
            case DELETE_TAG:
                if (tags.containsKey(uuid)) {
                    tags.get(uuid).remove(body.optString("tag"));
                }
                return ok();
            case SET_PUSH_NOTIFICATION: {
                // Unlike the other settings calls, the four flags are also saved apart from the
                // device record. A flag the body leaves out is saved as false.
                mergeDevice(uuid, body);
                JSONObject settings = new JSONObject();
                for (String key : new String[] {"push_allow", "game_push_allow", "night_push_allow", "custom_push_allow"}) {
                    settings.put(key, body.optBoolean(key));
                }
                pushSettings.put(uuid, settings);
                return ok();
            }
            case GET_PUSH_NOTIFICATION: {
                JSONObject answer = ok();
                JSONObject settings = pushSettings.get(uuid);
                for (String key : new String[] {"push_allow", "game_push_allow", "night_push_allow", "custom_push_allow"}) {
                    // For a uuid with no saved settings, all four flags answer true; otherwise
                    // each flag answers its saved value.
                    answer.put(key, settings == null || settings.optBoolean(key));
                }
                return answer;
            }
            case GAME_GOOGLE_PLAY_GAME_SERVICE_SIGN_IN:
                // Echoes the ids sent and builds an email and display name from them; no state is
                // kept.
                return ok().put("player_id", body.optString("player_id"))
                        .put("partner_user_id", body.optString("partner_user_id"))
                        .put("email", body.optString("partner_user_id") + "@players.example")
                        .put("display_name", "Player " + body.optString("player_id"));
            case UPLOAD_BINARY:
                return ok().put("url", "https://web.service.example/web/upload/" + body.optString("container") + "/" + body.optString("file_name"));
            default:
                return ok();
        }
    }

    private JSONObject maintenance() throws JSONException {
        return new JSONObject().put("is_open", maintenanceOpen).put("message", maintenanceMessage);
    }

    /**
     * Splits each "code|userId" on the first "|" only; for example "P1|u7" gives partner_code "P1"
     * and partner_user_id "u7".
     */
    private static JSONObject accountAnswer(Account account) throws JSONException {
        JSONArray partners = new JSONArray();
        for (String partner : account.partners) {
            String[] parts = partner.split("\\|", 2);
            partners.put(new JSONObject().put("partner_code", parts[0]).put("partner_user_id", parts[1]));
        }
        return ok().put("game_account_no", account.no).put("pin_id", account.pinId).put("partners", partners);
    }

    private static String partnerKey(JSONObject body, String codeKey, String userIdKey) {
        String code = body.optString(codeKey);
        String userId = body.optString(userIdKey);
        // optString gives "" for a missing key, so a missing code or user id makes this null, and
        // callers treat that as a bad or unknown partner.
        return code.isEmpty() || userId.isEmpty() ? null : code + "|" + userId;
    }

    private Account findAccount(String partnerCode, String partnerUserId) {
        return findAccount(partnerCode + "|" + partnerUserId);
    }

    /**
     * A linear scan in insertion order. This assumes one pair belongs to at most one account,
     * which the checks in ADD, OVERWRITE and CHANGE keep true.
     */
    private Account findAccount(String partner) {
        for (Account account : accounts.values()) {
            if (account.partners.contains(partner)) {
                return account;
            }
        }
        return null;
    }

    private void mergeDevice(String uuid, JSONObject body) throws JSONException {
        // Updates the stored object in place: keys in the body overwrite the same keys, and keys
        // the body leaves out keep their earlier values.
        JSONObject device = devices.containsKey(uuid) ? devices.get(uuid) : new JSONObject();
        for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
            String key = keys.next();
            device.put(key, body.get(key));
        }
        devices.put(uuid, device);
    }

    // ---- provider pages --------------------------------------------------------------------

    private int memberNo(String loginId) {
        // Numbers follow the order in which loginIds first appear: the first gets 500001 and the
        // second 500002. The same loginId always gets the same number.
        if (!members.containsKey(loginId)) {
            members.put(loginId, 500001 + members.size());
        }
        return members.get(loginId);
    }

    private Grant providerGrant(String accessToken) {
        Grant grant = oauthAccessTokens.get(accessToken);
        // Returns null both for an unknown token and for one whose expiry has passed, so callers
        // need only one check.
        return grant != null && grant.expireAt > System.currentTimeMillis() ? grant : null;
    }

    private JSONObject issueProviderTokens(String loginId, String refresh) throws JSONException {
        String access = UUID.randomUUID().toString();
        oauthAccessTokens.put(access, new Grant(loginId, System.currentTimeMillis() + tokenLifetimeSeconds * 1000));
        // A refresh token that is passed in is reused and not stored again. A new one is recorded
        // with its loginId so that later refreshes work.
        if (refresh == null) {
            refresh = UUID.randomUUID().toString();
            oauthRefreshTokens.put(refresh, loginId);
        }
        return new JSONObject().put("access_token", access).put("refresh_token", refresh)
                .put("expires_in", tokenLifetimeSeconds).put("token_type", "Bearer");
    }

    private String authorize(Map<String, String> query, String loginId) throws Exception {
        // state is passed back URL-encoded if the request had it; otherwise it is left out.
        String state = query.containsKey("state") ? "&state=" + URLEncoder.encode(query.get("state"), "UTF-8") : "";
        // With redirect_uri, as on /OAuth/Authorize, the reply holds a one-time code that
        // /OAuth/Token exchanges. With returnUrl, the provider flow, the code parameter holds the
        // whole token answer as URL-encoded JSON, so no exchange step follows.
        if (query.containsKey("redirect_uri")) {
            String code = UUID.randomUUID().toString();
            oauthCodes.put(code, new String[] {loginId, query.get("redirect_uri")});
            return query.get("redirect_uri") + "?code=" + code + state;
        }
        if (!query.containsKey("returnUrl")) {
            throw new IllegalArgumentException("authorize needs redirect_uri or returnUrl");
        }
        JSONObject code = providerAnswer(loginId, issueProviderTokens(loginId, null));
        return query.get("returnUrl") + "?code=" + URLEncoder.encode(code.toString(), "UTF-8") + state;
    }

    private JSONObject providerAnswer(String loginId, JSONObject tokens) throws JSONException {
        // Adds return_code 1, the member number as id, an id_token made from the access token, and
        // an email made from the loginId to the token fields.
        return tokens.put("return_code", 1).put("id", String.valueOf(memberNo(loginId)))
                .put("id_token", "id-" + tokens.getString("access_token")).put("email", loginId + "@members.example");
    }

    private JSONObject providerMe(JSONObject body) throws JSONException {
        Grant grant = providerGrant(body.optString("access_token"));
        if (grant != null) {
            // A valid access token is answered with the tokens that were sent and its remaining
            // lifetime. For example, 1200 s after issue, expires_in is 2400.
            return providerAnswer(grant.loginId, new JSONObject().put("access_token", body.optString("access_token"))
                    .put("refresh_token", body.optString("refresh_token"))
                    .put("expires_in", (grant.expireAt - System.currentTimeMillis()) / 1000));
        }
        // Otherwise the refresh token is tried, which gives a new access token and keeps the same
        // refresh token. If both fail, the answer is RC_INVALID_TOKEN.
        String loginId = oauthRefreshTokens.get(body.optString("refresh_token"));
        if (loginId == null) {
            return fail(RC_INVALID_TOKEN, "invalid provider token");
        }
        return providerAnswer(loginId, issueProviderTokens(loginId, body.optString("refresh_token")));
    }

    private boolean knownOAuthClient(String id, String secret) {
        // Checks every notice section that is an object, so a client may use any provider's id and
        // secret pair, even one set later with setNoticeValue.
        for (Iterator<String> keys = notice.keys(); keys.hasNext(); ) {
            JSONObject section = notice.optJSONObject(keys.next());
            if (section != null && id != null && id.equals(section.optString("client_id"))
                    && secret != null && secret.equals(section.optString("client_secret"))) {
                return true;
            }
        }
        return false;
    }

    private Reply oauthToken(Map<String, String> form) throws JSONException {
        if (!knownOAuthClient(form.get("client_id"), form.get("client_secret"))) {
            return new Reply(401, "{\"error\":\"invalid_client\"}", "application/json");
        }
        // The refresh grant returns the same refresh token together with a new access token.
        if ("refresh_token".equals(form.get("grant_type"))) {
            String loginId = oauthRefreshTokens.get(form.get("refresh_token"));
            if (loginId == null) {
                return new Reply(401, "{\"error\":\"invalid_grant\"}", "application/json");
            }
            return new Reply(200, issueProviderTokens(loginId, form.get("refresh_token")).toString(), "application/json");
        }
        // The code is removed before the checks, so any attempt uses it up, even one that fails on
        // grant_type or redirect_uri; a second exchange gives 400.
        String[] code = oauthCodes.remove(form.get("code"));
        if (!"authorization_code".equals(form.get("grant_type")) || code == null || !code[1].equals(form.get("redirect_uri"))) {
            return new Reply(400, "{\"error\":\"invalid_grant\"}", "application/json");
        }
        return new Reply(200, issueProviderTokens(code[0], null).toString(), "application/json");
    }
}
