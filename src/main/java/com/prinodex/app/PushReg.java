/*
 * Fetches this device's Firebase Cloud Messaging token and registers it with the stored server
 * under the stored login. ensure asks Firebase for the token, hands it to send on success and
 * records failures through err. send drops the call when the app is not logged in or the same pair
 * was confirmed recently, then posts on its own thread. All state sits in the "bv" preferences
 * that NotifyService also reads.
 */
package com.prinodex.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Native FCM registration. Get the current token and POST it to the server from the
// native process. Safe to call repeatedly; errors are recorded in "push_err".
final class PushReg {
    static void ensure(final Context ctx) {
        try {
            FirebaseMessaging.getInstance()
                .getToken()
                .addOnSuccessListener(new OnSuccessListener<String>() {
                    @Override public void onSuccess(String tok) { send(ctx.getApplicationContext(), tok); }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override public void onFailure(Exception e) { err(ctx, "token: " + e); }
                });
        } catch (Throwable t) { err(ctx, "ensure: " + t); }
    }
    static void err(Context c, String m) {
        // Messages are cut to 140 characters, so a 200-character exception text keeps only its
        // first 140.
        try { c.getApplicationContext().getSharedPreferences("bv", Context.MODE_PRIVATE).edit().putString("push_err", m.substring(0, Math.min(140, m.length()))).apply(); } catch (Throwable ig) {}
    }
    static void send(final Context ctx, final String token) {
        // Null or short tokens are dropped with no push_err entry.
        if (token == null || token.length() < 20) return;
        final SharedPreferences p = ctx.getSharedPreferences("bv", Context.MODE_PRIVATE);
        final String base = p.getString("base", "");
        final String tok = p.getString("tok", "");
        final String kind = p.getString("kind", "u");
        if (base.length() == 0 || tok.length() == 0) return; // not logged in yet
        // A rotated FCM token or a new login changes this key, so it is sent again even inside the
        // 30-minute window.
        final String key = token + "|" + tok;
        // Skip if this token + account pair was already sent within the last 30 minutes.
        if (key.equals(p.getString("fcm_sent", "")) && System.currentTimeMillis() - p.getLong("fcm_sent_at", 0) < 30 * 60 * 1000) return;
        new Thread(new Runnable() { public void run() {
            HttpURLConnection c = null;
            try {
                // Only kind "a" uses the astrologer path and the X-Atok header; "u", "m" and any
                // other kind use /push/register with X-Tok.
                URL url = new URL(base + (kind.equals("a") ? "/a/push/register" : "/push/register"));
                c = (HttpURLConnection) url.openConnection();
                c.setConnectTimeout(10000); c.setReadTimeout(15000);
                c.setRequestMethod("POST"); c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.setRequestProperty(kind.equals("a") ? "X-Atok" : "X-Tok", tok);
                OutputStream os = c.getOutputStream();
                os.write(("{\"token\":\"" + token + "\"}").getBytes("UTF-8"));
                os.close();
                int code = c.getResponseCode();
                // Only a 200 reply records the key, so after any other code or an exception the
                // next ensure call posts again.
                if (code == 200) { p.edit().putString("fcm_sent", key).putLong("fcm_sent_at", System.currentTimeMillis()).putString("push_err", "").apply(); }
                else err(ctx, "register http " + code);
            } catch (Throwable t) { err(ctx, "send: " + t); } finally { if (c != null) c.disconnect(); }
        } }).start();
    }
}
