/*
 * Tests the user build against the local ServerStub: a launch storing a login and starting
 * polling, quiet posting of polled events, an unknown token, push-token registration, confirm
 * pushes and the confirmation screen. Tests log in as u1 and wait through waitFor, which also runs
 * the main looper.
 */
package com.prinodex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppRunner.class)
public class UserAppTest extends AppTest {
    // job 1
    @Test public void launchStoresTheLoginAndStartsPolling() throws Exception {
        Intent launch = new Intent(app, MainActivity.class).putExtra("base", server.base()).putExtra("tok", "u1").putExtra("kind", "u");
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        assertEquals("u1", prefs().getString("tok", ""));
        // Robolectric records the start request; start(svc) does Android's part of running it.
        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(NotifyService.class.getName(), svc.getComponent().getClassName());
        start(svc);
        // Log lines read method, path?query, token, body and code; a GET's empty body leaves two
        // spaces after u1.
        waitFor("a poll", () -> server.log.contains("GET /notify?after=0 u1  -> 200"));
    }

    @Test public void launchWithoutLoginStartsNothing() {
        // There are no login extras and nothing stored, so handle's check fails and no service
        // start is recorded.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shadowOf(app).getNextStartedService());
    }

    // job 2, and the user app arms no keep-alive (job 7)
    @Test public void pollPostsEachEventQuietlyAndMovesLast() throws Exception {
        server.event("u1", "Hello", "first", "");
        server.event("u1", "Chat accept kar li", "second", "c1");
        // This event gets id 3 but belongs to a1, so u1's poll neither gets it nor counts it in
        // upto, which stays 2.
        server.event("a1", "New chat request", "for another login", "c2");
        login("u", "u1");
        start();
        waitFor("last at upto", () -> prefs().getLong("last", 0) == 2);
        assertEquals(200, prefs().getInt("poll_code", 0));
        assertEquals("Hello", posted(11).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("second", posted(12).extras.getString(Notification.EXTRA_TEXT));
        assertNull(posted(13));
        // The service's foreground notification sits on the BG channel, whose importance is
        // expected to be minimum.
        assertEquals(NotifyService.BG, shadowOf(service).getLastForegroundNotification().getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_MIN, nm().getNotificationChannel(NotifyService.BG).getImportance());
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test public void unknownTokenIsDroppedAndTheServiceStops() throws Exception {
        login("u", "nobody");
        start();
        // "nobody" is no account, so the poll gets 401; the service is expected to drop tok, keep
        // 401 in poll_code and stop itself.
        waitFor("tok dropped", () -> !prefs().contains("tok"));
        assertEquals(401, prefs().getInt("poll_code", 0));
        waitFor("the service stopping", () -> shadowOf(service).isStoppedBySelf());
    }

    // job 9
    @Test public void pushTokenIsRegisteredOncePerTokenAndLogin() throws Exception {
        login("u", "u1");
        KripaMsgService msg = Robolectric.setupService(KripaMsgService.class);
        msg.onNewToken("push-token-0123456789");
        waitFor("the token at the server", () -> prefs().contains("fcm_sent"));
        assertEquals("push-token-0123456789", server.pushTokens.get("u1"));
        // The same token again with the same login must cause no second POST; the short sleep
        // gives a stray request time to show in the log.
        msg.onNewToken("push-token-0123456789");
        Thread.sleep(300);
        assertEquals(1, server.log.stream().filter(l -> l.startsWith("POST /push/register")).count());
        // No FirebaseApp is set up under Robolectric, so ensure is expected to record an error
        // naming it in push_err.
        PushReg.ensure(app);
        assertTrue(prefs().getString("push_err", ""), prefs().getString("push_err", "").contains("FirebaseApp"));
    }

    // job 10, and KripaApp as the push service asks it
    @Test public void confirmPushAlertsTheUserOncePerChat() {
        login("u", "u1");
        KripaMsgService msg = Robolectric.setupService(KripaMsgService.class);
        msg.onMessageReceived(push("request", "c1", "New chat request"));
        assertNull("requests are for the astrologer", posted(IncomingActivity.nid("c1")));
        msg.onMessageReceived(push("confirm", "c2", "Astrologer accepted"));
        Notification n = posted(IncomingActivity.nid("c2"));
        assertTrue(shadowOf(n.fullScreenIntent).getSavedIntent().getBooleanExtra("confirm", false));
        assertNull("not started while the app is not in front", shadowOf(app).getNextStartedActivity());
        // Clearing all notifications first means a missing alert below comes from the
        // once-per-chat rule, not a leftover.
        nm().cancelAll();
        msg.onMessageReceived(push("confirm", "c2", "Astrologer accepted"));
        assertNull("one alert per chat in 2 minutes", posted(IncomingActivity.nid("c2")));
        // A started MainActivity raises KripaApp's started count to 1, so isForeground is true and
        // the c3 confirm opens IncomingActivity directly.
        Robolectric.buildActivity(MainActivity.class).setup();
        msg.onMessageReceived(push("confirm", "c3", "Astrologer accepted"));
        assertEquals(IncomingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    // job 12
    @Test public void confirmationScreenConfirmsAndOpensTheApp() throws Exception {
        login("u", "u1");
        IncomingActivity a = Robolectric.buildActivity(IncomingActivity.class,
            IncomingActivity.intent(app, "c5", "video", "Asha", null, false, true)).setup().get();
        assertTrue(shows(a, "accepted your video call"));
        tap(a, "Accept");
        waitFor("the screen closing", a::isFinishing);
        assertEquals("/chat/confirm", server.answers.get("c5"));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        IncomingActivity b = Robolectric.buildActivity(IncomingActivity.class,
            IncomingActivity.intent(app, "c6", "chat", "Asha", null, false, true)).setup().get();
        assertFalse(b.isFinishing());
        // This screen is gone within 45 s, whereas the astrologer's incoming screen stays open
        // past 45 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        assertTrue(b.isFinishing());
    }
}
