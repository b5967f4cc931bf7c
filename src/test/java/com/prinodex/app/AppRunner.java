package com.prinodex.app;

import java.util.Properties;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs a test as one of the three apps, by pointing Robolectric at that app's resource package
 * (test_config.properties names the user app's): the user app, or the one -Dapp= names (app,
 * astrologer, admin); the nested runners pick the astrologer's and the admin's.
 */
public class AppRunner extends RobolectricTestRunner {
    final String app;

    public AppRunner(Class<?> c) throws InitializationError { this(c, System.getProperty("app", "app")); }

    AppRunner(Class<?> c, String app) throws InitializationError { super(c); this.app = app; }

    @Override protected Properties getBuildSystemApiProperties() {
        Properties p = new Properties();
        super.getBuildSystemApiProperties().forEach((k, v) -> p.put(k, v.toString().replace("com.prinodex.app", "com.prinodex." + app)));
        return p;
    }

    public static class Astrologer extends AppRunner {
        public Astrologer(Class<?> c) throws InitializationError { super(c, "astrologer"); }
    }

    public static class Admin extends AppRunner {
        public Admin(Class<?> c) throws InitializationError { super(c, "admin"); }
    }
}
