/*
 * Handles incoming FCM cloud messages on the receiver thread: the listener registered with
 * FirebasePush gets the notification body first, then the thread blocks until Firebase's own
 * broadcast processing finishes and returns its result code. Notification dismissals become
 * intents that Firebase analytics may log.
 */
package com.renrovan.sdk.push.firebase;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.cloudmessaging.CloudMessage;
import com.google.android.gms.cloudmessaging.CloudMessagingReceiver;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FcmBroadcastProcessor;
import com.google.firebase.messaging.MessagingAnalytics;
import com.google.firebase.messaging.RemoteMessage;
import com.renrovan.sdk.debug.Debug;

import java.util.concurrent.ExecutionException;

// Receives FCM broadcasts, forwards the notification body to FirebasePush
// and hands the intent on to the Firebase broadcast processor.
public class TGSCloudMessagingReceiver extends CloudMessagingReceiver {

    /**
     * The context argument is not used; the intent carries only the action and the given extras.
     */
    private static Intent createServiceIntent(Context context, String action, Bundle extras) {
        return new Intent(action).putExtras(extras);
    }

    @Override
    protected int onMessageReceive(Context context, CloudMessage wrapperIntent) {
        Intent originalIntent = wrapperIntent != null ? wrapperIntent.getIntent() : null;
        Bundle originalData = originalIntent != null ? originalIntent.getExtras() : null;
        // An intent without extras skips the listener call but still goes to the broadcast
        // processor below.
        RemoteMessage remoteMessage = originalData != null ? new RemoteMessage(originalData) : null;
        RemoteMessage.Notification notification = remoteMessage != null ? remoteMessage.getNotification() : null;
        Debug.D("TGS cloud messaging on received. bodyMessage="
                + (notification != null ? notification.getBody() : null)
                + " intent=" + originalIntent + " bundle=" + originalData + " message=" + wrapperIntent);
        if (remoteMessage != null) {
            FirebasePush.getInstance().notifyMessageReceived(remoteMessage);
        }
        // wait for the broadcast processor and return its result code.
        int resultCode;
        try {
            // Tasks.await blocks this receiver thread until processing finishes; an interrupted or
            // failed task yields 500 instead.
            resultCode = Tasks.await(new FcmBroadcastProcessor(context).process(wrapperIntent.getIntent()));
        } catch (InterruptedException | ExecutionException e) {
            // report that the message could not be delivered to the service.
            Debug.D( " FirebaseMessaging Failed to send message to service." + e);
            resultCode = 500;
        }
        return resultCode;
    }

    @Override
    protected void onNotificationDismissed(Context context, Bundle extras) {
        // log the notification dismissal to analytics when enabled.
        Intent tempIntent = createServiceIntent(context, "com.google.firebase.messaging.NOTIFICATION_DISMISS", extras);
        if (MessagingAnalytics.shouldUploadScionMetrics(tempIntent)) {
            MessagingAnalytics.logNotificationDismiss(tempIntent);
        }
    }

}
