// Stand-in for Google Play services' GoogleSignInOptions and its Builder: the scopes and the
// server client id a sign-in asks for.
package com.google.android.gms.auth.api.signin;

import java.util.ArrayList;

public class GoogleSignInOptions {
    /**
     * Empty scope list here; the real DEFAULT_SIGN_IN requests the id and basic profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(new ArrayList<String>(), null);
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new Builder(DEFAULT_SIGN_IN)
            .requestScope("https://www.googleapis.com/auth/games_lite").build();

    final ArrayList<String> scopes;
    final String serverClientId;

    private GoogleSignInOptions(ArrayList<String> scopes, String serverClientId) {
        this.scopes = scopes;
        this.serverClientId = serverClientId;
    }

    public static final class Builder {
        private final ArrayList<String> scopes;
        private String serverClientId;

        public Builder(GoogleSignInOptions options) {
            this.scopes = new ArrayList<String>(options.scopes);
            this.serverClientId = options.serverClientId;
        }

        /**
         * Private here and takes a plain string; the real Builder's public requestScopes takes
         * Scope objects.
         */
        private Builder requestScope(String scope) {
            if (!scopes.contains(scope))
                scopes.add(scope);
            return this;
        }

        public Builder requestId() {
            return requestScope("openid");
        }

        public Builder requestEmail() {
            return requestScope("email");
        }

        public Builder requestProfile() {
            return requestScope("profile");
        }

        public Builder requestServerAuthCode(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(new ArrayList<String>(scopes), serverClientId);
        }
    }
}
