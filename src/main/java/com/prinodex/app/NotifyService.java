package com.prinodex.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

// Light foreground service that polls the server for new pushes and posts
// Android notifications -> message alerts even when the app is closed.
public class NotifyService extends Service {
    static final String CH = "bv_msgs"; // message/general notifications (high importance)
    // Rings on their own high-importance channel.
    static final String RING = "bv_ring3";
    /**
     * Astrologer behaviour (alarms, wake lock) depends only on the package name.
     */
    static boolean isAstro(Context c) { return c.getPackageName().equals("com.prinodex.astrologer"); }
    // Background channel for the foreground-service notification: minimal importance, no badge.
    static final String BG = "bv_bg2";
    PowerManager.WakeLock wakeLock;
    volatile boolean running = false;

    // Restart via an AlarmManager broadcast to BootReceiver (astrologer only).
    static void arm(Context c, long delayMs) {
        try {
            if (!isAstro(c)) return;
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            Intent it = new Intent(c, BootReceiver.class).setAction("com.prinodex.KEEPALIVE");
            PendingIntent pi = PendingIntent.getBroadcast(c, 77, it, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Re-setting an alarm with the same PendingIntent (code 77) replaces the pending one.
            // Each poll therefore pushes the deadline forward, and it fires only if polling stops.
            // ELAPSED_REALTIME ignores wall-clock changes, and AllowWhileIdle lets it fire in
            // Doze.
            am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMs, pi);
        } catch (Exception ignored) {}
    }
    /**
     * Swiping the app from recents schedules a restart 3 s later (astrologer only, enforced in
     * arm).
     */
    @Override public void onTaskRemoved(Intent root) { arm(this, 3000); super.onTaskRemoved(root); }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Register the FCM token natively (PushReg.ensure, looked up by reflection).
        try { Method m = Class.forName("com.prinodex.app.PushReg").getDeclaredMethod("ensure", Context.class); m.setAccessible(true); m.invoke(null, this); } catch (Throwable ignored) {}
        // The start timestamp is stored under "svc_start" in the "bv" preferences.
        try { getSharedPreferences("bv", MODE_PRIVATE).edit().putLong("svc_start", System.currentTimeMillis()).apply(); } catch (Throwable ignore) {}
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel msgs = new NotificationChannel(CH, "Notifications", NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(msgs);
            // Removes the channel id "bv_bg" so only BG serves as the background channel.
            try { nm.deleteNotificationChannel("bv_bg"); } catch (Exception ignored) {}
            // Minimal importance, no badge, secret on the lockscreen, silent.
            NotificationChannel bg = new NotificationChannel(BG, "Background (can be hidden)", NotificationManager.IMPORTANCE_MIN);
            bg.setShowBadge(false);
            bg.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            bg.setSound(null, null); bg.enableVibration(false);
            nm.createNotificationChannel(bg);
        }
        // Keep this notification deliberately quiet: background channel + setOnlyAlertOnce.
        Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? new Notification.Builder(this, BG) : new Notification.Builder(this);
        b.setContentTitle("Kripa Astro").setContentText("Ready for notifications")
         .setSmallIcon(android.R.drawable.ic_dialog_info).setOngoing(true).setOnlyAlertOnce(true)
         .setShowWhen(false).setVisibility(Notification.VISIBILITY_SECRET).setCategory(Notification.CATEGORY_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) b.setPriority(Notification.PRIORITY_MIN);
        try {
            // If startForeground throws, the catch below records the error and returns
            // START_NOT_STICKY so the system does not restart the service.
            startForeground(1, b.build());
            // The admin package ignores the Reject action.
            if (!getPackageName().equals("com.prinodex.admin") && intent != null && "REJ".equals(intent.getAction())) {
                final String rchat = intent.getStringExtra("chat");
                // A missing "nid" extra falls back to 0.
                nm.cancel(intent.getIntExtra("nid", 0));
                // onStartCommand runs on the main thread, where network calls throw, so the POST
                // runs on its own thread.
                new Thread(new Runnable() { public void run() { postJson("/a/reject", "{\"chat\":\"" + rchat + "\"}"); } }).start();
            }
            // Keep-alive: astro only arms the watchdog.
            if (isAstro(this)) arm(this, 3 * 60 * 1000);
            // Keep the CPU awake for the astrologer so polling continues with the screen off.
            // Partial lock = CPU on, screen off. Freed in onDestroy.
            try {
                if (isAstro(this)) {
                    // Not reference-counted, so a single release in onDestroy frees it no matter
                    // how often onStartCommand ran.
                    if (wakeLock == null) { PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE); wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "kripa:online"); wakeLock.setReferenceCounted(false); }
                    if (!wakeLock.isHeld()) wakeLock.acquire();
                }
            } catch (Exception ignored) {}
            // The flag stops repeated onStartCommand calls from starting a second poll thread. It
            // is volatile so onDestroy's false is seen by the loop thread.
            if (!running) { running = true; new Thread(new Runnable(){ public void run(){ loop(); } }).start(); }
            return START_STICKY;
        } catch (Exception e) {
            // The exception text is capped at 120 characters before it is stored.
            try { getSharedPreferences("bv", MODE_PRIVATE).edit().putString("svc_err", String.valueOf(e).substring(0, Math.min(120, String.valueOf(e).length()))).apply(); } catch (Throwable ignore) {}
            stopSelf();
            return START_NOT_STICKY;
        }
    }

    @Override public void onDestroy() {
        running = false;
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Exception ignored) {}
        // Astrologer still logged in: restart in 5s.
        if (isAstro(this) && getSharedPreferences("bv", MODE_PRIVATE).getString("tok", "").length() > 0) {
            // Restart is scheduled only while a token is stored, so a logout or a 401 lets the
            // service stay stopped.
            arm(this, 5000);
        }
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    void loop() {
        // Runs until stopSelf() when there's no stored base or token.
        SharedPreferences p = getSharedPreferences("bv", MODE_PRIVATE);
        while (running) {
            HttpURLConnection c = null;
            try {
                String base = p.getString("base", "");
                String tok = p.getString("tok", "");
                String kind = p.getString("kind", "u");
                // ADMIN: always poll as kind "m"
                if (getPackageName().equals("com.prinodex.admin")) {
                    // The admin package persists kind "m" so other readers of "kind" see it too.
                    if (!"m".equals(p.getString("kind", ""))) p.edit().putString("kind", "m").apply();
                    kind = "m";
                }
                // Ending the loop here stops the service. onDestroy re-arms only while a token is
                // still stored.
                if (base.length() == 0 || tok.length() == 0) { stopSelf(); return; }
                // Re-arm the watchdog for the astrologer
                if (kind.equals("a")) arm(this, 3 * 60 * 1000);
                // Sync recordings first
                if (kind.equals("a")) RecStore.sync(this);
                long last = p.getLong("last", 0);
                String notifyPath = kind.equals("m") ? "/adm/notify" : kind.equals("a") ? "/a/notify" : "/notify";
                URL url = new URL(base + notifyPath + "?after=" + last);
                c = (HttpURLConnection) url.openConnection();
                c.setConnectTimeout(10000); c.setReadTimeout(15000);
                // Only kind "u" sends X-Tok. The "a" and "m" kinds send X-Atok.
                c.setRequestProperty(kind.equals("u") ? "X-Tok" : "X-Atok", tok);
                int code = c.getResponseCode();
                // Record the last poll result and when it happened.
                p.edit().putInt("poll_code", code).putLong(code==200?"poll_ok":"poll_bad", System.currentTimeMillis()).apply();
                if (code == 200) {
                    BufferedReader rd = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                    StringBuilder sb = new StringBuilder(); String ln;
                    while ((ln = rd.readLine()) != null) sb.append(ln);
                    rd.close();
                    // A response without "events" throws into the outer catch, so "last" is left
                    // unchanged and the same range is polled again.
                    JSONObject o = new JSONObject(sb.toString());
                    JSONArray events = o.getJSONArray("events");
                    for (int i = 0; i < events.length(); i++) {
                        JSONObject e = events.getJSONObject(i);
                        long eid = e.getLong("id");
                        // "last" tracks the highest id seen, so the next ?after= request skips
                        // events that were already delivered.
                        if (eid > last) last = eid;
                        try {
                        // Stable id per event so a repeat push UPDATES instead of duplicating
                        int nid = 10 + (int)(eid % 100000);
                        try { show(nid, e.optString("title"), e.optString("body"), e.optString("ref"), kind); }
                        catch (Exception dex) { /* show failed; keep last moving so we never re-loop this event */ }
                        } catch (Exception ee2) {}
                    }
                    // keep last at the server's high-water mark, never stuck on a bad event
                    last = Math.max(last, o.optLong("upto", last));
                    p.edit().putLong("last", last).apply();
                    // Drop astrologer request notifications that are no longer pending
                    if (kind.equals("a") && o.has("pending")) reconcileRequests(this, o.getJSONArray("pending"));
                } else if (code == 401) {
                    // Removing the token makes the next iteration stop the service, and onDestroy
                    // then skips the restart alarm.
                    p.edit().remove("tok").apply();
                }
            } catch (Exception ignored) {} finally { if (c != null) c.disconnect(); }
            // "kind" is re-read each pass: 5 s between polls for the astrologer, 10 s otherwise.
            try { Thread.sleep(getSharedPreferences("bv", MODE_PRIVATE).getString("kind","u").equals("a") ? 5000 : 10000); } catch (Exception e) {}
        }
    }

    // Fire-and-forget JSON POST from the native service (used by the Reject action).
    void postJson(final String pathOrUrl, final String json) {
        try {
            final SharedPreferences sp = getSharedPreferences("bv", MODE_PRIVATE);
            URL url = new URL(sp.getString("base", "") + pathOrUrl);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(10000); c.setReadTimeout(15000);
            c.setRequestMethod("POST"); c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("X-Atok", sp.getString("tok", ""));
            OutputStream os = c.getOutputStream(); os.write(json.getBytes("UTF-8")); os.close();
            c.getResponseCode();
        } catch (Exception e) {}
    }

    // Incoming-request ring: a high-importance notification (ringtone + vibration + lock-screen +
    // full-screen intent) with Accept/Reject action buttons. It stays ongoing while it is a request.
    void ring(int nid, String title, String body, String ref, boolean isRequest) {
        if (getPackageName().equals("com.prinodex.admin")) {
            // admin: no ring
            return;
        }
        final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Uri ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // Starts at once, then 900 ms on and 500 ms off, three times.
        long[] pat = new long[]{0, 900, 500, 900, 500, 900};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Once a channel exists, its sound and vibration stay as first created. Calling this
            // again with the same id does not change them.
            NotificationChannel ch = new NotificationChannel(RING, "Incoming request (ring)", NotificationManager.IMPORTANCE_HIGH);
            ch.setSound(ringUri, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            ch.enableVibration(true); ch.setVibrationPattern(pat); ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(ch);
        }
        // Tap target: opens MainActivity in ring mode.
        Intent tap = new Intent(this, MainActivity.class);
        tap.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        tap.putExtra("ring", true); tap.putExtra("nid", nid);
        // Request codes nid*10, nid*10+1 and nid*10+2 keep the tap, Accept and Reject intents
        // distinct. For nid 15 these are 150, 151 and 152. With FLAG_UPDATE_CURRENT, a shared code
        // would overwrite the other intent's extras.
        PendingIntent pi = PendingIntent.getActivity(this, nid * 10, tap, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder nb = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? new Notification.Builder(this, RING)
            : new Notification.Builder(this).setPriority(Notification.PRIORITY_MAX).setSound(ringUri).setVibrate(pat);

        // Tag the notification with its chat and request flag so dismissRequest/reconcileRequests
        // can find it later.
        Bundle ex = new Bundle();
        ex.putString("bv_request_chat", ref);
        ex.putBoolean("bv_request", isRequest);
        nb.addExtras(ex);

        nb.setContentTitle(title).setContentText(body)
          .setSmallIcon(android.R.drawable.sym_call_incoming)
          .setCategory(Notification.CATEGORY_CALL)
          .setVisibility(Notification.VISIBILITY_PUBLIC)
          .setAutoCancel(true).setContentIntent(pi)
          .setFullScreenIntent(pi, true)
          .setOngoing(isRequest); // keep the vibration/ringtone going until the call is handled

        // Auto-cancel after 90s for requests, 20s otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) nb.setTimeoutAfter(isRequest ? 90000 : 20000);

        // ACCEPT / REJECT action buttons -> work from lock screen / call UI.
        if (isRequest && ref.length() > 0) {
            Intent acc = new Intent(this, MainActivity.class);
            acc.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            acc.putExtra("ring", true); acc.putExtra("nid", nid); acc.putExtra("act", "acc"); acc.putExtra("chat", ref);
            Intent rej = new Intent(this, NotifyService.class);
            rej.setAction("REJ");
            rej.putExtra("chat", ref); rej.putExtra("nid", nid);
            nb.addAction(android.R.drawable.ic_menu_call, "Accept",
                PendingIntent.getActivity(this, nid * 10 + 1, acc, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            nb.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Reject",
                PendingIntent.getService(this, nid * 10 + 2, rej, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        Notification n = nb.build();
        // Repeat the sound/vibration until the notification is handled.
        n.flags |= Notification.FLAG_INSISTENT;
        nm.notify(nid, n);
    }

    // Is this notification one of our INCOMING-REQUEST rings? Keyed on the bv_request tag
    // (set in ring()) + our request title prefixes.
    static boolean isRequest(Notification n) {
        // The empty default keeps startsWith safe when the title is missing.
        String t = String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE, ""));
        return n.extras.getBoolean("bv_request", false) || t.startsWith("Naya chat request")
            || t.startsWith("New chat request") || t.startsWith("New video call request");
    }

    // Dismiss only the incoming-request notification(s) for this chat (or untagged ones).
    // Harmless if nothing matches.
    static void dismissRequest(Context ctx, String chat) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            for (StatusBarNotification sbn : nm.getActiveNotifications()) {
                Notification n = sbn.getNotification();
                if (!isRequest(n)) continue;
                String rc = n.extras.getString("bv_request_chat", "");
                // Requests without a bv_request_chat extra match any chat, so they are cleared
                // together with the named one.
                if (chat.equals(rc) || !n.extras.containsKey("bv_request_chat")) nm.cancel(sbn.getId());
            }
        } catch (Exception ignore) {}
    }

    // Cancel any REQUEST notification whose chat is no longer in the server's pending list.
    // Never touches non-request notifications. If the list is empty -> clear every request.
    static void reconcileRequests(Context ctx, JSONArray pending) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            for (StatusBarNotification sbn : nm.getActiveNotifications()) {
                Notification n = sbn.getNotification();
                if (!isRequest(n)) continue;
                String chat = n.extras.getString("bv_request_chat", "");
                // cancel unless the server still lists this EXACT chat (or says empty = sweep)
                boolean keep = false;
                for (int i = 0; i < pending.length(); i++) if (chat.equals(pending.optString(i))) { keep = true; break; }
                // A tagged request is cancelled when its chat is absent from pending. An untagged
                // one (empty chat) survives unless pending is empty. For example, pending ["c1"]
                // cancels chat "c2" but keeps an untagged request; pending [] cancels both.
                if (!keep && (chat.length() > 0 || pending.length() == 0)) nm.cancel(sbn.getId());
            }
        } catch (Exception ignore) {}
    }

    void show(int nid, String title, String body, String ref, String kind) {
        // Astrologer requests (by title prefix) ring; everything else is a normal alert.
        boolean isReq = kind.equals("a") && (title.startsWith("Naya chat request") || title.startsWith("New chat request") || title.startsWith("New video call request") || title.startsWith("EMERGENCY"));
        // DEDUP: skip if this request was already rung within the last 2 min.
        if (isReq && ref.length() > 0) {
            SharedPreferences dp = getSharedPreferences("bv", MODE_PRIVATE);
            long dl = dp.getLong("inc_" + ref, 0);
            // The timestamp is written only when the ring goes ahead, so repeats inside the
            // 2-minute window don't extend it. The window is tracked per ref under "inc_" + ref.
            if (System.currentTimeMillis() - dl < 2 * 60 * 1000) return;
            dp.edit().putLong("inc_" + ref, System.currentTimeMillis()).apply();
        }
        // ADMIN: request-type alerts are silenced.
        if (getPackageName().equals("com.prinodex.admin")) {
            // These title prefixes are dropped entirely for the admin package.
            if (title.startsWith("Naya chat request") || title.startsWith("New chat request") || title.startsWith("New video call request")
                || title.startsWith("Assistant chat:") || title.startsWith("Waiting list")
                || title.startsWith("Request cancelled")) {
                return; // silenced
            }
        }
        if (isReq) ring(nid, title, body, ref, true);
        else if (kind.equals("u") && (title.contains("accept kar li") || title.contains("reject hua") || title.contains("expire"))) show(nid, title, body);
        else show(nid, title, body);
    }

    void show(int nid, String title, String body) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Request code is -nid: ring() uses nid*10 to nid*10+2 for the same activity, so a positive
        // code here could replace a ring's tap or Accept extras.
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is -nid, so each alert keeps its own intent under FLAG_UPDATE_CURRENT.
        PendingIntent pi = PendingIntent.getActivity(this, -nid, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder nb = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? new Notification.Builder(this, CH) : new Notification.Builder(this).setPriority(Notification.PRIORITY_HIGH);
        nb.setContentTitle(title).setContentText(body).setSmallIcon(android.R.drawable.ic_dialog_email).setAutoCancel(true).setContentIntent(pi);
        nm.notify(nid, nb.build());
    }
}
