/*
 * Stand-in for Google Sign-In's GoogleSignInOptions: the scopes a sign-in asks for.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;

import java.util.HashSet;
import java.util.Set;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new Builder().requestScope(Scopes.GAMES_LITE).build();

    private final Set<Scope> scopes;

    private GoogleSignInOptions(Set<Scope> scopes) {
        this.scopes = scopes;
    }

    public Scope[] getScopeArray() {
        return scopes.toArray(new Scope[0]);
    }

    Set<Scope> getScopes() {
        return new HashSet<>(scopes);
    }

    public static final class Builder {
        private final Set<Scope> scopes = new HashSet<>();

        private Builder() {
        }

        public Builder(GoogleSignInOptions options) {
            scopes.addAll(options.scopes);
        }

        private Builder requestScope(String uri) {
            scopes.add(new Scope(uri));
            return this;
        }

        /**
         * Ignores serverClientId and records nothing, unlike Google Sign-In, which asks for an
         * offline server auth code.
         */
        public Builder requestServerAuthCode(String serverClientId) {
            return this;
        }

        /**
         * serverClientId is ignored here; only the openid scope is kept.
         */
        public Builder requestIdToken(String serverClientId) {
            return requestScope(Scopes.OPEN_ID);
        }

        public Builder requestProfile() {
            return requestScope(Scopes.PROFILE);
        }

        public Builder requestEmail() {
            return requestScope(Scopes.EMAIL);
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(new HashSet<>(scopes));
        }
    }
}
