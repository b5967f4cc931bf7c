package com.prinodex.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stub.ServerStub;

/** What the tests of each app share: the server stand-in with one account of each kind, the login, and Android's part of starting the service. */
public abstract class AppTest {
    ServerStub server;
    Application app;
    NotifyService service;

    @Before public void startServer() throws Exception {
        server = new ServerStub(Map.of("u1", "u", "a1", "a", "m1", "m"));
        app = RuntimeEnvironment.getApplication();
    }

    @After public void stopAll() {
        if (service != null) service.onDestroy();   // ends the poll loop
        server.stop();
    }

    SharedPreferences prefs() { return app.getSharedPreferences("bv", Context.MODE_PRIVATE); }

    void login(String kind, String tok) { prefs().edit().putString("base", server.base()).putString("tok", tok).putString("kind", kind).apply(); }

    NotificationManager nm() { return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE); }

    Notification posted(int id) { return shadowOf(nm()).getNotification(id); }

    /** Does Android's part: runs NotifyService as the intent asks. */
    NotifyService start(Intent i) {
        if (service == null) service = Robolectric.buildService(NotifyService.class, i).create().get();
        service.onStartCommand(i, 0, 1);
        return service;
    }

    NotifyService start() { return start(new Intent(app, NotifyService.class)); }

    /** The push service's part: a message as it would deliver it. */
    static RemoteMessage push(String type, String chat, String title) {
        return new RemoteMessage.Builder("app").addData("type", type).addData("chat", chat).addData("title", title).build();
    }

    /** Taps the view with this caption, as a person would. */
    static void tap(Activity a, String caption) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, caption, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
    }

    static boolean shows(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /** Waits up to 15 s (the longest gap between two polls is 10 s), running the main looper meanwhile. */
    static void waitFor(String what, BooleanSupplier ok) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !ok.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
