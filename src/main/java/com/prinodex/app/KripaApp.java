package com.prinodex.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

// The application: counts the app's started activities, so the push service can tell whether the
// app is in front.
public class KripaApp extends Application implements Application.ActivityLifecycleCallbacks {
    static KripaApp app;
    int started = 0;

    @Override public void onCreate() { super.onCreate(); app = this; registerActivityLifecycleCallbacks(this); }

    /** True while one of the app's activities is on screen. */
    static boolean isForeground() { KripaApp a = app; return a != null && a.started > 0; }

    @Override public void onActivityStarted(Activity a) { started++; }
    @Override public void onActivityStopped(Activity a) { started--; }
    @Override public void onActivityCreated(Activity a, Bundle s) {}
    @Override public void onActivityResumed(Activity a) {}
    @Override public void onActivityPaused(Activity a) {}
    @Override public void onActivitySaveInstanceState(Activity a, Bundle s) {}
    @Override public void onActivityDestroyed(Activity a) {}
}
