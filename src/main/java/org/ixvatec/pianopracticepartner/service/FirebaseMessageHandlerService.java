/*
 * Logs Firebase Cloud Messaging activity: the current instance token on request, each newly issued
 * token, and the sender of every incoming message, plus the title and body when the message
 * carries a notification.
 */
package org.ixvatec.pianopracticepartner.service;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Logs received Firebase push notifications and instance tokens.
 */

public class FirebaseMessageHandlerService extends FirebaseMessagingService {

    public static final String TAG = "FirebaseMessaging";

    public FirebaseMessageHandlerService() {
    }

    /**
     * The token arrives asynchronously. The listener logs a warning with the exception if the task
     * failed, and otherwise logs the token.
     */
    public static void logInstanceToken() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Failed to get instanceId", task.getException());
                            return;
                        }
                        String token = task.getResult().getToken();
                        Log.d(TAG, "Firebase instance token is " + token);
                    }
                });
    }

    /**
     * Called when a token is issued. The token is only logged here and is not stored or sent
     * anywhere.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "New firebase instance token was received " + token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Data-only messages carry no notification payload
        if (remoteMessage.getNotification() == null) {
            Log.d(TAG, "Message received from " + remoteMessage.getFrom());
            return;
        }
        // Title and body come from the notification payload, which the check above guarantees is
        // present.
        Log.d(TAG, "Message received from " + remoteMessage.getFrom() + ": " + remoteMessage.getNotification().getTitle() + " - " + remoteMessage.getNotification().getBody());
    }
}
