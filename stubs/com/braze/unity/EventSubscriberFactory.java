/* Stand-in for the Braze Unity SDK's subscribers: each sends its event's JSON to the configured GameObject. */
package com.braze.unity;

import com.braze.events.ContentCardsUpdatedEvent;
import com.braze.events.IEventSubscriber;
import com.braze.events.InAppMessageEvent;
import com.braze.models.cards.Card;
import com.braze.unity.configuration.UnityConfigurationProvider;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;

public final class EventSubscriberFactory {
    public static final EventSubscriberFactory INSTANCE = new EventSubscriberFactory();

    public IEventSubscriber<InAppMessageEvent> createInAppMessageEventSubscriber(UnityConfigurationProvider config) {
        return event -> UnityPlayer.UnitySendMessage(config.getInAppMessageListenerGameObjectName(),
                config.getInAppMessageListenerCallbackMethodName(), event.getInAppMessage().forJsonPut().toString());
    }

    public IEventSubscriber<ContentCardsUpdatedEvent> createContentCardsEventSubscriber(UnityConfigurationProvider config) {
        return event -> {
            JSONArray cards = new JSONArray();
            for (Card card : event.getAllCards()) {
                cards.put(card.forJsonPut());
            }
            UnityPlayer.UnitySendMessage(config.getContentCardsUpdatedListenerGameObjectName(),
                    config.getContentCardsUpdatedListenerCallbackMethodName(), cards.toString());
        };
    }
}
