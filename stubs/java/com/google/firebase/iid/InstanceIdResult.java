/*
 * Stand-in for Firebase Cloud Messaging and Play services tasks, which are not served here.
 */
package com.google.firebase.iid;

public class InstanceIdResult {

    private final String mToken;

    InstanceIdResult(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}
