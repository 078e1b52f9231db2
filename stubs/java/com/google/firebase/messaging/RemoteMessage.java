/*
 * Stand-in for Firebase Cloud Messaging and Play services tasks, which are not served here.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

/**
 * A message from its extras: "from", and for one with a notification "gcm.notification.title"
 * and "gcm.notification.body".
 */
public class RemoteMessage {

    private final Bundle mBundle;

    public RemoteMessage(Bundle bundle) {
        mBundle = bundle == null ? new Bundle() : bundle;
    }

    public String getFrom() {
        return mBundle.getString("from");
    }

    public Notification getNotification() {
        if (!mBundle.containsKey("gcm.notification.title") && !mBundle.containsKey("gcm.notification.body")) {
            return null;
        }
        return new Notification(mBundle.getString("gcm.notification.title"), mBundle.getString("gcm.notification.body"));
    }

    public static class Notification {
        private final String mTitle;
        private final String mBody;

        Notification(String title, String body) {
            mTitle = title;
            mBody = body;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }
    }
}
