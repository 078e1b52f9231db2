/*
 * Stand-in for Firebase Cloud Messaging and Play services tasks, which are not served here.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/**
 * The instance is made once per process, with a random token.
 */
public class FirebaseInstanceId {

    private static FirebaseInstanceId sInstance;

    /**
     * The token is new in each process, where Firebase keeps one across launches.
     */
    private final InstanceIdResult mResult = new InstanceIdResult(UUID.randomUUID().toString());

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseInstanceId();
        }
        return sInstance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return new Task<>(mResult);
    }
}
