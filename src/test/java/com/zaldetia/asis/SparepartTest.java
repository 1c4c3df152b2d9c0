/*
 * Exercises the technician's stock page on MainActivity, opened from the drawer, together with its
 * per-row update dialog and DialogAddSparepart, and checks quantities both on screen and in the
 * server's usparepart table. open logs in and waits for the four stock rows, update opens the
 * second row's dialog, and shows checks the second row's quantity after the page reloads. Failures
 * are injected one response at a time with failNext, to see a token refresh, JSON messages shown
 * as toasts and a retry dialog when a reply cannot be read.
 */
package com.zaldetia.asis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.zaldetia.asis.activity.MainActivity;
import com.zaldetia.asis.dialog.DialogAddSparepart;
import com.zaldetia.asis.fragment.FragmentSparepart;

import org.json.JSONObject;
import org.junit.Test;

/** The technician's stock on MainActivity's Sparepart page, its update dialog and the add dialog. */
public class SparepartTest extends AppTestBase {
    private MainActivity main;

    /** Logs in as the teknisi, opens the Sparepart page from the drawer and waits for its rows. */
    private RecyclerView open() throws Exception {
        // list_sparepart exists only once the Sparepart fragment's view is created, so the wait
        // checks for null before counting four children.
        main = launch(MainActivity.class, login(TEKNISI));
        main.findViewById(R.id.btn_menu).performClick();
        ((NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.navigation_sparepart, 0);
        assertTrue(waitFor(() -> main.findViewById(R.id.list_sparepart) != null
                && ((RecyclerView) main.findViewById(R.id.list_sparepart)).getChildCount() == 4));
        return main.findViewById(R.id.list_sparepart);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The page's second row shows qty (after a reload). */
    private static boolean shows(RecyclerView list, String qty) {
        // findViewByPosition returns null while the list is being rebuilt, so a missing row counts
        // as not showing the quantity yet.
        View row = list.getLayoutManager().findViewByPosition(1);
        return row != null && qty.equals(text(row, R.id.txt_qty));
    }

    /** Opens the update dialog of the page's second row (Probe Cleanser, 2 in stock). */
    private Dialog update(RecyclerView list) {
        View row = list.getLayoutManager().findViewByPosition(1);
        assertEquals("Probe Cleanser", text(row, R.id.txt_sparepart));
        // MaterialRippleLayout hands its click listener to its child
        ((ViewGroup) row.findViewById(R.id.btn_sparepart)).getChildAt(0).performClick();
        return dialog();
    }

    @Test
    public void pageListsStockAndUpdateSavesQuantity() throws Exception {
        RecyclerView list = open();
        assertEquals("4", text(list.getLayoutManager().findViewByPosition(0), R.id.txt_qty));
        Dialog d = update(list);
        View dv = d.getWindow().getDecorView();
        assertEquals("Probe cleaning solution, 100 mL", text(dv, R.id.txt_sparepart_desc));
        // Three minus taps from 2 go 1, 0, 0, so the quantity stops at zero; one plus tap then
        // saves 1.
        for (int i = 0; i < 3; i++) {
            d.findViewById(R.id.btn_min).performClick();
        }
        assertEquals("0", text(dv, R.id.txt_qty));
        d.findViewById(R.id.btn_plus).performClick();
        d.findViewById(R.id.btn_save).performClick();
        JSONObject row = server.find("usparepart", "usparepart_id", "2");
        assertTrue(waitFor(() -> row.optInt("sparepart_qty") == 1 && !d.isShowing() && shows(list, "1")));
    }

    @Test
    public void updateRefreshesOn403AndShows422And500() throws Exception {
        RecyclerView list = open();
        Dialog d = update(list);
        // The token from before the expiry is kept to prove the 403 path stored a new one.
        String token = session().get_token();
        server.expireTokens();
        d.findViewById(R.id.btn_plus).performClick();
        d.findViewById(R.id.btn_save).performClick();
        JSONObject row = server.find("usparepart", "usparepart_id", "2");
        // The refresh and resend save 2 plus one, that is 3, and the page reloads to show it.
        assertTrue(waitFor(() -> row.optInt("sparepart_qty") == 3 && !d.isShowing() && shows(list, "3")));
        assertNotEquals(token, session().get_token());

        Dialog d2 = update(list);
        // A 422 and a JSON 500 each show the server's message as a toast and leave d2 open, so the
        // same dialog can save again.
        server.failNext("/sparepart/update", 422, "{\"success\":false,\"message\":\"Stock is locked\"}");
        d2.findViewById(R.id.btn_save).performClick();
        assertTrue(waitFor(() -> "Stock is locked".equals(toast())));
        server.failNext("/sparepart/update", 500, "{\"success\":false,\"message\":\"Database is down\"}");
        d2.findViewById(R.id.btn_save).performClick();
        assertTrue(waitFor(() -> "Database is down".equals(toast())));
        // An HTML 500 cannot be parsed, so a retry AlertDialog appears while the stored quantity
        // is still 3; its positive button resends the lowered quantity 2, and d2 closes.
        server.failNext("/sparepart/update", 500, "<html>error</html>");
        d2.findViewById(R.id.btn_min).performClick();
        d2.findViewById(R.id.btn_save).performClick();
        assertTrue(waitFor(() -> dialog() instanceof AlertDialog));
        assertEquals(3, row.optInt("sparepart_qty"));
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> row.optInt("sparepart_qty") == 2 && !d2.isShowing()));
    }

    @Test
    public void addDialogStoresChosenPartsAndWarnsWhenNone() throws Exception {
        RecyclerView list = open();
        FragmentSparepart page = (FragmentSparepart) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // The add dialog is built directly with the page fragment; after a save the page lists
        // five rows.
        DialogAddSparepart add = new DialogAddSparepart(main, page);
        add.show();
        RecyclerView parts = add.findViewById(R.id.list_sparepart);
        assertTrue(waitFor(() -> parts.getChildCount() == 4));
        add.findViewById(R.id.btn_save).performClick();
        assertEquals("No spare part chosen", toast());

        // Two plus taps on Lyse Prime store a new usparepart row, read at index 6, for user 1 with
        // sparepart_id 2 and quantity 2.
        View row = parts.getLayoutManager().findViewByPosition(0);
        assertEquals("Lyse Prime", text(row, R.id.txt_sparepart));
        row.findViewById(R.id.btn_plus).performClick();
        row.findViewById(R.id.btn_plus).performClick();
        add.findViewById(R.id.btn_save).performClick();
        assertTrue(waitFor(() -> !add.isShowing() && list.getChildCount() == 5));
        JSONObject stored = server.rows("usparepart").get(6);
        assertEquals(1, stored.getInt("user_id"));
        assertEquals(2, stored.getInt("sparepart_id"));
        assertEquals(2, stored.getInt("sparepart_qty"));
    }

    @Test
    public void pageOffersARetryWhenTheReplyIsUnreadableAndDropsAnswersOnceLeft() throws Exception {
        main = launch(MainActivity.class, login(TEKNISI));
        // A 200 whose body is HTML still counts as a server error: the page shows a retry dialog
        // with msg_server_error and hides progress_list.
        server.failNext("/sparepart", 200, "<html>Stock</html>");
        show(R.id.navigation_sparepart);
        Button retry = retryOf(R.string.msg_server_error);
        assertFalse(main.findViewById(R.id.progress_list).isShown());
        retry.performClick();
        assertTrue(waitFor(() -> ((RecyclerView) main.findViewById(R.id.list_sparepart)).getChildCount() == 4));

        // Leaving for Home while the reload is pending makes its answer arrive after
        // list_sparepart is gone.
        assertTrue(failsWithoutCrash(() -> { // the page left while its request waits
            show(R.id.navigation_sparepart);
            assertTrue(waitFor(() -> main.findViewById(R.id.progress_list).isShown()));
            show(R.id.navigation_home);
            assertTrue(waitFor(() -> main.findViewById(R.id.list_sparepart) == null));
        }));
    }

    /**
     * Switches the nav host page through the drawer's menu without clicking btn_menu first.
     */
    private void show(int page) {
        ((NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(page, 0);
    }
}
