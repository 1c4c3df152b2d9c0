/*
 * Checks where SplashScreen goes after its version check: to Login without a session, to
 * MainActivity with one, to an update dialog that also ends the session once the server's
 * min_version is set to 1.0.1, and to a retry dialog when the server cannot be reached or its
 * reply cannot be read. retry asserts the dialog's message, points Connect back at the test server
 * and expects the positive button to go on to Login.
 */
package com.zaldetia.asis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.zaldetia.asis.activity.Login;
import com.zaldetia.asis.activity.MainActivity;
import com.zaldetia.asis.activity.SplashScreen;
import com.zaldetia.asis.libs.Connect;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SplashScreenTest extends AppTestBase {
    @Test
    public void startGoesToLoginThenKeepsTheSession() throws Exception {
        // Launched with no Intent and no session, so the version check passes on to Login.
        launch(SplashScreen.class, null);
        assertEquals(Login.class.getName(), started().getComponent().getClassName());
        login(TEKNISI);
        launch(SplashScreen.class, null);
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void oldVersionGetsUpdateDialogAndLosesSession() throws Exception {
        login(TEKNISI);
        server.settings().put("min_version", "1.0.1");
        launch(SplashScreen.class, null);
        assertTrue(waitFor(() -> dialog() != null && dialog().findViewById(R.id.txt_message) != null));
        TextView message = dialog().findViewById(R.id.txt_message);
        assertEquals(server.settings().getString("update_message"), message.getText().toString());
        assertFalse(session().isLoggedIn());
    }

    @Test
    public void unreachableServerOffersRetry() {
        Connect.url = "http://127.0.0.1:1/api";
        launch(SplashScreen.class, null);
        retry(R.string.msg_no_internet);
    }

    @Test
    public void serverErrors() {
        // A 500 whose message is an object of field errors is shown as one toast per string; the
        // wait is on the second string, and the first must have been shown by then.
        server.failNext("/auth/cek_versi", 500, "{\"message\":{\"versionCode\":[\"Version is invalid\",\"Version is too long\"]}}");
        launch(SplashScreen.class, null);
        assertTrue(waitFor(() -> ShadowToast.showedToast("Version is too long")));
        assertTrue(ShadowToast.showedToast("Version is invalid"));
        // Non-JSON bodies, whether sent with a 500 or a 200, both lead to the server-error retry
        // dialog.
        server.failNext("/auth/cek_versi", 500, "<html><body>Server Error</body></html>");
        launch(SplashScreen.class, null);
        retry(R.string.msg_server_error);
        server.failNext("/auth/cek_versi", 200, "<html><body>Maintenance</body></html>");
        launch(SplashScreen.class, null);
        retry(R.string.msg_server_error);
    }

    /** The retry dialog says message; its button, with the server up, goes on to Login. */
    private void retry(int message) {
        assertTrue(waitFor(() -> dialog() instanceof AlertDialog && dialog().isShowing()));
        AlertDialog dialog = (AlertDialog) dialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(message), shadowOf(dialog).getMessage().toString());
        // Restored before the click so the retried version check succeeds; with no session it then
        // starts Login.
        Connect.url = server.url();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Login.class.getName(), started().getComponent().getClassName());
    }
}
