package com.prinodex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stub.ServerStub;

/**
 * The README's start command, not part of the test run: the server stand-in on a loopback port,
 * and the app that -Dapp= names (app, astrologer or admin) launched in Robolectric as Android
 * does, with a login for the stand-in. It does Android's part, running the service the app starts,
 * prints what the app posts and opens while the service polls, and stops after 30 s.
 */
@RunWith(AppRunner.class)
public class Start {
    @Test public void run() throws Exception {
        String app = System.getProperty("app", "app");
        String kind = app.equals("astrologer") ? "a" : app.equals("admin") ? "m" : "u";
        ServerStub server = new ServerStub(Map.of("u1", "u", "a1", "a", "m1", "m"));
        server.event(kind + "1", "Welcome", "The app polls the server stand-in", "");
        Application ctx = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Robolectric.buildActivity(MainActivity.class, ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName())
            .putExtra("base", server.base()).putExtra("tok", kind + "1").putExtra("kind", kind)).setup();
        System.out.println("[host] launched " + ctx.getPackageName() + " logged in as " + kind + "1");
        NotifyService service = null;
        Set<Notification> seen = new HashSet<>();
        for (int s = 0; s < 30; s++) {
            if (s == 12) server.event(kind + "1", "New chat request", "Asha wants to chat", "chat-7");
            if (s == 20) server.event(kind + "1", "Payment received", "Rs 500 added", "");
            for (Intent i; (i = shadowOf(ctx).getNextStartedService()) != null; ) {
                System.out.println("[host] starting " + i.getComponent().getShortClassName());
                if (service == null) service = Robolectric.buildService(NotifyService.class, i).create().get();
                service.onStartCommand(i, 0, 1);
            }
            for (Intent i; (i = shadowOf(ctx).getNextStartedActivity()) != null; )
                System.out.println("[host] opened " + i + " " + i.getExtras());
            for (Notification n : shadowOf(nm).getAllNotifications())
                if (seen.add(n)) System.out.println("[host] notification on " + n.getChannelId() + ": "
                    + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1000);
        }
        if (service != null) service.onDestroy();
        server.stop();
    }
}
