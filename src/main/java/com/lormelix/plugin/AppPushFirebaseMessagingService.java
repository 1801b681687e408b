/*
 * Receives Firebase push messages and tokens. Each incoming message goes to Braze first, and only
 * messages Braze does not claim reach Firebase's default handling. Each new token goes to the base
 * implementation and is then registered with Braze, but only when a Braze API key is configured.
 */
package com.lormelix.plugin;

import android.util.Log;

import com.braze.BrazeInternal;
import com.braze.configuration.BrazeConfigurationProvider;
import com.braze.push.BrazeFirebaseMessagingService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class AppPushFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = AppPushFirebaseMessagingService.class.getName();

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d(TAG, "onMessageReceived: " + message.getMessageId());
        // handleBrazeRemoteMessage returns false for messages that are not Braze pushes. Only
        // those messages reach the base implementation, so Braze pushes never do.
        if (!BrazeFirebaseMessagingService.handleBrazeRemoteMessage(this, message)) {
            // Handle non-Braze push notifications here
            // In this case, we literally do nothing and let the base implementation do its job.
            super.onMessageReceived(message);
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "onNewToken: " + token);
        super.onNewToken(token);
        // Pending runtime configuration is applied before the provider is built, so the API key
        // check below can see a key set at runtime.
        BrazeInternal.applyPendingRuntimeConfiguration(this);
        BrazeConfigurationProvider brazeConfiguration = new BrazeConfigurationProvider(this);
        CharSequence configuredApiKey = com.braze.Braze.getConfiguredApiKey(brazeConfiguration);
        // A null or zero-length key skips registration, and the token is only logged.
        if (configuredApiKey != null && configuredApiKey.length() != 0) {
            com.braze.Braze.getInstance(this).setRegisteredPushToken(token);
            Log.d(TAG, "Registered Braze push token! " +
                    "getRegisteredPushToken: " + com.braze.Braze.getInstance(this).getRegisteredPushToken()
            );
        } else {
            Log.d(TAG, "No configured API key, not registering token in onNewToken. Token: " + token);
        }
    }
}
