/*
 * Stand-in for Google Sign-In's GoogleSignIn (Google Play services run only on a device). Nobody
 * is signed in until a test's own call to signInForTest; from then on the silent and the
 * interactive sign-in both return that account, with the scopes the client asked for.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;

import com.google.android.gms.common.api.Scope;

import java.util.Arrays;

public final class GoogleSignIn {
    private static GoogleSignInAccount account;

    private GoogleSignIn() {
    }

    /** Test hook: signs the given account in (null signs out); nothing in the app calls this. */
    public static synchronized void signInForTest(GoogleSignInAccount signedIn) {
        account = signedIn;
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return account;
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return account != null && account.getGrantedScopes().containsAll(Arrays.asList(scopes));
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }
}
