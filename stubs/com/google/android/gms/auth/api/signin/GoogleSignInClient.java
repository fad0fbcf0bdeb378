/*
 * Stand-in for Google Sign-In's GoogleSignInClient: signs in the account a test signed in through
 * GoogleSignIn.signInForTest, granting the client's scopes; fails with SIGN_IN_REQUIRED otherwise.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Set;

public class GoogleSignInClient {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String EXTRA_SCOPES = "scopes";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /** The sign-in screen's result is read back with Auth.GoogleSignInApi.getSignInResultFromIntent. */
    public Intent getSignInIntent() {
        ArrayList<String> uris = new ArrayList<>();
        for (Scope scope : options.getScopes()) uris.add(scope.getScopeUri());
        return new Intent(ACTION_SIGN_IN).putStringArrayListExtra(EXTRA_SCOPES, uris);
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = signIn(options.getScopes());
        return account != null ? Tasks.forResult(account)
                : Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
    }

    public Task<Void> signOut() {
        GoogleSignIn.signInForTest(null);
        return Tasks.forResult(null);
    }

    /** The signed-in account, now also granting the given scopes; null when nobody signed in. */
    static synchronized GoogleSignInAccount signIn(Set<Scope> scopes) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(null);
        if (account == null) return null;
        account = account.withScopes(scopes);
        GoogleSignIn.signInForTest(account);
        return account;
    }
}
