package com.prinodex.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/*
 * Full-screen incoming request screen. It shows over the lock screen, wakes the
 * display and, when the app is in the foreground, plays the ringtone itself
 * (looping where supported).
 */

public class IncomingActivity extends Activity {
    /**
     * Brand palette in ARGB; the leading 0xff makes each colour fully opaque.
     */
    static final int GOLD = 0xffffd21f, GOLD_D = 0xffa37800, SKY = 0xff0a84c6, SKY2 = 0xff1596dc,
                     GREEN = 0xff14993f, RED = 0xffd93025;

    /** Intent that opens this alert for the given chat. */
    static Intent intent(Context c, String chat, String kind, String name,
            String emerg, boolean fg, boolean confirm) {
        Intent i = new Intent(c, IncomingActivity.class);
        // CLEAR_TOP makes a second alert replace any existing one instead of stacking another
        // copy. NEW_TASK is required because the service starts this from a non-activity context.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        // Null kind falls back to "chat" and null name to "Client", so onCreate always reads
        // non-null values for these two. The emerg argument is accepted but never put into the
        // intent.
        i.putExtra("chat", chat).putExtra("kind", kind == null ? "chat" : kind)
            .putExtra("name", name == null ? "Client" : name).putExtra("fg", fg).putExtra("confirm", confirm);
        return i;
    }

    /**
     * The remainder keeps the value within -89999..89999, and abs makes it 0..89999, so ids fall
     * in 700000..789999. Both classes use this one id for the notification and the PendingIntent
     * request code, so it must not change on only one side.
     */
    static int nid(String chat) { return Math.abs(chat.hashCode() % 90000) + 700000; }

    /** Remove this chat's incoming-call notification and close its full-screen
     *  alert if it is the one currently showing. */
    static void dismiss(Context c, String chat) {
        // A failure to cancel is swallowed so that the open alert below still gets closed.
        try { ((NotificationManager) c.getSystemService(NOTIFICATION_SERVICE)).cancel(nid(chat)); } catch (Throwable e) {}
        WeakReference<IncomingActivity> w = cur;
        // Reads the static field once into a local so a concurrent onDestroy clearing cur cannot
        // cause a null dereference between the check and the use.
        final IncomingActivity a = (w == null) ? null : w.get();
        // finish() is posted to the main looper because dismiss can run on the messaging service's
        // background thread. Only the alert for the same chat is closed.
        if (a != null && chat.equals(a.chat)) a.h.post(new Runnable() { public void run() { a.finish(); } });
    }
    /** Weak holder for the live alert so dismiss() can reach it. */
    static WeakReference<IncomingActivity> cur;

    String chat, kind;
    Ringtone ring;
    final Handler h = new Handler(Looper.getMainLooper());
    boolean busy = false;
    boolean confirm = false; // true = confirmation alert (answered via /chat/confirm or /chat/decline)
    final ValueAnimator[] pulse = new ValueAnimator[3]; // endless ring pulses, cancelled in onDestroy

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        chat = getIntent().getStringExtra("chat"); kind = getIntent().getStringExtra("kind");
        final boolean inApp = getIntent().getBooleanExtra("fg", false);
        // Without a chat id there is nothing to answer, so the screen closes before any window
        // flags are set or the ring starts.
        if (chat == null) { finish(); return; }

        // Show over the lock screen and wake the screen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // On API 27 and later these activity methods replace the deprecated window flags used
            // in the else branch.
            setShowWhenLocked(true); setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        // Registered before the UI is built so a cancel push arriving during setup can still find
        // and close this screen.
        cur = new WeakReference<IncomingActivity>(this);

        String name = getIntent().getStringExtra("name");
        confirm = getIntent().getBooleanExtra("confirm", false);
        final boolean emerg = "ecall".equals(kind) || "echat".equals(kind);
        // Anything other than "chat" and "echat" counts as a call, including an unknown kind.
        final boolean call  = !"chat".equals(kind) && !"echat".equals(kind); // voice/video (incl. ecall)
        final String label = "ecall".equals(kind) ? "EMERGENCY CALL" :
                             "echat".equals(kind) ? "EMERGENCY CHAT" :
                             "video".equals(kind) ? "VIDEO CALL" :
                             "call".equals(kind)  ? "VOICE CALL"  : "CHAT";
        final String sub = confirm ? ("accepted your " + (emerg ? "emergency " : "") + (call ? ("video".equals(kind) ? "video call" : "call") : "chat"))
                         : emerg ? "Incoming emergency " + (call ? "call" : "chat")
                         : "video".equals(kind) ? "Incoming video call"
                         : "call".equals(kind)  ? "Incoming voice call"
                         : "Incoming chat request";

        // ── root: white page; in-app the content floats as a card over a
        //    dimmed background ──
        final FrameLayout root = new FrameLayout(this);
        // The "fg" extra is true only when the service saw the app in the foreground. In that case
        // the content floats as a card over a translucent black layer; otherwise it fills a white
        // page.
        root.setBackgroundColor(inApp ? 0x99000000 : Color.WHITE);

        final LinearLayout ui = new LinearLayout(this);
        ui.setOrientation(LinearLayout.VERTICAL); ui.setGravity(Gravity.CENTER_HORIZONTAL);
        ui.setPadding(dp(24), dp(inApp ? 20 : 40), dp(24), dp(inApp ? 24 : 40));

        FrameLayout.LayoutParams ulp;
        if (inApp) {
            GradientDrawable card = new GradientDrawable(); card.setColor(Color.WHITE); card.setCornerRadius(dp(24));
            ui.setBackground(card);
            ulp = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER);
            ulp.setMargins(dp(20), dp(20), dp(20), dp(20));
            root.addView(ui, ulp);
        } else {
            ui.setBackgroundColor(Color.WHITE);
            ulp = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
            root.addView(ui, ulp);
        }

        // The branding text is the first child added, so getChildAt(0) is that TextView.
        ui.addView(tv("KRIPA ASTRO", 12, GOLD_D, true)); ((TextView)ui.getChildAt(0)).setLetterSpacing(0.28f);
        TextView app = tv("Astrologer app", 12, 0xFF5f8fb0, false); app.setPadding(0, dp(6), 0, 0); ui.addView(app);
        TextView pill = tv(label, 12, emerg ? 0xFF1b1500 : GOLD_D, true);
        pill.setLetterSpacing(0.14f); pill.setPadding(dp(18), dp(7), dp(18), dp(7));
        GradientDrawable pb = new GradientDrawable(); pb.setCornerRadius(dp(30));
        if (emerg) pb.setColor(GOLD); else { pb.setColor(Color.WHITE); pb.setStroke(dp(1), GOLD); }
        pill.setBackground(pb);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        plp.topMargin = dp(inApp ? 20 : 28); ui.addView(pill, plp);

        // avatar with pulse rings
        final FrameLayout ring = new FrameLayout(this);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(dp(190), dp(190));
        rlp.topMargin = dp(inApp ? 8 : 20); ui.addView(ring, rlp);
        final View[] pr = new View[3];
        for (int j = 0; j < 3; j++) {
            View rp = new View(this); GradientDrawable rg = new GradientDrawable(); rg.setShape(GradientDrawable.OVAL);
            rg.setStroke(dp(2), GOLD); rg.setColor(Color.TRANSPARENT); rp.setBackground(rg); rp.setAlpha(0f);
            pr[j] = rp; ring.addView(rp, new FrameLayout.LayoutParams(dp(140), dp(140), Gravity.CENTER));
        }
        View aring = new View(this); GradientDrawable ag = new GradientDrawable(); ag.setShape(GradientDrawable.OVAL);
        ag.setStroke(dp(2), GOLD); ag.setColor(Color.TRANSPARENT); aring.setBackground(ag);
        ring.addView(aring, new FrameLayout.LayoutParams(dp(140), dp(140), Gravity.CENTER));
        // Takes the first character, upper-cased, for the avatar. "C" is used for a null or empty
        // name.
        TextView avi = tv(name == null || name.length() == 0 ? "C" : name.substring(0, 1).toUpperCase(),
            44, 0xFF2a2000, true);
        avi.setBackground(oval(0xFFffe36b, 0xFFe0aa00)); ring.addView(avi, new FrameLayout.LayoutParams(dp(124), dp(124), Gravity.CENTER));

        // staggered pulse animation
        for (int j = 0; j < 3; j++) {
            final View rp = pr[j];
            ValueAnimator an = pulse[j] = ValueAnimator.ofFloat(0f,1f); an.setDuration(2400);
            // With a 2400 ms cycle and an 800 ms stagger, the three rings run a third of a cycle
            // apart and start at 0, 800 and 1600 ms.
            an.setRepeatCount(ValueAnimator.INFINITE); an.setStartDelay(j*800);
            an.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator a) { float v=(Float)a.getAnimatedValue();
                    // Scale goes from 0.62 to 1.35 while alpha fades from 0.9 to 0. At v = 0.5,
                    // scale is 0.985 and alpha is 0.45.
                    float s=0.62f+0.73f*v; rp.setScaleX(s); rp.setScaleY(s); rp.setAlpha(0.9f*(1f-v)); } });
            an.start();
        }

        TextView nm = tv(name == null ? "Client" : name, 28, SKY, true); nm.setPadding(0,dp(24),0,0); ui.addView(nm);
        TextView sb = tv(sub, 16, SKY2, false); sb.setPadding(0,dp(8),0,0); ui.addView(sb);
        // optional details line, shown only when the push supplied one
        String meta = getIntent().getStringExtra("meta");
        if (meta != null && meta.length() > 0) {
            TextView md = tv(meta, 14, 0xFF5f8fb0, false); md.setPadding(0, dp(6), 0, 0); ui.addView(md);
        }

        // ── remaining-time countdown with a draining bar (full bar = 2 minutes)
        final long expAt = getIntent().getLongExtra("exp", 0);
        // A countdown is shown only for a request that carries an expiry. Confirmation alerts
        // never show one.
        if (expAt > 0 && !confirm) {
            final TextView rem = tv("", 13, 0xffe07b00, true); rem.setPadding(0, dp(10), 0, dp(6)); ui.addView(rem);
            final FrameLayout bar = new FrameLayout(this);
            GradientDrawable bb = new GradientDrawable(); bb.setCornerRadius(dp(4)); bb.setColor(0xffffe9cc); bar.setBackground(bb);
            final View fill = new View(this);
            GradientDrawable fb = new GradientDrawable(); fb.setCornerRadius(dp(4)); fb.setColor(0xfff59e0b); fill.setBackground(fb);
            bar.addView(fill, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            ui.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(6)));
            // Fixed 30dp gap under the bar. The weighted spacer below still takes any remaining
            // height.
            ui.addView(new View(this), new LinearLayout.LayoutParams(1, dp(30)));
            final Runnable tick = new Runnable() { public void run() {
                // Clamped at zero so the text never shows a negative count after expiry.
                long left = expAt - System.currentTimeMillis(); if (left < 0) left = 0;
                rem.setText("Remaining time " + (left / 1000) + " sec");
                ViewGroup.LayoutParams lp = fill.getLayoutParams();
                int tw = bar.getWidth();
                // Width stays 0 until the first layout pass, so early ticks update only the text.
                // Any time above 120 s shows a full bar; 60 s left gives half the width.
                if (tw > 0) { lp.width = (int)(tw * Math.min(1f, left / 120000f)); fill.setLayoutParams(lp); }
                // Polling stops once time is up. onDestroy clears any pending tick.
                if (left > 0) h.postDelayed(this, 500);
            } };
            h.post(tick);
        }

        // spacer (centre) for full-screen; small gap for in-app
        ui.addView(new View(this), new LinearLayout.LayoutParams(1, inApp ? dp(12) : 0, inApp ? 0 : 1));

        LinearLayout btns = new LinearLayout(this); btns.setOrientation(LinearLayout.HORIZONTAL); btns.setGravity(Gravity.CENTER);
        // Icons are looked up by name at runtime. If a drawable is missing, the id is 0 and the
        // circle shows no icon.
        btns.addView(button(RED, 0xFFff6a5c, iconId("ic_close"), "Reject", false), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        btns.addView(button(GREEN, 0xFF35d27c, iconId(call ? "ic_phone" : "ic_chat"), "Accept", true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        ui.addView(btns, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        TextView cap = tv(confirm ? "Billing starts only after you accept. Nothing is charged until then." : "The session starts only after you accept", 11, 0xFF5f8fb0, false);
        cap.setPadding(0,dp(14),0,dp(6)); cap.setSingleLine(false); ui.addView(cap);

        setContentView(root);
        if (inApp) {
            try { this.ring = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) this.ring.setLooping(true); this.ring.play(); } catch (Throwable e) {}
        }
        // Closes the alert automatically after 45 s for a confirmation and 90 s for a request.
        // These match the notification timeouts set in the service.
        h.postDelayed(new Runnable() { public void run() { finish(); } }, confirm ? 45000 : 90000);
    }

    /**
     * Returns 0 when no drawable with this name exists in the package.
     */
    int iconId(String n) { return getResources().getIdentifier(n,"drawable",getPackageName()); }

    View button(final int fill, final int strokeCol, final int iconRes, String caption, final boolean accept) {
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL); col.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView circle = new ImageView(this); circle.setImageResource(iconRes); circle.setScaleType(ImageView.ScaleType.CENTER);
        // The gradient runs from the lighter stroke colour at the top-left to the fill colour at
        // the bottom-right.
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{strokeCol, fill});
        bg.setShape(GradientDrawable.OVAL);
        circle.setBackground(bg); circle.setElevation(dp(8));
        circle.setContentDescription(caption);
        col.addView(circle, new LinearLayout.LayoutParams(dp(78), dp(78)));
        TextView lab = tv(caption, 14, fill, true); lab.setPadding(0,dp(12),0,0); col.addView(lab);
        circle.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { act(accept); } });
        return col;
    }

    void act(boolean accept) {
        // The busy flag guards against double taps and a tap on the other button, so only one
        // action and one request are ever sent.
        if (busy) return; busy = true;
        stopRing();
        final Context app = getApplicationContext();
        // Confirmation popup: the tap goes to the chat confirm/decline endpoint.
        if (confirm) {
            new Thread(new Runnable() { public void run() {
                // The server base and token come from the "bv" preferences. An empty base gives a
                // malformed URL, which the catch swallows.
                try { SharedPreferences pp = app.getSharedPreferences("bv", MODE_PRIVATE);
                    HttpURLConnection c = (HttpURLConnection)
                        new URL(pp.getString("base","") + (accept ? "/chat/confirm" : "/chat/decline")).openConnection();
                    c.setConnectTimeout(10000); c.setReadTimeout(15000); c.setRequestMethod("POST");
                    c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json");
                    c.setRequestProperty("X-Tok", pp.getString("tok",""));
                    // JSONObject.quote escapes the chat id so it forms a valid JSON string.
                    OutputStream os = c.getOutputStream(); os.write(("{\"chat\":"+JSONObject.quote(chat)+"}").getBytes("UTF-8")); os.close();
                    // The response code is read only to make the request complete. The result is
                    // ignored, and the app opens either way.
                    c.getResponseCode();
                } catch (Throwable e) {}
                // Runs on the main thread so the UI and activity calls happen there, whether the
                // request succeeded or failed.
                h.post(new Runnable() { public void run() {
                    try { ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(nid(chat)); } catch (Throwable e) {}
                    Intent x = new Intent(IncomingActivity.this, MainActivity.class);
                    x.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(x); finish();
                } });
            } }).start();
            return;
        }
        // An accept is never posted from this screen. MainActivity receives act="acc" along with
        // the chat and notification id, and makes the call itself.
        if (accept) {
            // Hand the accept to MainActivity, which makes the server call itself.
            try { ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(nid(chat)); } catch (Throwable e) {}
            Intent aa = new Intent(IncomingActivity.this, MainActivity.class);
            aa.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            aa.putExtra("ring", true); aa.putExtra("act", "acc");
            aa.putExtra("chat", chat); aa.putExtra("nid", nid(chat));
            startActivity(aa); finish();
            return;
        }
        // Rejecting is posted from a background thread.
        new Thread(new Runnable() { public void run() {
            int ac = -1;
            try {
                SharedPreferences pp = app.getSharedPreferences("bv", MODE_PRIVATE);
                HttpURLConnection c = (HttpURLConnection)
                    new URL(pp.getString("base","") + (accept ? "/a/accept" : "/a/reject")).openConnection();
                c.setConnectTimeout(10000); c.setReadTimeout(15000); c.setRequestMethod("POST");
                c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json");
                c.setRequestProperty("X-Atok", pp.getString("tok",""));
                OutputStream os = c.getOutputStream(); os.write(("{\"chat\":"+JSONObject.quote(chat)+"}").getBytes("UTF-8")); os.close();
                ac = c.getResponseCode();
            } catch (Throwable e) {}
            final int fc = ac;
            h.post(new Runnable() { public void run() {
                try { ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(nid(chat)); } catch (Throwable e) {}
                if (accept && fc == 200) {
                    // Accepted: open MainActivity with the chat id.
                    Intent i = new Intent(IncomingActivity.this, MainActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    i.putExtra("ring", true); i.putExtra("act", "acc");
                    i.putExtra("chat", chat); i.putExtra("nid", nid(chat));
                    startActivity(i);
                }
                // The alert closes whatever the server answered, including network failure.
                finish();
            } });
        } }).start();
    }

    void stopRing() {
        // The field is cleared so later calls to stop the ring do nothing.
        try { if (ring != null) ring.stop(); } catch (Throwable e) {} ring = null;
    }

    @Override protected void onDestroy() {
        // Removes the pending countdown ticks and the auto-close runnable, and stops the pulses,
        // so they do not touch a finished activity.
        stopRing(); h.removeCallbacksAndMessages(null);
        for (ValueAnimator an : pulse) if (an != null) an.cancel();
        // Clears the holder only if it still points here, so a newer alert that replaced this one
        // stays reachable.
        if (cur != null && cur.get() == this) cur = null;
        super.onDestroy();
    }

    // helpers
    int dp(float d) { return Math.round(d * getResources().getDisplayMetrics().density); }
    TextView tv(String s, int sp, int col, boolean b) {
        TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(col);
        t.setGravity(Gravity.CENTER); if (b) t.setTypeface(Typeface.DEFAULT_BOLD); return t;
    }
    GradientDrawable oval(int a, int b) {
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{a,b});
        d.setShape(GradientDrawable.OVAL); return d;
    }
}
