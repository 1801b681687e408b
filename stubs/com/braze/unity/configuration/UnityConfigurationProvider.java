/* Stand-in for the Braze Unity SDK's configuration: the Unity listener names, read from braze.xml. */
package com.braze.unity.configuration;

import android.content.Context;

import com.braze.configuration.CachedConfigurationProvider;

public class UnityConfigurationProvider extends CachedConfigurationProvider {
    public UnityConfigurationProvider(Context context) {
        super(context);
    }

    public String getInAppMessageListenerGameObjectName() {
        return getStringValue("com_braze_inapp_listener_game_object", null);
    }

    public String getInAppMessageListenerCallbackMethodName() {
        return getStringValue("com_braze_inapp_listener_method", null);
    }

    public String getContentCardsUpdatedListenerGameObjectName() {
        return getStringValue("com_braze_content_cards_listener_game_object", null);
    }

    public String getContentCardsUpdatedListenerCallbackMethodName() {
        return getStringValue("com_braze_content_cards_listener_method", null);
    }
}
