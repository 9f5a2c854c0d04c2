/*
 * Implements AuthProvider on top of the OAuthLogin library instance. initialize validates the four
 * client values, initializes the library and derives the status from the tokens it holds. login
 * shows the library's login activity only when no access token is stored. fetchUserProfile then
 * requests the XML profile with that token, and parseProfile copies id, email and nickname into
 * the base class before the listener is told. logout and disconnect clear user info and re-derive
 * status through updateStatus.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;
import com.nhn.android.naverlogin.data.OAuthErrorCode;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class NaverAuth extends AuthProvider {
    private OAuthLogin oauthLogin;
    private final String clientId;
    private final String clientSecret;
    private final String clientName;
    private final String callbackUrl;

    public NaverAuth(String clientId, String clientSecret, String clientName, String callbackUrl) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.clientName = clientName;
        this.callbackUrl = callbackUrl;
        oauthLogin = OAuthLogin.getInstance();
        oauthLogin.setMarketLinkWorking(false);
    }

    /**
     * Used both after a fresh login and when an access token already exists. The HTTP status code
     * is not inspected. A transport error gives 100201; a body whose parse finds a non-empty id
     * gives success with the parsed values; anything else gives 100203.
     */
    private void fetchUserProfile(final Activity activity, final MocaaListener.LoginResultListener listener) {
        final String accessToken = oauthLogin.getAccessToken(activity);
        try {
            HttpURLConnection connection = ConnectionFactory.createConnectionForOAuthApi("https://apis.naver.com/nidlogin/nid/getUserProfile.xml", accessToken);
            HttpApiClient httpApi = new HttpApiClient();
            httpApi.setIgnoreBodyCrypto(true);
            httpApi.request(connection, "", new HttpApiClient.ResponseCallback() {
                @Override
                public void onRequestResult(int resultCode, String responseBody, Exception error) {
                    if (error != null) {
                        listener.onResult(MocaaAuthResult.resultFromError(100201, error), null, null, null);
                        return;
                    }
                    if (parseProfile(responseBody) == true) {
                        // Set before the listener runs, so code called from the listener already
                        // sees Authenticated.
                        setStatus(AuthStatus.Authenticated);
                        listener.onResult(MocaaAuthResult.resultFromSuccess(), getUserId(), getEmail(), getDisplayName());
                        return;
                    }

                    listener.onResult(MocaaAuthResult.resultFromErrorCode(100203), null, null, null);
                }
            });
        } catch (Exception ae) {
            listener.onResult(MocaaAuthResult.resultFromError(100201, ae), null, null, null);
            return;
        }
    }

    /**
     * Tracks the name of the most recently opened element, cleared on each end tag, so text counts
     * only while its element is open. Matching is case-insensitive and the last occurrence wins.
     * For example, <data><response><id>42</id><nickname>k</nickname></response></data> stores id
     * 42, nickname k and email null, and returns true.
     */
    private boolean parseProfile(String responseBody) {
        String userId = null;
        String email = null;
        String nickname = null;

        String currentElement = "";
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(responseBody));

            String text = "";

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        currentElement = parser.getName();
                        break;
                    case XmlPullParser.TEXT:
                        text = parser.getText();
                        if (TextUtils.isEmpty(currentElement) == false) {
                            if (currentElement.equalsIgnoreCase("email")) {
                                email = text;
                            } else if(currentElement.equalsIgnoreCase("id")) {
                                userId = text;
                            } else if(currentElement.equalsIgnoreCase("nickname")) {
                                nickname = text;
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        currentElement = "";
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            MocaaLog.logError(TAG, e.getLocalizedMessage());
            return false;
        } catch (IOException e) {
            MocaaLog.logError(TAG, e.getLocalizedMessage());
            return false;
        }
        catch (Exception e) {
            MocaaLog.logError(TAG, e.getLocalizedMessage());
            return false;
        }

        // Stored even without an id, so email and nickname may be updated while the method returns
        // false.
        setUserId(userId);
        setEmail(email);
        setDisplayName(nickname);
        return !TextUtils.isEmpty(userId) ? true : false;
    }

    @Override
    public void disconnect(final Activity activity, final MocaaListener.DisconnectResultListener listener) {
        try {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    oauthLogin.logoutAndDeleteToken(activity);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    clearUserInfo();
                    updateStatus(activity);
                    listener.onResult(MocaaAuthResult.resultFromSuccess());
                }
            }.execute();
        } catch (Exception ae) {
            listener.onResult(MocaaAuthResult.resultFromError(100201, ae));
            return;
        }
    }

    @Override
    public String getPartnerCode() {
        return "PTN003";
    }

    @Override
    public String getToken(Context context) {
        // Concatenation turns a null token into the text "null", so this never returns null.
        return "" + oauthLogin.getAccessToken(context);
    }

    @Override
    public void initialize(Activity activity) {
        super.initialize(activity);
        setAuthType(LoginProviderType.NAVER);

        // This is where an empty or missing NAVER config value surfaces, because the factory
        // passes the Bundle values through unchecked.
        if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(clientSecret) || TextUtils.isEmpty(clientName) || TextUtils.isEmpty(callbackUrl)) {
            throw new RuntimeException("Naver Auth Config is empty");
        }
        oauthLogin.init(activity, clientId, clientSecret, clientName);
        updateStatus(activity);
    }

    @Override
    public void login(final Activity activity, final MocaaListener.LoginResultListener listener) {
        // A null or empty token opens the login activity; otherwise the stored token is reused and
        // only the profile is fetched, with no login UI.
        if (TextUtils.isEmpty(oauthLogin.getAccessToken(activity)) == true) {
            oauthLogin.startOauthLoginActivity(activity, new OAuthLoginHandler() {
                @Override
                public void run(boolean success) {
                    if (success == true) {
                        fetchUserProfile(activity, listener);
                    } else {
                        try {
                            OAuthErrorCode errorCode = oauthLogin.getLastErrorCode(activity);
                            // A user cancel gets its own code, 100202; any other failure carries
                            // the library's last error description under 100201.
                            if (OAuthErrorCode.CLIENT_USER_CANCEL == errorCode) {
                                listener.onResult(MocaaAuthResult.resultFromErrorCode(100202), null, null, null);
                            } else {
                                String errorDesc = oauthLogin.getLastErrorDesc(activity);
                                listener.onResult(MocaaAuthResult.resultFromError(100201, errorDesc), null, null, null);
                            }
                        } catch (Exception ae) {
                            listener.onResult(MocaaAuthResult.resultFromError(100201, ae.getMessage()), null, null, null);
                        }
                    }
                }
            });
        } else {
            fetchUserProfile(activity, listener);
        }
    }

    @Override
    public void logout(Activity activity, MocaaListener.LogoutResultListener listener) {
        // Unlike disconnect, this runs synchronously on the calling thread and calls logout rather
        // than logoutAndDeleteToken.
        oauthLogin.logout(activity);
        clearUserInfo();
        updateStatus(activity);
        listener.onResult(MocaaAuthResult.resultFromSuccess());
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public void updateStatus(Activity activity) {
        // Only null counts as absent here, whereas login also treats an empty token as absent; a
        // refresh token without an access token gives Expired.
        if (null != oauthLogin.getAccessToken(activity)) {
            setStatus(AuthStatus.Authenticated);
        } else if (null != oauthLogin.getRefreshToken(activity)) {
            setStatus(AuthStatus.Expired);
        } else {
            setStatus(AuthStatus.Initialized);
        }
    }
}
