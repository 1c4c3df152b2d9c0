/*
 * Drives the Home page of MainActivity and the schedule form end to end under Robolectric against
 * the stub server, checking row counts, toasts, dialogs, started intents and the rows the server
 * stored. Each test logs in through the base class, then home() launches MainActivity and keeps it
 * in main, which page(), choose() and the agenda lookups read. Data, sheets and dialogs appear
 * only after OkHttp callbacks and looper runs, so the helpers tap, choose, choice and sheet wait
 * before touching anything. Server errors are staged with failNext, drop and expireTokens before
 * the action that sends the request, and the retry dialogs are then walked.
 */
package com.zaldetia.asis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.zaldetia.asis.activity.ActivityFormSchedule;
import com.zaldetia.asis.activity.ActivityFormService;
import com.zaldetia.asis.activity.MainActivity;
import com.zaldetia.asis.bottomFragment.BottomFragmentHome;
import com.zaldetia.asis.libs.Helper;

import java.time.LocalDate;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The Home page from MainActivity. Teknisi 1 has six schedules dated today (by time: 1 open,
 * 2 on progress, 3 closed, 4 request-cancel, 5 cancel, 6 open and moved two days on), the first
 * five visited today (the agenda).
 */
public class HomeTest extends AppTestBase {
    /**
     * Set only by home(), so a test must call home() (directly or through form()) before any
     * helper that reads it.
     */
    private MainActivity main;

    @Test
    public void choosersAndFilterSheetNarrowTheList() throws Exception {
        RecyclerView list = home(login(TEKNISI)).findViewById(R.id.list_handle_request);
        // The adapter fills only after the schedule request answers, so the count is awaited
        // rather than read at once.
        assertTrue(waitFor(() -> rows(list) == 6));
        // A holder exists only for a laid-out row, so the list is scrolled first; position 5 is
        // the schedule moved two days on, the one showing lyt_date_delay.
        list.scrollToPosition(5);
        assertTrue(waitFor(() -> list.findViewHolderForAdapterPosition(5) != null));
        RecyclerView.ViewHolder delayed = list.findViewHolderForAdapterPosition(5);
        assertTrue(delayed.itemView.findViewById(R.id.lyt_date_delay).isShown());
        list.getAdapter().bindViewHolder(delayed, 0); // the delayed row recycled for one on time
        // Rebinding must hide the delay layout again, showing that the adapter sets its visibility
        // on every bind instead of keeping it from the row the holder showed before.
        assertEquals(View.GONE, delayed.itemView.findViewById(R.id.lyt_date_delay).getVisibility());
        list.scrollToPosition(2);
        assertTrue(waitFor(() -> list.findViewHolderForAdapterPosition(2) != null));
        RecyclerView.ViewHolder finished = list.findViewHolderForAdapterPosition(2);
        assertTrue(finished.itemView.findViewById(R.id.lyt_finish).isShown());
        list.getAdapter().bindViewHolder(finished, 3); // the closed row recycled for a request-cancel one
        // Likewise lyt_finish must go back to GONE when a closed row's holder is reused.
        assertEquals(View.GONE, finished.itemView.findViewById(R.id.lyt_finish).getVisibility());
        // LocalDate months run 1 to 12 and the chooser rows run 0 to 11; (month + 6) % 12 picks a
        // month six away, e.g. month 10 gives row 4, a month with none of the seeded schedules.
        int month = LocalDate.now().getMonthValue() - 1;
        choose(R.id.btn_month, (month + 6) % 12);
        // An empty result must both empty the adapter and show lyt_no_data.
        assertTrue(waitFor(() -> rows(list) == 0 && main.findViewById(R.id.lyt_no_data).isShown()));
        choose(R.id.btn_month, month);
        assertTrue(waitFor(() -> rows(list) == 6));
        choose(R.id.btn_filter_status, 2); // Closed
        assertTrue(waitFor(() -> rows(list) == 1));
        // Open with on-progress gives 3 of the 6 rows; the type filter on the next line narrows
        // those 3 to 2, so the choices stack.
        choose(R.id.btn_filter_status, 1); // Open, on progress too
        assertTrue(waitFor(() -> rows(list) == 3));
        choose(R.id.btn_filter, 1); // Trouble
        assertTrue(waitFor(() -> rows(list) == 2));

        // btn_search opens the filter as a child fragment of the Home page; it is found by tag and
        // used only once its view exists.
        main.findViewById(R.id.btn_search).performClick();
        Fragment[] filter = new Fragment[1];
        assertTrue(waitFor(() -> (filter[0] = page().getChildFragmentManager().findFragmentByTag("BottomFragmentFilterOnTheSpot")) != null
                && filter[0].getView() != null));
        pick(filter[0].getView(), R.id.spinner_priority, 1); // Urgent
        filter[0].getView().findViewById(R.id.btn_filter).performClick();
        // Priority Urgent on top of the status and type choices leaves one row.
        assertTrue(waitFor(() -> rows(list) == 1));

        choose(R.id.btn_filter_status, 3); // Request Cancel
        choose(R.id.btn_filter, 0); // All Schedule
        // Saving with no row tapped must close each reopened chooser, which holds only if the
        // dialog kept the earlier choice selected.
        for (int button : new int[]{R.id.btn_filter_status, R.id.btn_filter}) { // reopened, each marks its choice
            main.findViewById(button).performClick();
            dialog().findViewById(R.id.btn_save).performClick();
            assertFalse(dialog().isShowing());
        }
    }

    @Test
    public void rowsRouteByStatusAndTheSheetCancelsAndReschedules() throws Exception {
        RecyclerView list = home(login(TEKNISI)).findViewById(R.id.list_handle_request);
        RecyclerView agenda = main.findViewById(R.id.list_jadwal);
        // Rows 3 and 4 (request-cancel and cancel) open nothing; a toast is their only answer.
        tap(list, 3, R.id.btn_list);
        assertTrue(toast().contains("Permintaan pembatalan"));
        tap(list, 4, R.id.btn_list);
        assertTrue(toast().contains("Tiket telah dibatalkan"));
        // Position 1 is the on-progress schedule, so ActivityFormService is started with
        // schedule_id "2".
        tap(list, 1, R.id.btn_list);
        Intent service = started();
        assertEquals(ActivityFormService.class.getName(), service.getComponent().getClassName());
        assertEquals("2", service.getStringExtra("schedule_id"));

        // Position 5's sheet cancels only after the confirm dialog's btn_yes; the server then
        // stores schedule 6 as request-cancel.
        tap(list, 5, R.id.btn_list);
        click(sheet("Klinik Pratama Sejahtera").getView().findViewById(R.id.btn_cancel));
        dialog().findViewById(R.id.btn_yes).performClick();
        assertTrue(waitFor(() -> schedule(6).optString("schedule_status").equals("request-cancel")));

        tap(list, 0, R.id.btn_list);
        // The agenda is awaited at 5 so the drop to 4 after rescheduling is measured from a loaded
        // list.
        assertTrue(waitFor(() -> rows(agenda) == 5));
        click(sheet("RS Harapan Sehat").getView().findViewById(R.id.btn_reschedule));
        Dialog reschedule = dialog();
        reschedule.findViewById(R.id.btn_save).performClick();
        // Both fields empty are refused with a toast before any request.
        assertEquals("Date and reason cannot be empty", toast());
        // Tomorrow as yyyy-MM-dd, run through Helper.date_format into the text the date field
        // holds, and kept to compare with the server's stored value.
        String tomorrow = LocalDate.now().plusDays(1).toString();
        ((EditText) reschedule.findViewById(R.id.txt_reschedule_date)).setText(Helper.date_format(tomorrow, "yyyy-MM-dd"));
        ((EditText) reschedule.findViewById(R.id.txt_reason)).setText("Customer closed today");
        reschedule.findViewById(R.id.btn_save).performClick();
        // A schedule moved off today leaves today's agenda, 5 to 4; the server stores the new date
        // at 08:00:00 and marks schedule_delay.
        assertTrue(waitFor(() -> rows(agenda) == 4));
        assertEquals(tomorrow + " 08:00:00", schedule(1).getString("actual_schedule_date"));
        assertTrue(schedule(1).getBoolean("schedule_delay"));
    }

    @Test
    public void agendaRowsOpenTheSheetOfTheirOwnSchedule() throws Exception {
        RecyclerView agenda = home(login(TEKNISI)).findViewById(R.id.list_jadwal);
        // Agenda position 2 is the closed schedule; the server refuses the reschedule with 422 and
        // its message is shown as a toast.
        tap(agenda, 2, R.id.btn_jadwal);
        BottomFragmentHome sheet = sheet("RSIA Bunda Kasih");
        click(sheet.getView().findViewById(R.id.btn_reschedule));
        ((EditText) dialog().findViewById(R.id.txt_reason)).setText("Later");
        dialog().findViewById(R.id.btn_save).performClick();
        assertTrue(waitFor(() -> "Only an open schedule not started yet can be changed".equals(toast()))); // 422
        sheet.dismiss();

        tap(agenda, 1, R.id.btn_jadwal);
        // The on-progress schedule's sheet hides btn_navigate.
        assertEquals(View.GONE, sheet("Klinik Medika Utama").getView().findViewById(R.id.btn_navigate).getVisibility());
        sheet.dismiss();
        tap(agenda, 0, R.id.btn_jadwal);
        // The open schedule's navigate button starts an ACTION_VIEW intent built from the
        // customer's coordinates.
        click(sheet("RS Harapan Sehat").getView().findViewById(R.id.btn_navigate));
        Intent maps = started();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("https://www.google.com/maps?q=-6.2088,106.8456", maps.getDataString());
    }

    @Test
    public void readsRefreshTheTokenAndMeetServerErrors() throws Exception {
        Intent intent = login(TEKNISI);
        // Tokens are expired before MainActivity starts, so its first reads must refresh; the next
        // /schedule answer is then a 500 with an HTML body.
        server.expireTokens();
        server.failNext("/schedule", 500, "<html><body>Bad gateway</body></html>");
        RecyclerView list = home(intent).findViewById(R.id.list_handle_request);
        RecyclerView agenda = main.findViewById(R.id.list_jadwal);
        // The agenda still reaches 5 rows while the schedule list waits on its retry dialog.
        assertTrue(waitFor(() -> rows(agenda) == 5));
        assertTrue(waitFor(() -> dialog() instanceof AlertDialog));
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> rows(list) == 6));

        // A 500 whose JSON message maps a field to a list of texts is shown as a toast of that
        // text rather than as a retry dialog.
        server.failNext("/schedule", 500, "{\"success\":false,\"message\":{\"month\":[\"Month is not valid\"]}}");
        choose(R.id.btn_filter_status, 2);
        assertTrue(waitFor(() -> "Month is not valid".equals(toast())));
    }

    @Test
    public void leaderCreatesAnInstallSchedule() throws Exception {
        ActivityFormSchedule form = form(LEADER);
        form.findViewById(R.id.btn_save).performClick();
        // Saving with nothing filled is refused with a toast.
        assertEquals("Form required cannot be null", toast());
        // pick needs a root view; the activity's content view holds the form's fields.
        pick(form.findViewById(android.R.id.content), R.id.spinner_schedule_type, 0); // Installation
        choice(form, R.id.txt_customer, R.id.list_customer, null, 7);
        assertEquals("Laboratorium Prima Diagnostika", ((TextView) form.findViewById(R.id.txt_customer)).getText().toString());
        // Choosing the customer also fills txt_teknisi.
        assertEquals("Rina Wijaya", ((TextView) form.findViewById(R.id.txt_teknisi)).getText().toString());
        // The search "1019" must leave exactly one row, so position 0 is that item.
        choice(form, R.id.txt_item, R.id.list_equpiment, "1019", 0); // an item not at a customer yet
        pick(form.findViewById(android.R.id.content), R.id.spinner_priority, 1);
        form.findViewById(R.id.btn_save).performClick();
        assertTrue(waitFor(form::isFinishing));
        JSONObject row = last(13);
        // The stored fields are joined into one string so one assertEquals shows every field at
        // once; schedule_date is today, as the form intent carried it.
        assertEquals("install urgent 8 19 2 " + LocalDate.now(), row.getString("schedule_type") + " " + row.getString("schedule_priority")
                + " " + row.getInt("customer_id") + " " + row.getInt("item_id") + " " + row.getInt("user_id") + " " + row.getString("schedule_date"));
    }

    @Test
    public void teknisiCreatesATroubleScheduleSavedAgainAfterRefresh() throws Exception {
        ActivityFormSchedule form = form(TEKNISI);
        AutoCompleteTextView category = form.findViewById(R.id.spinner_category);
        // The category adapter is set only after the category request answers; picking earlier
        // finds no list to open.
        assertTrue(waitFor(() -> category.getAdapter() != null));
        pick(form.findViewById(android.R.id.content), R.id.spinner_category, 1);
        choice(form, R.id.txt_customer, R.id.list_customer, null, 0);
        choice(form, R.id.txt_item, R.id.list_equpiment, null, 2);
        pick(form.findViewById(android.R.id.content), R.id.spinner_priority, 2);
        server.expireTokens();
        form.findViewById(R.id.btn_save).performClick(); // 403: refreshed, then saved again
        assertTrue(waitFor(form::isFinishing));
        JSONObject row = last(13);
        assertEquals("trouble 2 very-urgent 1 3 1", row.getString("schedule_type") + " " + row.getInt("trcategory_id") + " "
                + row.getString("schedule_priority") + " " + row.getInt("customer_id") + " " + row.getInt("item_id") + " " + row.getInt("user_id"));
    }

    /**
     * Keeps the launched activity in main for the helpers.
     */
    private MainActivity home(Intent intent) {
        return main = launch(MainActivity.class, intent);
    }

    /** ActivityFormSchedule as btn_add opens it, with today's date. */
    private ActivityFormSchedule form(String user) throws Exception {
        // btn_add only starts an intent; its date is checked and the activity is then launched
        // from it by hand, as the test does not follow started intents.
        home(login(user)).findViewById(R.id.btn_add).performClick();
        Intent intent = started();
        assertEquals(LocalDate.now().toString(), intent.getStringExtra("schedule_date"));
        return launch(ActivityFormSchedule.class, intent);
    }

    private Fragment page() {
        // The Home page is the fragment in nav_host_fragment; sheets and the filter are its child
        // fragments.
        return main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
    }

    private static int rows(RecyclerView list) {
        // Counts adapter items, not views, so rows not laid out still count.
        return list.getAdapter().getItemCount();
    }

    /** A MaterialRippleLayout hands its clicks to its child. */
    private static void click(View view) {
        (view instanceof MaterialRippleLayout ? ((ViewGroup) view).getChildAt(0) : view).performClick();
    }

    /** Clicks view id of row pos, once the list has it. */
    private void tap(RecyclerView list, int pos, int id) {
        // Waits for the data, scrolls so the row is bound, waits for its holder, then clicks the
        // child view.
        assertTrue(waitFor(() -> rows(list) > pos));
        list.scrollToPosition(pos);
        assertTrue(waitFor(() -> list.findViewHolderForAdapterPosition(pos) != null));
        click(list.findViewHolderForAdapterPosition(pos).itemView.findViewById(id));
    }

    /** A chooser dialog (month, year, status, type): row pos, then save. */
    private void choose(int button, int pos) {
        // Every chooser dialog, whatever it picks, holds its rows in list_month with a btn_list
        // per row.
        main.findViewById(button).performClick();
        Dialog dialog = dialog();
        tap(dialog.findViewById(R.id.list_month), pos, R.id.btn_list);
        dialog.findViewById(R.id.btn_save).performClick();
    }

    /** A customer or item dialog opened by field: search (unless null), row pos, then save. */
    private void choice(ActivityFormSchedule form, int field, int list, String search, int pos) {
        form.findViewById(field).performClick();
        Dialog dialog = dialog();
        // After a search the list must hold exactly one row, so pos should then be 0.
        if (search != null) {
            ((EditText) dialog.findViewById(R.id.txt_search)).setText(search);
            assertTrue(waitFor(() -> rows(dialog.findViewById(list)) == 1));
        }
        tap(dialog.findViewById(list), pos, R.id.btn_list);
        dialog.findViewById(R.id.btn_save).performClick();
    }

    /** The schedule sheet on the Home page showing the customer. */
    private BottomFragmentHome sheet(String customer) {
        BottomFragmentHome[] sheet = new BottomFragmentHome[1];
        // The match is kept in an array because a lambda cannot assign a local; the assignment
        // sits last in the && so it runs only for the wanted sheet, and its != null keeps anyMatch
        // true.
        assertTrue(waitFor(() -> page().getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof BottomFragmentHome
                && f.getView() != null && customer.equals(((TextView) f.getView().findViewById(R.id.txt_name)).getText().toString())
                && (sheet[0] = (BottomFragmentHome) f) != null)));
        return sheet[0];
    }

    private JSONObject schedule(int id) {
        // The checked exception is wrapped so schedule() can run inside waitFor lambdas.
        try {
            return server.find("schedule", "schedule_id", String.valueOf(id));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The last schedule stored, once there are count. */
    private JSONObject last(int count) throws Exception {
        List<JSONObject> rows = server.rows("schedule");
        // The size is asserted first, so a missing or extra save fails here rather than returning
        // the wrong row.
        assertEquals(count, rows.size());
        return rows.get(count - 1);
    }

    @Test
    public void scheduleFormMeetsServerErrors() throws Exception {
        // A 500 with a JSON field message on the category request is shown as a toast, and the
        // loading dialog must close.
        server.failNext("/trcategory", 500, "{\"success\":false,\"message\":{\"trcategory\":[\"Categories are locked\"]}}");
        ActivityFormSchedule form = form(TEKNISI);
        assertTrue(waitFor(() -> "Categories are locked".equals(toast()) && !loading()));
        server.failNext("/trcategory", 404, "<html><body>Not Found</body></html>");
        // Relaunching with the same intent asks for the categories again; the 404 HTML answer
        // gives the server-error retry, whose tap loads them.
        form = launch(ActivityFormSchedule.class, form.getIntent());
        retry(R.string.msg_server_error);
        AutoCompleteTextView category = form.findViewById(R.id.spinner_category);
        assertTrue(waitFor(() -> category.getAdapter() != null));

        pick(form.findViewById(android.R.id.content), R.id.spinner_category, 1);
        choice(form, R.id.txt_customer, R.id.list_customer, null, 0);
        choice(form, R.id.txt_item, R.id.list_equpiment, null, 2);
        pick(form.findViewById(android.R.id.content), R.id.spinner_priority, 2);
        // A 200 whose body is HTML counts as a server error too; the retry saves the schedule with
        // category 2.
        server.failNext("/schedule/store/data", 200, "<html><body>Maintenance</body></html>");
        form.findViewById(R.id.btn_save).performClick();
        retry(R.string.msg_server_error);
        assertTrue(waitFor(form::isFinishing));
        assertEquals(2, last(13).getInt("trcategory_id"));
    }

    /** The retry dialog, the loading one gone, says message; then its button. */
    private void retry(int message) {
        // The loading dialog must already be closed when the retry dialog shows.
        Button retry = retryOf(message);
        assertFalse(loading());
        retry.performClick();
    }

    @Test
    public void itemChooserAsksOnePageAtATime() throws Exception {
        ActivityFormSchedule form = form(LEADER);
        // Installation lists all 20 items, which the chooser asks for 10 at a time.
        pick(form.findViewById(android.R.id.content), R.id.spinner_schedule_type, 0); // Installation: all 20 items
        choice(form, R.id.txt_customer, R.id.list_customer, null, 0);
        form.findViewById(R.id.txt_item).performClick();
        RecyclerView items = dialog().findViewById(R.id.list_equpiment);
        assertTrue(waitFor(() -> rows(items) == 10 && items.getChildCount() > 0));
        // With page 2 getting no answer, scrolling to the end, back and forward again must lead to
        // one error dialog; after its retry the list must reach exactly 20 rows.
        server.drop("/item/list", true);
        for (int dy : new int[]{10000, -1, 1}) { // the user keeps scrolling at the end while page 2 is asked
            items.scrollBy(0, dy);
        }
        assertTrue(waitFor(() -> dialog() instanceof AlertDialog));
        server.drop("/item/list", false);
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // page 2 again, none skipped
        assertTrue(waitFor(() -> rows(items) == 20));
    }

    @Test
    public void filterSheetLoadingGoesOnEveryCategoryError() throws Exception {
        home(login(TEKNISI)).findViewById(R.id.btn_search).performClick();
        Fragment[] filter = new Fragment[1];
        assertTrue(waitFor(() -> (filter[0] = page().getChildFragmentManager().findFragmentByTag("BottomFragmentFilterOnTheSpot")) != null
                && filter[0].getView() != null));
        View sheet = filter[0].getView();
        // Picking Trouble asks for the categories; with no answer the error dialog must show and
        // the loading dialog go.
        server.drop("/trcategory", true);
        pick(sheet, R.id.spinner_schedule_type, 1); // Trouble loads the categories: no answer
        assertTrue(waitFor(() -> dialog() instanceof AlertDialog && !loading()));
        server.drop("/trcategory", false);
        server.failNext("/trcategory", 500, "<html><body>Bad gateway</body></html>");
        // Each retry meets a different failure: a 500 HTML page, an expired token whose refresh
        // gets no answer, then a 404 page, and each must end in a new dialog with no loading left.
        retry();
        server.expireTokens();
        server.drop("/auth/refresh", true);
        retry(); // 401, its refresh with no answer
        server.drop("/auth/refresh", false);
        server.failNext("/trcategory", 404, "<html><body>Not found</body></html>");
        retry();
        // A 422 with a plain message is toasted instead.
        server.failNext("/trcategory", 422, "{\"success\":false,\"message\":\"Categories are closed\"}");
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> "Categories are closed".equals(toast()) && !loading()));
        server.failNext("/trcategory", 500, "{\"success\":false,\"message\":{\"trcategory\":[\"Categories are locked\"]}}");
        // Picking Trouble again starts a new request, whose 500 JSON answer is toasted as well.
        pick(sheet, R.id.spinner_schedule_type, 1);
        assertTrue(waitFor(() -> "Categories are locked".equals(toast()) && !loading()));
    }

    /** Taps the latest dialog's retry: the answer shows another dialog, and no loading dialog is left. */
    private void retry() {
        Dialog alert = dialog();
        ((AlertDialog) alert).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // dialog() != alert makes sure a new dialog answered, not the one just tapped.
        assertTrue(waitFor(() -> dialog() != alert && dialog() instanceof AlertDialog && !loading()));
    }

    @Test
    public void sheetCancelOffersARetryWhenTheReplyIsUnreadableOrTheRefreshFails() throws Exception {
        RecyclerView list = home(login(TEKNISI)).findViewById(R.id.list_handle_request);
        tap(list, 0, R.id.btn_list);
        click(sheet("RS Harapan Sehat").getView().findViewById(R.id.btn_cancel));
        // A 200 answer that is not JSON gives the server-error retry, with loading closed.
        server.failNext("/schedule/request_cancel", 200, "<html>Saved</html>");
        dialog().findViewById(R.id.btn_yes).performClick();
        Button retry = retryOf(R.string.msg_server_error);
        assertFalse(loading());
        // The retry then meets an expired token and a refresh that gets no answer, which shows the
        // no-internet retry; once the refresh answers, the cancel is stored and the sheet is gone.
        server.expireTokens();
        server.drop("/auth/refresh", true);
        retry.performClick(); // 403, and the refresh gets no answer
        retry = retryOf(R.string.msg_no_internet);
        server.drop("/auth/refresh", false);
        retry.performClick();
        assertTrue(waitFor(() -> schedule(1).optString("schedule_status").equals("request-cancel")
                && page().getChildFragmentManager().getFragments().isEmpty()));
    }

    @Test
    public void agendaRowTappedTwiceQuicklyOpensOneSheet() throws Exception {
        RecyclerView agenda = home(login(TEKNISI)).findViewById(R.id.list_jadwal);
        assertTrue(waitFor(() -> agenda.findViewHolderForAdapterPosition(0) != null));
        View row = agenda.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_jadwal);
        // The second click lands before the looper shows the first sheet, yet only one sheet
        // fragment may exist.
        click(row);
        click(row); // before the main looper runs
        sheet("RS Harapan Sehat");
        assertEquals(1, page().getChildFragmentManager().getFragments().size());
    }

    @Test
    public void listOffersARetryWhenTheReplyIsUnreadableOrTheRefreshFails() throws Exception {
        Intent intent = login(TEKNISI);
        // The first schedule answer is HTML with status 200; the retry dialog must show and
        // progress_list be hidden.
        server.failNext("/schedule", 200, "<html>Schedules</html>");
        RecyclerView list = home(intent).findViewById(R.id.list_handle_request);
        Button retry = retryOf(R.string.msg_server_error);
        assertFalse(main.findViewById(R.id.progress_list).isShown());
        retry.performClick();
        assertTrue(waitFor(() -> rows(list) == 6));
        // The filter's reload then meets an expired token with an unanswered refresh; after the
        // retry only the one closed row remains.
        server.expireTokens();
        server.drop("/auth/refresh", true);
        choose(R.id.btn_filter_status, 2); // Closed: 401, and the refresh gets no answer
        retry = retryOf(R.string.msg_no_internet);
        server.drop("/auth/refresh", false);
        retry.performClick();
        assertTrue(waitFor(() -> rows(list) == 1));
    }
}
