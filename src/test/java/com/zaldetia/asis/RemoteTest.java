/*
 * Drives the Remote page opened from MainActivity's drawer against the server object. It covers
 * loading through error replies and token refreshes, filtering from the bottom sheet, and a
 * teknisi checking in and closing a job through ActivityFormRemote. It also covers a leader paging
 * every job into a read-only form, the filter sheet's category errors, and retry buttons. remote()
 * must run first in each test, because it launches MainActivity into the main field that filter()
 * and back(main) then use. tap() and row() tie list positions to server rows, and assertions on
 * row() read the server's copy of a job, not the screen.
 */
package com.zaldetia.asis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.zaldetia.asis.activity.ActivityFormRemote;
import com.zaldetia.asis.activity.MainActivity;
import com.zaldetia.asis.libs.Helper;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The Remote page from MainActivity's drawer. Teknisi 1's jobs, newest first: 7 open, 6 and 5
 * closed, 4 and 3 on progress, 2 and 1 open; the leader sees all 12 (teknisi 2's too).
 */
public class RemoteTest extends AppTestBase {
    /**
     * Set by remote(); JUnit creates a new instance for each test, so it never carries over
     * between tests.
     */
    private MainActivity main;

    @Test
    public void listMeetsErrorsAndRefreshThenFilters() throws Exception {
        Intent intent = login(TEKNISI);
        server.expireTokens();
        // The HTML 500 body is shown as an alert, and its positive button loads the list again.
        server.failNext("/remote", 500, "<html><body>Bad gateway</body></html>");
        RecyclerView list = remote(intent);
        assertTrue(waitFor(() -> dialog() instanceof AlertDialog && dialog().isShowing()));
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> rows(list) == 7)); // after a 401, refreshed

        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        page.getView().findViewById(R.id.btn_filter).performClick();
        Fragment[] sheet = new Fragment[1];
        assertTrue(waitFor(() -> (sheet[0] = page.getChildFragmentManager().findFragmentByTag("BottomFragmentFilterRemote")) != null
                && sheet[0].getView() != null));
        // Status Closed plus a created-from date leaves one of the two closed jobs, checked by its
        // title.
        View filter = sheet[0].getView();
        pick(filter, R.id.spinner_status, 2); // Closed
        ((EditText) filter.findViewById(R.id.txt_created_date_from)).setText(Helper.date_format("2025-06-07", "yyyy-MM-dd"));
        filter.findViewById(R.id.btn_filter).performClick();
        assertTrue(waitFor(() -> rows(list) == 1 && "Cover latch broken".equals(text(list.findViewHolderForAdapterPosition(0).itemView, R.id.txt_title))));
    }

    @Test
    public void teknisiChecksInAnOpenJobAndClosesOneOnProgress() throws Exception {
        RecyclerView list = remote(login(TEKNISI));
        // With jobs newest first, position p holds job 7 - p for this teknisi: position 0 is job
        // 7, the open one checked in here, and position 6 is job 1.
        tap(list, 0);
        dialog().findViewById(R.id.btn_yes).performClick();
        assertTrue(waitFor(() -> "progress".equals(row(7).optString("remote_status"))));
        assertTrue(waitFor(() -> "Checked in".equals(toast()) && list.isShown()));
        tap(list, 6);
        // Closing job 1 in the server's copy after its dialog opened means the confirmed check-in
        // finds it no longer open.
        row(1).put("remote_status", "closed");
        dialog().findViewById(R.id.btn_yes).performClick();
        assertTrue(waitFor(() -> "The remote job is not open".equals(toast()))); // 422

        // Position 3 is job 4, on progress, so the tap starts the form with remote_id 4 instead of
        // showing a check-in dialog.
        tap(list, 3);
        Intent intent = started();
        assertEquals("4", intent.getStringExtra("remote_id"));
        ActivityFormRemote form = launch(ActivityFormRemote.class, intent);
        assertTrue(waitFor(() -> form.findViewById(R.id.btn_save).isShown()));
        assertEquals("Touch screen not responding", text(form.getWindow().getDecorView(), R.id.txt_title));
        form.findViewById(R.id.btn_save).performClick();
        // The empty-action toast is read without waiting, so it comes before any request.
        assertEquals("Action taken cannot be empty", toast());
        ((EditText) form.findViewById(R.id.txt_action)).setText("Touch panel recalibrated with the staff");
        // A JSON error whose message is a plain string is shown as the toast as it stands.
        server.failNext("/remote/close", 500, "{\"success\":false,\"message\":\"Database busy\"}");
        form.findViewById(R.id.btn_save).performClick();
        assertTrue(waitFor(() -> "Database busy".equals(toast())));
        server.expireTokens();
        form.findViewById(R.id.btn_save).performClick(); // 403: refreshed, then sent again
        assertTrue(waitFor(form::isFinishing));
        // Status and action are joined so one assertion checks both fields of the server's row.
        assertEquals("closed Touch panel recalibrated with the staff", row(4).getString("remote_status") + " " + row(4).getString("remote_action"));
        back(main); // the list again, job 4 closed
        // The colour of row 3's status card must match what Helper.status_color gives for closed.
        int closed = Helper.status_color(main, "closed");
        assertTrue(waitFor(() -> list.findViewHolderForAdapterPosition(3) != null && closed
                == ((CardView) list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.card_status)).getCardBackgroundColor().getDefaultColor()));
    }

    @Test
    public void leaderPagesAllJobsAndOpensAnyInTheForm() throws Exception {
        RecyclerView list = remote(login(LEADER));
        // The leader's first page stops at 10, and scrolling to its last row loads the remaining
        // 2.
        assertTrue(waitFor(() -> rows(list) == 10));
        list.scrollToPosition(9);
        assertTrue(waitFor(() -> rows(list) == 12));
        tap(list, 1); // open, no check-in for a leader
        ActivityFormRemote form = launch(ActivityFormRemote.class, started());
        View root = form.getWindow().getDecorView();
        assertTrue(waitFor(() -> "Restarts by itself".equals(text(root, R.id.txt_title))));
        assertEquals("Budi Santoso Open Puskesmas Sukamaju",
                text(root, R.id.txt_teknisi) + " " + text(root, R.id.txt_status) + " " + text(root, R.id.txt_customer));
        // lyt_action, which holds txt_action, stays hidden, so the leader's form gives no place to
        // enter an action.
        assertFalse(form.findViewById(R.id.lyt_action).isShown());
    }

    /** Opens the Remote page from the drawer; returns its list. */
    private RecyclerView remote(Intent intent) {
        // Launches MainActivity into main, then selects the drawer item navigation_handle_request;
        // list_remote is waited for since the page may not be attached at once.
        main = launch(MainActivity.class, intent);
        ((NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.navigation_handle_request, 0);
        RecyclerView[] list = new RecyclerView[1];
        assertTrue(waitFor(() -> (list[0] = main.findViewById(R.id.list_remote)) != null));
        return list[0];
    }

    private static int rows(RecyclerView list) {
        return list.getAdapter().getItemCount();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Waits until the row is loaded, scrolls so it gets a view holder, then clicks its btn_list
     * rather than the row itself.
     */
    private void tap(RecyclerView list, int pos) {
        assertTrue(waitFor(() -> rows(list) > pos));
        list.scrollToPosition(pos);
        assertTrue(waitFor(() -> list.findViewHolderForAdapterPosition(pos) != null));
        list.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.btn_list).performClick();
    }

    /**
     * Turns server.find's exception into an unchecked one so callers, the lambdas given to waitFor
     * included, need no try block.
     */
    private JSONObject row(int id) {
        try {
            return server.find("remote", "remote_id", String.valueOf(id));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void filterSheetLoadingGoesOnEveryCategoryError() throws Exception {
        remote(login(TEKNISI));
        server.drop("/trcategory", true);
        Fragment sheet = filter(); // it loads the categories as it opens: no answer
        assertTrue(waitFor(() -> dialog() instanceof AlertDialog && !loading()));
        server.drop("/trcategory", false);
        // Each retry below meets a different failure: an HTML 500, then a 401 whose refresh gets
        // no answer, then an HTML 404. Each must end in a new alert with no loading dialog left.
        server.failNext("/trcategory", 500, "<html><body>Bad gateway</body></html>");
        retry();
        server.expireTokens();
        server.drop("/auth/refresh", true);
        retry(); // 401, its refresh with no answer
        server.drop("/auth/refresh", false);
        server.failNext("/trcategory", 404, "<html><body>Not found</body></html>");
        retry();
        // A 422 with a plain-string message is shown as a toast instead of another alert.
        server.failNext("/trcategory", 422, "{\"success\":false,\"message\":\"Categories are closed\"}");
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> "Categories are closed".equals(toast()) && !loading()));
        ((DialogFragment) sheet).dismiss();
        // Reopening the sheet loads the categories again; this message is nested under a field
        // name, and its text becomes the toast.
        server.failNext("/trcategory", 500, "{\"success\":false,\"message\":{\"trcategory\":[\"Categories are locked\"]}}");
        filter();
        assertTrue(waitFor(() -> "Categories are locked".equals(toast()) && !loading()));
    }

    /** The filter sheet btn_filter opens, once shown. */
    private Fragment filter() {
        // The sheet is a child of the Remote page's fragment, found by tag, and waited on until
        // both it and its view exist.
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        page.getView().findViewById(R.id.btn_filter).performClick();
        Fragment[] sheet = new Fragment[1];
        assertTrue(waitFor(() -> (sheet[0] = page.getChildFragmentManager().findFragmentByTag("BottomFragmentFilterRemote")) != null
                && sheet[0].getView() != null));
        return sheet[0];
    }

    /** Taps the latest dialog's retry: the answer shows another dialog, and no loading dialog is left. */
    private void retry() {
        // Kept so the wait can tell a newly shown dialog from this one.
        Dialog alert = dialog();
        ((AlertDialog) alert).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> dialog() != alert && dialog() instanceof AlertDialog && !loading()));
    }

    @Test
    public void listAndCheckInOfferARetryWhenTheReplyIsUnreadableOrTheRefreshFails() throws Exception {
        Intent intent = login(TEKNISI);
        // An HTML body with status 200 cannot be read, so the page offers a retry under
        // msg_server_error and hides progress_list.
        server.failNext("/remote", 200, "<html>Jobs</html>");
        RecyclerView list = remote(intent);
        Button retry = retryOf(R.string.msg_server_error);
        assertFalse(main.findViewById(R.id.progress_list).isShown());
        retry.performClick();
        assertTrue(waitFor(() -> rows(list) == 7));
        server.expireTokens();
        server.drop("/auth/refresh", true);
        back(main); // loaded again: 401, and the refresh gets no answer
        // A refresh that gets no answer is reported under msg_no_internet.
        retry = retryOf(R.string.msg_no_internet);
        server.drop("/auth/refresh", false);
        retry.performClick();
        assertTrue(waitFor(() -> !main.findViewById(R.id.progress_list).isShown()));

        // The same checks for check-in: job 7 at position 0, whose confirmed check-in first gets
        // an unreadable reply.
        server.failNext("/remote/check_in", 200, "<html>Checked in</html>");
        tap(list, 0);
        dialog().findViewById(R.id.btn_yes).performClick();
        retry = retryOf(R.string.msg_server_error);
        assertFalse(loading());
        server.expireTokens();
        server.drop("/auth/refresh", true);
        retry.performClick(); // 403, and the refresh gets no answer
        retry = retryOf(R.string.msg_no_internet);
        server.drop("/auth/refresh", false);
        retry.performClick();
        assertTrue(waitFor(() -> "progress".equals(row(7).optString("remote_status"))));
    }
}
