/*
 * Stand-in for Firebase Authentication's FirebaseUser: the user the stand-in FirebaseAuth signed in.
 */
package com.google.firebase.auth;

public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
