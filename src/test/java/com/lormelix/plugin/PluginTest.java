/*
 * Robolectric tests that run the plugin's AppActivity, AppPushFirebaseMessagingService and Braze
 * wrapper against the Braze Android SDK, checking results through logcat, shadowed services and
 * notifications, the SDK's cache and a local HTTP server. Content-card tests start from
 * startBraze, which brings up the loopback endpoint, turns content cards on, configures the SDK,
 * stores one card and only then sets up the activity. tearDown wipes SDK data and stops the
 * endpoint so no test sees another's state. The SDK works on background threads, so idleUntil
 * polls with sleeps while draining the main looper.
 */
package com.lormelix.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.braze.BrazeInternal;
import com.braze.configuration.BrazeConfig;
import com.braze.configuration.RuntimeAppConfigurationProvider;
import com.braze.unity.BrazeUnityPlayerActivity;
import com.google.firebase.messaging.MessageForwardingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Built but not set up, so a test can change the activity before setup() runs its lifecycle.
     */
    private final ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class);
    /**
     * Filled from the HTTP server's thread; the blocking queue lets a test wait for a request with
     * a timeout.
     */
    private final LinkedBlockingQueue<String> sent = new LinkedBlockingQueue<>();
    /**
     * Null unless startBraze ran; tearDown checks this.
     */
    private HttpServer endpoint;
    /**
     * JSON of the stored card; later assertions expect this exact string back from the SDK and in
     * the Unity message.
     */
    private String card;

    /**
     * Only message texts for one tag, in logging order, so tests can compare whole sequences.
     */
    private static List<String> log(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /**
     * Fully qualified because Braze in this package is the plugin's wrapper, not the SDK.
     */
    private com.braze.Braze sdk() {
        return com.braze.Braze.getInstance(app);
    }

    /** Braze works off the main thread. */
    private static void idleUntil(BooleanSupplier done, int tenthsOfSecond) throws InterruptedException {
        // Checks done before each sleep, so it returns at once if already true; on timeout it just
        // returns, leaving the caller's assertion to fail. For example, 50 gives at most about 5
        // seconds.
        for (int i = 0; i < tenthsOfSecond && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Content cards on (the server's part), a card and a loopback endpoint. */
    private Braze startBraze() throws Exception {
        // Port 0 lets the system pick a free port, read back when building the endpoint URL.
        endpoint = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Records each request body and answers 200 with an empty body, enough for the SDK to
        // treat the send as done.
        endpoint.createContext("/api/v3/data", exchange -> {
            sent.add(new String(exchange.getRequestBody().readAllBytes()));
            exchange.sendResponseHeaders(200, 0);
            exchange.close();
        });
        endpoint.start();
        // commit() writes synchronously, so the server-config flag is stored before configure()
        // reads it.
        app.getSharedPreferences("com.braze.storage.server_config.00000000-0000-0000-0000-000000000000", 0)
                .edit().putBoolean("content_cards_enabled", true).commit();
        com.braze.Braze.configure(app, new BrazeConfig.Builder()
                .setCustomEndpoint("http://127.0.0.1:" + endpoint.getAddress().getPort()).build());
        // Waits up to about 5 seconds for the card cache to exist before a card is added to it.
        idleUntil(() -> sdk().getCachedContentCards() != null, 50);
        long now = System.currentTimeMillis() / 1000;
        // Times are in seconds; the second is 600 seconds after the first.
        card = "{\"id\":\"c1\",\"tp\":\"text_announcement\",\"ds\":\"Chest\",\"ca\":" + now + ",\"ea\":" + (now + 600) + "}";
        BrazeInternal.addSerializedContentCardToStorage(app, card, null);
        // The activity is set up only after the SDK is configured and the card stored.
        return new Braze(controller.setup().get());
    }

    @After
    public void tearDown() {
        com.braze.Braze.wipeData(app);
        if (endpoint != null) {
            endpoint.stop(0);
        }
    }

    @Test
    public void launchQuitsLeftoverPlayerBeforeMakingNew() throws Exception {
        // Planting a player before setup stands for a leftover one; clearing the log drops its own
        // "started" line, so only setup's quit-then-start order is compared.
        Field player = BrazeUnityPlayerActivity.class.getDeclaredField("mUnityPlayer");
        player.setAccessible(true);
        player.set(controller.get(), new UnityPlayer(controller.get()));
        ShadowLog.clear();
        controller.setup();
        assertEquals(List.of("UnityPlayer quit", "UnityPlayer started"), log("Unity"));
    }

    @Test
    public void newIntentIsKeptAndForwardedOnlyWithGoogleMessageId() {
        controller.setup();
        // Neither an intent without extras nor one with the plain message_id key may start a
        // service, yet each still becomes the activity's intent.
        for (Intent intent : new Intent[] {new Intent(), new Intent().putExtra("message_id", "m1")}) {
            controller.newIntent(intent);
            // getNextStartedService removes what it returns, so each check sees only that intent's
            // effect.
            assertNull(shadowOf(controller.get()).getNextStartedService());
            assertSame(intent, controller.get().getIntent());
        }
        // With google.message_id the intent is forwarded as a RECEIVE intent keeping extras and
        // data, while the activity keeps the original object.
        Intent intent = new Intent().setData(Uri.parse("lormelix://chest")).putExtra("google.message_id", "m1").putExtra("t", "Hi");
        controller.newIntent(intent);
        Intent forwarded = shadowOf(controller.get()).getNextStartedService();
        assertEquals(MessageForwardingService.class.getName(), forwarded.getComponent().getClassName());
        assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.getAction());
        assertEquals("m1 Hi", forwarded.getStringExtra("google.message_id") + " " + forwarded.getStringExtra("t"));
        assertEquals(intent.getData(), forwarded.getData());
        assertSame(intent, controller.get().getIntent());
    }

    @Test
    public void brazePushIsShownAndOtherPushIsNot() throws Exception {
        // Needed for notifications to be posted on newer API levels.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        AppPushFirebaseMessagingService service = Robolectric.setupService(AppPushFirebaseMessagingService.class);
        Bundle data = new Bundle();
        data.putString("t", "Chest ready");
        data.putString("a", "Come back");
        service.onMessageReceived(new RemoteMessage(data));
        // The second message differs only by the _ab key; the test expects exactly one
        // notification, carrying t as title and a as text.
        data.putString("_ab", "true");
        service.onMessageReceived(new RemoteMessage(data));
        // Waits the full 3 seconds for a second notification that must not appear, then checks the
        // count.
        idleUntil(() -> notifications.size() > 1, 30);
        assertEquals(1, notifications.size());
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Chest ready", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void newTokenIsRegisteredOnlyWithApiKey() {
        Robolectric.setupService(AppPushFirebaseMessagingService.class).onNewToken("fcm-token");
        assertEquals("fcm-token", sdk().getRegisteredPushToken());
        // An empty API key written through runtime configuration makes the service skip
        // registration and only log the token.
        new RuntimeAppConfigurationProvider(app).writeString("com_braze_api_key", "");
        Robolectric.setupService(AppPushFirebaseMessagingService.class).onNewToken("other-token");
        assertTrue(log(AppPushFirebaseMessagingService.class.getName())
                .contains("No configured API key, not registering token in onNewToken. Token: other-token"));
    }

    @Test
    public void dismissedCardLeavesCachedCards() throws Exception {
        Braze braze = startBraze();
        assertEquals(1, sdk().getCachedContentCards().size());
        // Dismissing by the card's JSON empties the cache.
        braze.setContentCardDismissed(card, true);
        assertEquals(List.of(), sdk().getCachedContentCards());
    }

    @Test
    public void languageAndPushTokenAreHeldAndSent() throws Exception {
        Braze braze = startBraze();
        braze.setLanguage("de");
        braze.setPushToken("t");
        assertEquals("t", sdk().getRegisteredPushToken());
        sdk().requestImmediateDataFlush();
        // Waits up to 20 seconds for the flush to reach the loopback handler.
        String request = sent.poll(20, TimeUnit.SECONDS);
        assertTrue(request, request.contains("\"language\":\"de\"") && request.contains("\"push_token\":\"t\""));
    }

    @Test
    public void contentCardsReachUnityOnceAfterRepeatedSubscribe() throws Exception {
        Braze braze = startBraze();
        braze.subscribeEvents();
        braze.subscribeEvents();
        // done is always false, so this idles a full second for both subscriptions to take effect.
        idleUntil(() -> false, 10);
        ShadowLog.clear();
        sdk().requestContentCardsRefreshFromCache();
        idleUntil(() -> !log("Unity").isEmpty(), 100);
        // A single message proves the second subscribe added no duplicate listener.
        assertEquals(List.of("BrazeContentCards.OnContentCardsUpdated: [" + card + "]"), log("Unity"));
    }

    @Test
    public void disabledSdkOnlyLogs() throws Exception {
        Braze braze = startBraze();
        com.braze.Braze.disableSdk(app);
        ShadowLog.clear();
        braze.setContentCardDismissed(card, true);
        braze.setPushToken("t");
        braze.subscribeEvents();
        // Each call logs its own message under the wrapper's class name, in call order.
        assertEquals(List.of("Cannot set content card as dismissed while Braze is disabled!",
                "Cannot set push token while Braze is disabled!", "Cannot subscribe while Braze is disabled!"),
                log(Braze.class.getName()));
    }
}
