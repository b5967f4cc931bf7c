/*
 * Runs NotifyService under the admin build's resources and checks one poll: it reads /adm/notify
 * with token m1, posts nothing for the chat request and posts the payment.
 */
package com.prinodex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.Admin.class)
public class AdminAppTest extends AppTest {
    // jobs 2 and 3 as the admin app
    @Test public void adminPollsAsAdminAndSilencesRequests() throws Exception {
        server.event("m1", "New chat request", "silenced", "c1");
        server.event("m1", "Payment received", "shown", "");
        // The login says kind u; the check after polling expects kind m stored instead.
        login("u", "m1");
        start();
        waitFor("last at upto", () -> prefs().getLong("last", 0) == 2);
        assertTrue(server.log.contains("GET /adm/notify?after=0 m1  -> 200"));
        assertEquals("m", prefs().getString("kind", ""));
        assertNull(posted(11));
        assertEquals("Payment received", posted(12).extras.getString(Notification.EXTRA_TITLE));
    }
}
