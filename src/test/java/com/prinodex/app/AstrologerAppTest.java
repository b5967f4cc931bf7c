/*
 * Tests the astrologer build against the local ServerStub: polled request rings and their
 * once-per-chat limit, clearing rings for chats no longer pending, Accept and Reject from the
 * ring, the keep-alive alarm, recording upload, push-token registration, request and cancel
 * pushes, and the incoming screen. Polling tests log in as a1, start NotifyService by hand and
 * wait with waitFor, which also runs the main looper.
 */
package com.prinodex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(AppRunner.Astrologer.class)
public class AstrologerAppTest extends AppTest {
    // jobs 2 and 3
    @Test public void requestRingsWithAcceptAndRejectOncePerChat() throws Exception {
        // The title matches ServerStub's request pattern, so c1 also goes on a1's pending list and
        // the poll returns it.
        server.event("a1", "New chat request", "Asha wants to chat", "c1");
        login("a", "a1");
        start();
        waitFor("the ring", () -> posted(11) != null);
        assertTrue(server.log.contains("GET /a/notify?after=0 a1  -> 200"));
        Notification n = posted(11);
        assertEquals(NotifyService.RING, n.getChannelId());
        assertEquals("Accept", n.actions[0].title.toString());
        assertEquals("Reject", n.actions[1].title.toString());
        // FLAG_INSISTENT keeps the sound repeating until the notification is cancelled or the
        // notification shade is opened.
        assertTrue((n.flags & Notification.FLAG_INSISTENT) != 0);
        // A second request title for c1 right after the first must post nothing, while a
        // non-request title on the same chat goes to the plain channel.
        service.show(12, "New chat request", "again", "c1", "a");
        assertNull("one ring per chat in 2 minutes", posted(12));
        service.show(13, "Payment received", "", "c1", "a");
        assertEquals(NotifyService.CH, posted(13).getChannelId());
    }

    // job 4
    @Test public void requestsNoLongerPendingAreCleared() throws Exception {
        server.event("a1", "New chat request", "one", "c1");
        server.event("a1", "New video call request", "two", "c2");
        login("a", "a1");
        start();
        waitFor("both rings", () -> posted(12) != null);
        // With c1 off the list, the next poll's pending array holds only c2, so only c1's ring may
        // go.
        server.pending.get("a1").remove("c1");
        waitFor("the next poll clearing c1", () -> posted(11) == null);
        assertNotNull(posted(12));
        NotifyService.dismissRequest(app, "c2");
        assertNull(posted(12));
    }

    @Test public void reconcileSparesUntaggedRequestsUnlessNothingIsPending() {
        NotifyService s = Robolectric.buildService(NotifyService.class).create().get();
        // Ring 1 carries chat c1, request 2 is shown without a chat, and 3 is not a request. A
        // list naming only c9 clears the tagged ring and spares the untagged one; an empty list
        // then clears the untagged request too, but not the payment.
        s.ring(1, "New chat request", "", "c1", true);
        s.show(2, "New chat request", "");
        s.show(3, "Payment received", "");
        NotifyService.reconcileRequests(app, new JSONArray().put("c9"));
        assertNull(posted(1));
        assertNotNull(posted(2));
        NotifyService.reconcileRequests(app, new JSONArray());
        assertNull(posted(2));
        assertNotNull(posted(3));
    }

    // jobs 5 and 6
    @Test public void rejectAndAcceptFromTheNotification() throws Exception {
        server.event("a1", "New chat request", "", "c1");
        server.event("a1", "New chat request", "", "c2");
        login("a", "a1");
        start();
        waitFor("both rings", () -> posted(12) != null);
        // actions[1] is Reject; its saved intent goes back to the service as Android would deliver
        // it. The ring must be gone at once, while the reject reaches the server later.
        start(shadowOf(posted(11).actions[1].actionIntent).getSavedIntent());
        assertNull(posted(11));
        waitFor("the reject", () -> "/a/reject".equals(server.answers.get("c1")));

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // actions[0] is Accept and opens MainActivity; newIntent passes it through onNewIntent,
        // which dismisses c2 and posts /a/accept.
        main.newIntent(shadowOf(posted(12).actions[0].actionIntent).getSavedIntent());
        assertNull(posted(12));
        waitFor("the accept", () -> "/a/accept".equals(server.answers.get("c2")));
        assertTrue(server.pending.get("a1").isEmpty());
    }

    // job 7
    @Test public void keepAliveAlarmRestartsTheServiceWhileLoggedIn() {
        login("a", "a1");
        start();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The alarm's saved intent targets BootReceiver. Since the receiver then starts the
        // service, that intent carries one of the two actions it accepts.
        Intent fired = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(BootReceiver.class.getName(), fired.getComponent().getClassName());
        new BootReceiver().onReceive(app, fired);
        assertEquals(NotifyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        prefs().edit().remove("tok").apply();
        new BootReceiver().onReceive(app, fired);
        assertNull(shadowOf(app).getNextStartedService());
    }

    // job 8
    @Test public void recordingsAreUploadedAndDroppedOnceTaken() throws Exception {
        File dir = new File(app.getFilesDir(), "recs");
        dir.mkdirs();
        Files.write(new File(dir, "r1.m4a").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(dir, "r2.m4a").toPath(), new byte[]{4, 5});
        // "refused" is no account, so ServerStub answers 401 and both files must stay.
        login("a", "refused");
        RecStore.sync(app);
        assertEquals(2, dir.list().length);
        login("a", "a1");
        // With a valid login, the service's polls upload the files; RecStore deletes each file
        // only after a 200.
        start();
        waitFor("the folder emptied", () -> dir.list().length == 0);
        assertArrayEquals(new byte[]{1, 2, 3}, server.recs.get("r1.m4a"));
        assertArrayEquals(new byte[]{4, 5}, server.recs.get("r2.m4a"));
    }

    // job 9 as the astrologer
    @Test public void pushTokenIsRegisteredForTheAstrologer() throws Exception {
        login("a", "a1");
        // ServerStub accepts kind a only on paths under /a/, and stores push tokens only on paths
        // ending /push/register. So this test expects the astrologer to register on such a path,
        // using X-Atok.
        Robolectric.setupService(KripaMsgService.class).onNewToken("push-token-0123456789");
        waitFor("the token at the server", () -> "push-token-0123456789".equals(server.pushTokens.get("a1")));
    }

    // job 10, and a cancel push closing the alert (job 11)
    @Test public void requestPushAlertsOnlyWhileStillPending() {
        server.event("a1", "New chat request", "", "c1");
        login("a", "a1");
        KripaMsgService msg = Robolectric.setupService(KripaMsgService.class);
        // c2 is not on the server's pending list, so this request push must post no alert.
        msg.onMessageReceived(push("request", "c2", "New chat request"));
        assertNull("no longer pending", posted(IncomingActivity.nid("c2")));
        msg.onMessageReceived(push("confirm", "c1", "Accepted"));
        assertNull("confirmations are for the user", posted(IncomingActivity.nid("c1")));
        msg.onMessageReceived(push("request", "c1", "New chat request"));
        Intent alert = shadowOf(posted(IncomingActivity.nid("c1")).fullScreenIntent).getSavedIntent();
        assertEquals(IncomingActivity.class.getName(), alert.getComponent().getClassName());

        IncomingActivity a = Robolectric.buildActivity(IncomingActivity.class, alert).setup().get();
        msg.onMessageReceived(push("cancel", "c1", ""));
        // Idling the main looper lets the cancel reach the open screen before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(posted(IncomingActivity.nid("c1")));
        assertTrue(a.isFinishing());

        // With the server gone the pending check fails, and the request is alerted anyway.
        server.stop();
        msg.onMessageReceived(push("request", "c3", "New chat request"));
        assertNotNull("when the server can't tell, the request stands", posted(IncomingActivity.nid("c3")));
    }

    // job 11
    @Test public void incomingScreenRejectsAtTheServer() throws Exception {
        server.event("a1", "New video call request", "", "c1");
        login("a", "a1");
        // exp is set a minute ahead, and the screen is then expected to show a remaining-time
        // line.
        Intent i = IncomingActivity.intent(app, "c1", "video", "Asha", null, false, false).putExtra("exp", System.currentTimeMillis() + 60000);
        IncomingActivity a = Robolectric.buildActivity(IncomingActivity.class, i).setup().get();
        assertTrue(shows(a, "VIDEO CALL"));
        assertTrue(shows(a, "Incoming video call"));
        assertTrue(shows(a, "Remaining time"));
        // tap looks views up by content description, so the button needs "Reject" as its
        // description.
        tap(a, "Reject");
        waitFor("the screen closing", a::isFinishing);
        assertEquals("/a/reject", server.answers.get("c1"));
    }

    @Test public void incomingScreenHandsAcceptToTheAppAndClosesAfter90s() {
        ShadowChoreographer.setPaused(true);   // no frames run, so the endless pulse is still on
        ActivityController<IncomingActivity> ac = Robolectric.buildActivity(IncomingActivity.class,
            IncomingActivity.intent(app, "c2", "echat", "Asha", null, false, false)).setup();
        IncomingActivity a = ac.get();
        assertTrue(shows(a, "EMERGENCY CHAT"));
        // Accept hands the chat to MainActivity with act acc, and MainActivity's handle makes the
        // server call.
        tap(a, "Accept");
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("acc", next.getStringExtra("act"));
        assertEquals("c2", next.getStringExtra("chat"));
        assertTrue(a.isFinishing());
        ac.destroy();
        assertEquals("the pulse stops with the screen", 0, ValueAnimator.getCurrentAnimationsCount());

        IncomingActivity b = Robolectric.buildActivity(IncomingActivity.class,
            IncomingActivity.intent(app, "c3", "call", "Asha", null, false, false)).setup().get();
        // The screen must still be open at 45 s and finished by 90 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        assertFalse(b.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        assertTrue(b.isFinishing());
    }
}
