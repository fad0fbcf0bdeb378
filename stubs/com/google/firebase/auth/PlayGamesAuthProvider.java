/*
 * Stand-in for Firebase Authentication's PlayGamesAuthProvider: wraps a server auth code for
 * FirebaseAuth.signInWithCredential.
 */
package com.google.firebase.auth;

public class PlayGamesAuthProvider {

    public static AuthCredential getCredential(String serverAuthCode) {
        return new AuthCredential(serverAuthCode);
    }
}
