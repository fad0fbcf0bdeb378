/*
 * Stand-in for Firebase Authentication's FirebaseAuth. Signed out until a credential is traded:
 * a Play Games credential signs in only with the server auth code of the Google account that a
 * test signed in (stand-in GoogleSignIn), and the Firebase user then takes that account's id.
 */
package com.google.firebase.auth;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        FirebaseApp.getInstance();
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(FirebaseApp.getInstance().getApplicationContext());
        if (account == null || credential.serverAuthCode == null || !credential.serverAuthCode.equals(account.getServerAuthCode()))
            return Tasks.forException(new FirebaseException("The credential does not match a signed-in account"));
        FirebaseUser user = new FirebaseUser(account.getId());
        currentUser = user;
        return Tasks.forResult(() -> user);
    }
}
