/*
 * Stand-in for Google Sign-In's GoogleSignInAccount: a Google user that a test signed in through
 * GoogleSignIn.signInForTest.
 */
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import com.google.android.gms.common.api.Scope;

import java.util.HashSet;
import java.util.Set;

public class GoogleSignInAccount {
    private final String id;
    private final String displayName;
    private final Uri photoUrl;
    private final Set<Scope> grantedScopes;

    private GoogleSignInAccount(String id, String displayName, Uri photoUrl, Set<Scope> grantedScopes) {
        this.id = id;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
        this.grantedScopes = grantedScopes;
    }

    /** Test hook: an account that has granted no scope yet. */
    public static GoogleSignInAccount forTest(String id, String displayName, Uri photoUrl) {
        return new GoogleSignInAccount(id, displayName, photoUrl, new HashSet<>());
    }

    /** The same user after granting the given scopes too. */
    GoogleSignInAccount withScopes(Set<Scope> scopes) {
        Set<Scope> granted = new HashSet<>(grantedScopes);
        granted.addAll(scopes);
        return new GoogleSignInAccount(id, displayName, photoUrl, granted);
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    /** The one-time code a server (here the stand-in FirebaseAuth) trades for this user. */
    public String getServerAuthCode() {
        return id == null ? null : "server-auth-code:" + id;
    }

    public Set<Scope> getGrantedScopes() {
        return new HashSet<>(grantedScopes);
    }
}
