/*
 * Wraps the Braze SDK for the app and drives it through the application context. It marks content
 * cards dismissed, sets the user language, registers push tokens, and subscribes listeners to
 * in-app message and content card events. Every method fetches the SDK instance with getInstance
 * on each call rather than keeping it. Apart from setLanguage, each method checks isDisabled first
 * and only logs and returns when the SDK is disabled. The two subscriber fields outlive each call,
 * so repeated subscribeEvents calls reuse the same objects.
 */
package com.lormelix.plugin;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.braze.events.ContentCardsUpdatedEvent;
import com.braze.events.IEventSubscriber;
import com.braze.events.InAppMessageEvent;
import com.braze.unity.EventSubscriberFactory;
import com.braze.unity.configuration.UnityConfigurationProvider;

/**
 * Represents all braze communication from the Java side.
 */
public class Braze {
    private static final String TAG = Braze.class.getName();

    /**
     * Holds the application context rather than the activity, so this wrapper does not keep the
     * activity alive.
     */
    private final Context context;

    /**
     * Created on the first subscribeEvents call and kept, so later calls remove and re-add this
     * same object instead of a new one.
     */
    private IEventSubscriber<InAppMessageEvent> inAppMessageSubscriber;
    private IEventSubscriber<ContentCardsUpdatedEvent> contentCardsUpdatedSubscriber;

    public Braze(Activity activity) {
        this.context = activity.getApplicationContext();
    }

    public static boolean isDisabled()
    {
        return com.braze.Braze.isDisabled();
    }

    public void setContentCardDismissed(String contentCardId, boolean dismissed) {
        if (isDisabled()) {
            Log.d(TAG, "Cannot set content card as dismissed while Braze is disabled!");
            return;
        }
        // The card is rebuilt from the given string by deserializeContentCard, and the dismissed
        // flag is set on that card.
        com.braze.Braze.getInstance(context).deserializeContentCard(contentCardId).setDismissed(dismissed);
    }

    public void setLanguage(String language) {
        com.braze.Braze.getInstance(context).getCurrentUser().setLanguage(language);
    }

    public void setPushToken(String token) {
        if (isDisabled()) {
            Log.d(TAG, "Cannot set push token while Braze is disabled!");
            return;
        }
        com.braze.Braze.getInstance(this.context).setRegisteredPushToken(token);
        Log.d(TAG, "Registered Braze push token! " +
                "getRegisteredPushToken: " + com.braze.Braze.getInstance(this.context).getRegisteredPushToken()
        );
    }

    /**
     * Subscribes to the braze in-app message and content card update events.
     */
    public void subscribeEvents() {
        if (isDisabled()) {
            Log.d(TAG, "Cannot subscribe while Braze is disabled!");
            return;
        }
        com.braze.Braze brazeInstance = com.braze.Braze.getInstance(context);
        // The configuration supplies the GameObject and callback method names that the created
        // subscribers target, as the log lines below print.
        UnityConfigurationProvider brazeConfiguration = new UnityConfigurationProvider(context);

        // IAM events
        if (inAppMessageSubscriber == null) {
            inAppMessageSubscriber = EventSubscriberFactory.INSTANCE.createInAppMessageEventSubscriber(brazeConfiguration);
        }
        // Removing the subscriber before subscribing it means a second subscribeEvents call does
        // not register it twice, so each event is delivered once.
        brazeInstance.removeSingleSubscription(inAppMessageSubscriber, InAppMessageEvent.class);
        brazeInstance.subscribeToNewInAppMessages(inAppMessageSubscriber);
        Log.d(TAG, "Subscribed to InAppMessageEvent! " +
                "GameObject: " + brazeConfiguration.getInAppMessageListenerGameObjectName() +
                ", Method: " + brazeConfiguration.getInAppMessageListenerCallbackMethodName());

        // Content card updates
        if (contentCardsUpdatedSubscriber == null) {
            contentCardsUpdatedSubscriber = EventSubscriberFactory.INSTANCE.createContentCardsEventSubscriber(brazeConfiguration);
        }

        // The same remove-then-subscribe order keeps content card updates from being delivered
        // twice after repeated calls.
        brazeInstance.removeSingleSubscription(contentCardsUpdatedSubscriber, ContentCardsUpdatedEvent.class);
        brazeInstance.subscribeToContentCardsUpdates(contentCardsUpdatedSubscriber);
        Log.d(TAG, "Subscribed to ContentCardsUpdatedEvent! " +
                "GameObject: " + brazeConfiguration.getContentCardsUpdatedListenerGameObjectName() +
                ", Method: " + brazeConfiguration.getContentCardsUpdatedListenerCallbackMethodName());
    }
}
