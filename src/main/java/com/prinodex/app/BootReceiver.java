package com.prinodex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Starts the service after boot and when NotifyService.arm's keep-alive alarm fires, while a login
// token is stored. Without one (a logout or a 401) the service stays stopped.
public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent intent) {
        String a = intent.getAction();
        if (!Intent.ACTION_BOOT_COMPLETED.equals(a) && !"com.prinodex.KEEPALIVE".equals(a)) return;
        if (c.getSharedPreferences("bv", Context.MODE_PRIVATE).getString("tok", "").length() == 0) return;
        try { c.startForegroundService(new Intent(c, NotifyService.class)); } catch (Exception ignored) {}
    }
}
