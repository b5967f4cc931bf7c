/*
 * Each launch and each later intent go through handle, which saves a login, starts NotifyService
 * and may send an accept; show rebuilds the screen text from the "bv" preferences each time.
 */
package com.prinodex.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

// The app's start: takes a login handed over in the launch intent, starts NotifyService while a
// login is stored, and makes the accept call for a ring (act "acc" with chat and nid).
public class MainActivity extends Activity {
    TextView state;
    /**
     * Last accept result, empty until a worker finishes; it is kept across later intents to this
     * activity.
     */
    String accepted = "";

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        state = new TextView(this); state.setPadding(40, 40, 40, 40);
        setContentView(state);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        handle(getIntent());
    }

    /**
     * setIntent makes getIntent return this newest intent instead of the one the activity was
     * created with.
     */
    @Override protected void onNewIntent(Intent i) { super.onNewIntent(i); setIntent(i); handle(i); }

    void handle(Intent i) {
        final SharedPreferences p = getSharedPreferences("bv", MODE_PRIVATE);
        // The three keys are written together; a missing base or kind extra stores null, which
        // removes that key, so the check below then sees an empty base and starts nothing.
        if (i.hasExtra("tok")) {
            p.edit().putString("base", i.getStringExtra("base")).putString("tok", i.getStringExtra("tok"))
                .putString("kind", i.getStringExtra("kind")).apply();
        }
        if (p.getString("base", "").length() > 0 && p.getString("tok", "").length() > 0) {
            try { startForegroundService(new Intent(this, NotifyService.class)); } catch (Exception ignored) {}
        }
        final String chat = i.getStringExtra("chat");
        if ("acc".equals(i.getStringExtra("act")) && chat != null) {
            // The request notification goes before the network call, so it is gone even when the
            // POST fails.
            NotifyService.dismissRequest(this, chat);
            new Thread(new Runnable() { public void run() {
                String res;
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(p.getString("base", "") + "/a/accept").openConnection();
                    c.setConnectTimeout(10000); c.setReadTimeout(15000); c.setRequestMethod("POST");
                    c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json");
                    c.setRequestProperty("X-Atok", p.getString("tok", ""));
                    // JSONObject.quote escapes the chat id, so chat c2 sends {"chat":"c2"}.
                    OutputStream os = c.getOutputStream(); os.write(("{\"chat\":" + JSONObject.quote(chat) + "}").getBytes("UTF-8")); os.close();
                    // Any status is reported: a refused token gives "Accept c2: HTTP 401", and a
                    // failed connection shows the exception instead.
                    res = "HTTP " + c.getResponseCode();
                } catch (Exception e) { res = String.valueOf(e); }
                final String r = "Accept " + chat + ": " + res;
                runOnUiThread(new Runnable() { public void run() { accepted = r; show(); } });
            } }).start();
        }
        // Runs before the worker finishes, so the old result line shows until the answer arrives.
        show();
    }

    void show() {
        SharedPreferences p = getSharedPreferences("bv", MODE_PRIVATE);
        String tok = p.getString("tok", "");
        state.setText("Kripa Astro\n" + (tok.length() == 0 ? "Not logged in"
            : "Logged in as " + p.getString("kind", "u") + " at " + p.getString("base", "")) + "\n" + accepted);
    }
}
