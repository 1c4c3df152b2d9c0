/*
 * Opens MainActivity as a logged-in leader and checks the drawer. The header shows the user's name
 * and gets a photo, choosing the Sparepart item changes the page title, and the logout item opens
 * Login, finishes MainActivity and ends the session.
 */
package com.zaldetia.asis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.zaldetia.asis.activity.Login;
import com.zaldetia.asis.activity.MainActivity;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {
    @Test
    public void drawerPagesAndLogout() throws Exception {
        MainActivity main = launch(MainActivity.class, login(LEADER));
        NavigationView nav = main.findViewById(R.id.navigationView);
        ImageView photo = nav.getHeaderView(0).findViewById(R.id.profile_image);
        assertEquals("Andi Pratama", ((TextView) nav.getHeaderView(0).findViewById(R.id.txt_nama)).getText().toString());
        // The photo is set after the activity is up, so the test waits for a drawable instead of
        // checking at once.
        assertTrue(waitFor(() -> photo.getDrawable() != null));

        TextView title = main.findViewById(R.id.title);
        assertEquals("Home", title.getText().toString());
        main.findViewById(R.id.btn_menu).performClick();
        nav.getMenu().performIdentifierAction(R.id.navigation_sparepart, 0);
        assertEquals("Sparepart", title.getText().toString());

        nav.getMenu().performIdentifierAction(R.id.navigation_logout, 0);
        assertEquals(Login.class.getName(), started().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertFalse(session().isLoggedIn());
    }
}
