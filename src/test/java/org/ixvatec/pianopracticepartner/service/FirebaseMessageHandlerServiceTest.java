/*
 * Checks that the messaging intent resolves to FirebaseMessageHandlerService and that the service
 * logs under its TAG. It must log each message with its sender and an optional title and body,
 * each new token, and the current instance token requested through logInstanceToken. The log order
 * must match the order of the calls.
 */
package org.ixvatec.pianopracticepartner.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.ixvatec.pianopracticepartner.AppHarness;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

public class FirebaseMessageHandlerServiceTest extends AppHarness {

    private static List<String> logged() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(FirebaseMessageHandlerService.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static void deliver(Intent intent) {
        // Creates the service with the given intent and calls onStartCommand with flags 0 and
        // start id 1.
        Robolectric.buildService(FirebaseMessageHandlerService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void messagesAndTokensAreLogged() {
        // Resolving MESSAGING_EVENT within the app's own package shows that the manifest registers
        // this service for it.
        Intent registered = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(FirebaseMessageHandlerService.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveService(registered, 0).serviceInfo.name);

        deliver(new Intent(registered).putExtra("from", "sender")
                .putExtra("gcm.notification.title", "New pieces").putExtra("gcm.notification.body", "Grade 3 is out"));
        // A message without a notification title or body logs only its sender.
        deliver(new Intent(registered).putExtra("from", "sender"));
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "abc"));
        FirebaseMessageHandlerService.logInstanceToken();
        // The instance token is expected as the fourth entry, after the three delivered intents,
        // once idle has run.
        idle(10);

        List<String> messages = logged();
        assertEquals("Message received from sender: New pieces - Grade 3 is out", messages.get(0));
        assertEquals("Message received from sender", messages.get(1));
        assertEquals("New firebase instance token was received abc", messages.get(2));
        // Only the token's shape is checked: 36 characters of lowercase hex digits and hyphens.
        assertTrue(messages.get(3).matches("Firebase instance token is [0-9a-f-]{36}"));
    }
}
