/*
 * Drives the Login activity through the helpers it inherits. The first test rejects an empty and
 * then a wrong password before logging a teknisi in. The second checks a login whose first reply
 * is an HTML page that cannot be read as JSON.
 */
package com.zaldetia.asis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.onesignal.OneSignal;
import com.zaldetia.asis.activity.Login;
import com.zaldetia.asis.activity.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends AppTestBase {
    @Test
    public void login() throws Exception {
        assertNull(session().get_data("user_fname")); // no user stored before the first login
        // The empty-field message is asserted right away with no waitFor, so it is raised before
        // any request, while the wrong-password toast only comes once the server has answered.
        submitLogin(TEKNISI, "");
        assertEquals("Email and password cannot be empty", toast());
        submitLogin(TEKNISI, "wrong");
        assertTrue(waitFor(() -> "Wrong email or password".equals(toast())));
        assertFalse(session().isLoggedIn());

        assertEquals(MainActivity.class.getName(), login(TEKNISI).getComponent().getClassName());
        assertEquals("teknisi", session().get_type_user());
        assertEquals("Budi Santoso", session().get_data("user_fname"));
        assertNotNull(server.userOf(session().get_token()));
        assertEquals("1", OneSignal.getUser().getExternalId());
    }

    @Test
    public void unreadableAnswerOffersRetry() throws Exception {
        server.failNext("/auth/login", 200, "<html><body>Maintenance</body></html>");
        Login login = submitLogin(TEKNISI, server.find("users", "user_email", TEKNISI).getString("password"));
        assertTrue(waitFor(() -> dialog() instanceof AlertDialog && dialog().isShowing()));
        AlertDialog dialog = (AlertDialog) dialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_server_error), shadowOf(dialog).getMessage().toString());
        assertFalse(loading());
        // The retry sends the same login again; failNext spoiled only the one reply, so this time
        // the session is stored and Login finishes.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(login::isFinishing));
        assertTrue(session().isLoggedIn());
    }
}
