/*
 * Checks the token refresh that follows a 401, through the schedule form's category read: with the
 * token expired, the form still fills its category list from /trcategory and the session ends up
 * with a new token. With a refresh token the server does not accept, the next launch goes to Login
 * and the session is logged out.
 */
package com.zaldetia.asis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.AutoCompleteTextView;

import com.zaldetia.asis.activity.ActivityFormSchedule;
import com.zaldetia.asis.activity.Login;

import org.junit.Test;

/** Through ActivityFormSchedule's read of /trcategory, the 401 branch every screen has. */
public class TokenRefreshTest extends AppTestBase {
    @Test
    public void expiredTokenIsRefreshedAndRefusedOneLogsOut() throws Exception {
        login(TEKNISI);
        String token = session().get_token();
        server.expireTokens();
        ActivityFormSchedule form = launch(ActivityFormSchedule.class, null);
        AutoCompleteTextView category = form.findViewById(R.id.spinner_category);
        assertTrue(waitFor(() -> category.getAdapter() != null));
        // One adapter entry per trcategory row on the server shows that the request replayed after
        // the refresh was the one that filled the list.
        assertEquals(server.rows("trcategory").size(), category.getAdapter().getCount());
        assertNotEquals(token, session().get_token());

        // The test then expects the refused refresh to start Login and to clear the session.
        session().refresh_token("unknown");
        launch(ActivityFormSchedule.class, null);
        assertEquals(Login.class.getName(), started().getComponent().getClassName());
        assertFalse(session().isLoggedIn());
    }
}
