/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging. There is no messaging server here:
 * the registration token is a random id made once per process, and messages reach
 * RPPNotificationService only through a test's own onMessageReceived call.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
