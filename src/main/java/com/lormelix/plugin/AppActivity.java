/*
 * Runs the Unity player on the Braze base activity and hands notification-opening intents to
 * Firebase. onCreate discards any leftover player before the base class builds one. onNewIntent
 * checks each new intent's extras for a message id, forwards matching intents to
 * MessageForwardingService with the RECEIVE action, and always stores the intent with setIntent.
 */
package com.lormelix.plugin;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.braze.unity.BrazeUnityPlayerActivity;
import com.google.firebase.messaging.MessageForwardingService;
import com.unity3d.player.UnityPlayer;

/**
 * Activity class which forwards all notifications from a minimized app to the firebase MessageForwardingService.
 * Forwarding the message gives the firebase implementation a chance to handle the notification.
 */
public class AppActivity extends BrazeUnityPlayerActivity {
    private static final String EXTRA_MESSAGE_ID_KEY = "google.message_id";
    private static final String EXTRA_MESSAGE_ID_KEY_SERVER = "message_id";
    private static final String EXTRA_FROM = "google.message_id";
    private static final String TAG = AppActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "AppActivity created!");
        // Quit a leftover Unity player before the base class creates a new one
        if(mUnityPlayer != null) {
            mUnityPlayer.quit();
            mUnityPlayer = null;
        }
        // The base onCreate runs only after the cleanup above, so it always starts with
        // mUnityPlayer cleared.
        super.onCreate(savedInstanceState);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Forwarding the message to the MessageForwardingService:
        final Bundle extras = intent.getExtras();
        // Intents without extras skip forwarding but are still stored by setIntent below.
        if (extras != null) {
            final String from = extras.getString(EXTRA_FROM);
            String messageId = extras.getString(EXTRA_MESSAGE_ID_KEY);
            // Falls back to the plain message_id key when the google-prefixed key is absent.
            if (messageId == null) {
                messageId = extras.getString(EXTRA_MESSAGE_ID_KEY_SERVER);
            }
            if(from != null && messageId != null) {
                Intent forwardMessageIntent = new Intent(this, MessageForwardingService.class);
                forwardMessageIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
                // putExtras(intent) copies all of the original intent's extras, so the forwarded
                // intent carries the whole notification payload as well as its data URI.
                forwardMessageIntent.putExtras(intent);
                forwardMessageIntent.setData(intent.getData());
                MessageForwardingService.enqueueWork(this, forwardMessageIntent);
            }
        }
        // Without setIntent, getIntent would keep returning the intent the activity was first
        // started with.
        setIntent(intent);
    }
}
