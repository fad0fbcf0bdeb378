/*
 * Stand-in for Google Sign-In's GoogleSignInApi (reached as Auth.GoogleSignInApi): reads the
 * sign-in screen's result. The stand-in screen signs in the account a test signed in, if any.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class GoogleSignInApi {

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        Set<Scope> scopes = new HashSet<>();
        ArrayList<String> uris = data == null ? null : data.getStringArrayListExtra(GoogleSignInClient.EXTRA_SCOPES);
        if (uris != null) for (String uri : uris) scopes.add(new Scope(uri));
        GoogleSignInAccount account = GoogleSignInClient.signIn(scopes);
        return new GoogleSignInResult(account,
                new Status(account != null ? CommonStatusCodes.SUCCESS : CommonStatusCodes.SIGN_IN_REQUIRED));
    }
}
