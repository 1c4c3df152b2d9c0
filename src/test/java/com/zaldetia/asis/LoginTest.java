package com.zaldetia.asis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.onesignal.OneSignal;
import com.zaldetia.asis.activity.MainActivity;

import org.junit.Test;

public class LoginTest extends AppTestBase {
    @Test
    public void login() throws Exception {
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
}
