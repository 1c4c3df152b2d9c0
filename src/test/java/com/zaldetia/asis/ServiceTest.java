/*
 * Drives the technician's service flow against the test server: from Home's schedule sheet into
 * Scan, a barcode result handed straight to Scan's callback, the check-in request and then
 * ActivityFormService, whose sheets save checks, other checks and spare parts before a submit
 * closes the schedule. The scan and open helpers reach each screen the way a user would, by
 * tapping a Home row and launching whatever Intent was started, so every test depends on the order
 * of Home's rows. Results are read from the server's tables through rows and server.find.
 * server.failNext and expireTokens inject one failure or an expired token to reach the error
 * toasts, retry dialogs and token refresh.
 */
package com.zaldetia.asis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.zaldetia.asis.activity.ActivityFormService;
import com.zaldetia.asis.activity.MainActivity;
import com.zaldetia.asis.activity.Scan;
import com.zaldetia.asis.libs.Connect;
import com.zaldetia.asis.libs.Helper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Scan and check-in from the schedule sheet of teknisi 1's open schedule 1 (item SN-A-1001), and
 * the service form: schedule 2 is on progress (ECG, other checks, two photos), 3 is closed.
 */
public class ServiceTest extends AppTestBase {
    /**
     * Set by scan and open so a test can go back to Home with back(main) once the form has
     * finished.
     */
    private MainActivity main;

    @Test
    public void scanChecksInWithTheItemsCodeOnly() throws Exception {
        Scan scan = scan();
        // A different item's code is refused with a toast; the note gives the status the server
        // answers with.
        decode(scan, "SN-B-1002");
        assertTrue(waitFor(() -> "This code is not the schedule's item".equals(toast()))); // 422
        // The failure is injected for the next check-in only, so the right code still fails here;
        // the toast shows the JSON message field and no servicere row is created for schedule 1.
        server.failNext("/service/check_in", 500, "{\"success\":false,\"message\":\"Database is down\"}");
        decode(scan, "SN-A-1001");
        assertTrue(waitFor(() -> "Database is down".equals(toast())));
        assertNull(server.find("servicere", "schedule_id", "1"));
        // With tokens expired and an address nothing listens on, the request cannot reach the
        // server: a retry AlertDialog is shown and the loading dialog is dismissed.
        server.expireTokens();
        Connect.url = "http://127.0.0.1:1/api"; // no server: a retry dialog, the loading one gone
        decode(scan, "SN-A-1001");
        assertTrue(waitFor(() -> dialog() instanceof AlertDialog && dialog().isShowing()));
        assertFalse(loading());
        // The URL is restored before the retry click so the resent check-in reaches the server,
        // which then answers the expired token with 403.
        Connect.url = server.url();
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // 403: refreshed, then sent again
        // The check-in succeeds only after that retry: the form is started for schedule 1, Scan
        // finishes and the servicere row now exists.
        Intent form = started();
        assertEquals(ActivityFormService.class.getName(), form.getComponent().getClassName());
        assertEquals("1", form.getStringExtra("schedule_id"));
        assertTrue(scan.isFinishing());
        assertNotNull(server.find("servicere", "schedule_id", "1"));
    }

    @Test
    public void formStoresChecksAndPartsThenFinishesAndHomeShowsItClosed() throws Exception {
        Scan scan = scan();
        // Checking in creates the servicere row whose id the later table queries filter on.
        decode(scan, "SN-A-1001");
        ActivityFormService form = launch(ActivityFormService.class, started());
        View content = form.findViewById(android.R.id.content);
        // The form fills its fields after a request completes, so the test waits for the customer
        // text before reading any other field.
        assertTrue(waitFor(() -> "RS Harapan Sehat".equals(text(content, R.id.txt_customer))));
        assertEquals("Patient Monitor", text(content, R.id.txt_item_name));
        String id = server.find("servicere", "schedule_id", "1").getString("servicere_id");

        // A tick made and then cancelled must not be saved; waiting for the fragment to be removed
        // makes the next btn_service open a fresh sheet instead of finding the old one.
        form.findViewById(R.id.btn_service).performClick();
        View cancelled = sheet(form.getSupportFragmentManager(), "BottomFragmentService");
        tap(cancelled.findViewById(R.id.list_service), 1, R.id.check_data);
        cancelled.findViewById(R.id.btn_cancel).performClick(); // the tick is not kept
        assertTrue(waitFor(() -> form.getSupportFragmentManager().findFragmentByTag("BottomFragmentService") == null));
        form.findViewById(R.id.btn_service).performClick();
        View checks = sheet(form.getSupportFragmentManager(), "BottomFragmentService");
        // Saving with nothing ticked is refused without a request, so the toast is read at once
        // without waiting.
        checks.findViewById(R.id.btn_save).performClick();
        assertEquals("nothing has been checked yet", toast());
        tap(checks.findViewById(R.id.list_service), 1, R.id.check_data);
        checks.findViewById(R.id.btn_save).performClick();
        // One checking row is saved, for the check at list position 1 (stchecking_id 2), and the
        // sheet detaches after the save.
        assertTrue(waitFor(() -> rows("checking", id).size() == 1 && !checks.isAttachedToWindow()));
        assertEquals(2, rows("checking", id).get(0).getInt("stchecking_id"));

        form.findViewById(R.id.btn_sparepart).performClick();
        View parts = sheet(form.getSupportFragmentManager(), "BottomFragmentSparepart");
        RecyclerView list = parts.findViewById(R.id.list_sparepart);
        // Two plus taps on a part with one in stock leave the quantity at 1, so the count is
        // capped by the stock.
        tap(list, 2, R.id.btn_plus);
        tap(list, 2, R.id.btn_plus); // Aspiration Probe: 1 in stock
        assertEquals("1", ((TextView) list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.txt_qty)).getText().toString());
        // A part with a quantity but an empty description is refused until the description is
        // filled in.
        parts.findViewById(R.id.btn_save).performClick();
        assertEquals("form description cannot be null", toast());
        ((EditText) list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.description)).setText("Probe bent");
        parts.findViewById(R.id.btn_save).performClick();
        assertTrue(waitFor(() -> rows("trsparepart", id).size() == 1));
        // The three stored fields are joined into one string so a single assertion checks
        // sparepart_id 5, quantity 1 and the typed description.
        assertEquals("5 1 Probe bent", rows("trsparepart", id).get(0).getInt("sparepart_id") + " "
                + rows("trsparepart", id).get(0).getInt("trsparepart_qty") + " " + rows("trsparepart", id).get(0).getString("trsparepart_ket"));

        // Submit is refused until both an error message and an action have been chosen.
        form.findViewById(R.id.btn_submit).performClick();
        assertEquals("choose the error message and the action taken", toast());
        RecyclerView errors = form.findViewById(R.id.list_error_message);
        // btn_expendable opens row 0's description, which is checked before error row 1 is chosen
        // by tapping the whole row (View.NO_ID).
        tap(errors, 0, R.id.btn_expendable);
        assertTrue(waitFor(() -> errors.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txt_error_desc).isShown()));
        tap(errors, 1, View.NO_ID);
        tap(form.findViewById(R.id.list_action), 2, View.NO_ID);
        // A 500 with an HTML body cannot be read as JSON, so a retry AlertDialog is shown instead
        // of a toast; its positive button resends, and that second finish call succeeds.
        server.failNext("/service/finish", 500, "<html>error</html>");
        form.findViewById(R.id.btn_submit).performClick();
        assertTrue(waitFor(() -> dialog() instanceof AlertDialog));
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(form::isFinishing));
        // The finished service stores error_id 2 and action_id 3, and schedule 1 becomes closed.
        JSONObject service = server.find("servicere", "servicere_id", id);
        assertEquals("2 3 closed", service.getInt("error_id") + " " + service.getInt("action_id") + " "
                + server.find("schedule", "schedule_id", "1").getString("schedule_status"));

        // Back on Home, the first row shows its finish layout and a finish date matching
        // Helper.date_format applied to the stored finish timestamp.
        back(main);
        RecyclerView schedules = main.findViewById(R.id.list_handle_request);
        assertTrue(waitFor(() -> schedules.findViewHolderForAdapterPosition(0) != null
                && schedules.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.lyt_finish).isShown()));
        View row = schedules.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(Helper.date_format(service.getString("servicere_date_hour_finished"), "yyyy-MM-dd HH:mm:ss"), text(row, R.id.txt_date_finish));
    }

    @Test
    public void startedServiceStoresOtherChecksAndDeletesAPhoto() throws Exception {
        // Home row 1 opens schedule 2, already on progress, with two photos and one other check
        // stored for service record 1.
        ActivityFormService form = open(1);
        RecyclerView photos = form.findViewById(R.id.list_photo);
        assertTrue(waitFor(() -> photos.getAdapter().getItemCount() == 2));
        form.findViewById(R.id.btn_service).performClick();
        View checks = sheet(form.getSupportFragmentManager(), "BottomFragmentService");
        RecyclerView other = checks.findViewById(R.id.list_other);
        // lyt_other is shown for this schedule, and btn_add_other appends an empty row at position
        // 1 of list_other.
        assertTrue(checks.findViewById(R.id.lyt_other).isShown());
        checks.findViewById(R.id.btn_add_other).performClick();
        // With Lead Test unticked and the new row still unnamed, the save is refused for the empty
        // name.
        tap(checks.findViewById(R.id.list_service), 0, R.id.check_data); // Lead Test unticked
        checks.findViewById(R.id.btn_save).performClick();
        assertEquals("form other name cannot be null", toast());
        // The added row may not be laid out yet, so the test waits for its holder before typing a
        // name.
        assertTrue(waitFor(() -> other.findViewHolderForAdapterPosition(1) != null));
        ((EditText) other.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.txt_other_name)).setText("Ground Check");
        checks.findViewById(R.id.btn_save).performClick();
        // After the save, service record 1 has both other checks, with the named one second, and
        // no checking rows, since its only tick was removed.
        assertTrue(waitFor(() -> rows("checking_other", "1").size() == 2));
        assertEquals("Ground Check", rows("checking_other", "1").get(1).getString("checking_other_name"));
        assertEquals(0, rows("checking", "1").size());

        // The photo delete meets expired tokens and goes through refresh and resend; afterwards
        // only trphoto_id 2 is left, in both the list and the table.
        server.expireTokens();
        tap(photos, 0, R.id.btn_delete); // 403: refreshed, then sent again
        assertTrue(waitFor(() -> photos.getAdapter().getItemCount() == 1));
        assertEquals("2", rows("trphoto", "1").get(0).getString("trphoto_id"));
    }

    @Test
    public void closedScheduleOpensReadOnly() throws Exception {
        // Home row 2 opens schedule 3, which is closed: photo delete buttons, submit and the
        // checks sheet's save are all GONE.
        ActivityFormService form = open(2);
        RecyclerView photos = form.findViewById(R.id.list_photo);
        assertTrue(waitFor(() -> photos.findViewHolderForAdapterPosition(0) != null));
        assertEquals(View.GONE, photos.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_delete).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.btn_submit).getVisibility());
        RecyclerView errors = form.findViewById(R.id.list_error_message);
        assertTrue(waitFor(() -> errors.findViewHolderForAdapterPosition(2) != null));
        assertTrue(errors.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.i_checking1).isShown()); // E03
        form.findViewById(R.id.btn_service).performClick();
        assertEquals(View.GONE, sheet(form.getSupportFragmentManager(), "BottomFragmentService").findViewById(R.id.btn_save).getVisibility());

        form.findViewById(R.id.btn_sparepart).performClick();
        View parts = sheet(form.getSupportFragmentManager(), "BottomFragmentSparepart");
        RecyclerView list = parts.findViewById(R.id.list_sparepart);
        // The closed service's parts list has five rows (the note says which), and typing in
        // txt_search narrows it to the single tubing row, which shows the stored description.
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 5)); // the stock and the part used
        ((EditText) parts.findViewById(R.id.txt_search)).setText("tubing");
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null));
        assertEquals("Worn pump tubing replaced", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.description));
        // The parts save still sends a request, and the server's 422 message for a closed service
        // is shown as a toast.
        parts.findViewById(R.id.btn_save).performClick();
        assertTrue(waitFor(() -> "This service is closed".equals(toast()))); // 422
    }

    @Test
    public void postUploadStoresAPhotoTheFormLists() throws Exception {
        // Calls Connect.postUpload directly with a multipart body holding servicere_id 1 and a
        // three-byte PNG part, then checks that schedule 2's form now lists a third photo.
        login(TEKNISI);
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("servicere_id", "1")
                .addFormDataPart("photo", "photo.png", RequestBody.create(new byte[]{1, 2, 3}, MediaType.parse("image/png"))).build();
        // A one-element array lets the OkHttp callback, which runs off the test thread, hand back
        // the status; onFailure leaves it at 0, so the wait below fails.
        int[] status = {0};
        Connect.postUpload(RuntimeEnvironment.getApplication(), body, "/service/photo", new Callback() {
            public void onFailure(Call call, IOException e) {
            }

            public void onResponse(Call call, Response response) {
                status[0] = response.code();
            }
        });
        assertTrue(waitFor(() -> status[0] == 200));
        server.expireTokens(); // the form's read meets 401, refreshes and loads again
        Intent intent = new Intent().putExtra("schedule_id", "2");
        // Launched with the Intent directly, without going through Home.
        RecyclerView photos = launch(ActivityFormService.class, intent).findViewById(R.id.list_photo);
        assertTrue(waitFor(() -> photos.getAdapter().getItemCount() == 3));
    }

    /** Home as the teknisi, his open schedule 1's sheet, btn_scan: the Scan screen. */
    private Scan scan() throws Exception {
        // Logs in, taps btn_list on Home's row 0, then clicks btn_scan in the sheet held by the
        // nav host fragment's child fragment manager.
        main = launch(MainActivity.class, login(TEKNISI));
        tap(main.findViewById(R.id.list_handle_request), 0, R.id.btn_list);
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // MaterialRippleLayout hands its click listener to its child
        ((ViewGroup) sheet(page.getChildFragmentManager(), "BottomFragmentHome").findViewById(R.id.btn_scan)).getChildAt(0).performClick();
        Intent intent = started();
        assertEquals("1", intent.getStringExtra("schedule_id"));
        // The camera permission is granted before launch, so Scan starts with it already allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return launch(Scan.class, intent);
    }

    /** The form a Home row opens (1: schedule 2, on progress; 2: schedule 3, closed). */
    private ActivityFormService open(int pos) throws Exception {
        // pos is a Home row; the Intent that row starts carries its schedule id to the form.
        main = launch(MainActivity.class, login(TEKNISI));
        tap(main.findViewById(R.id.list_handle_request), pos, R.id.btn_list);
        return launch(ActivityFormService.class, started());
    }

    /** The camera cannot run here: hands the code to the callback Scan gave the barcode view. */
    private static void decode(Scan scan, String code) throws Exception {
        // Reads BarcodeView's private callback field and calls it with a QR result that carries
        // only the text; the raw bytes and result points are null.
        Field callback = BarcodeView.class.getDeclaredField("callback");
        callback.setAccessible(true);
        BarcodeView view = ((DecoratedBarcodeView) scan.findViewById(R.id.barcode_view)).getBarcodeView();
        ((BarcodeCallback) callback.get(view)).barcodeResult(new BarcodeResult(new Result(code, null, null, BarcodeFormat.QR_CODE), null));
    }

    /**
     * A one-element array carries the fragment out of the lambda; the wait needs both the tag
     * found and the fragment's view created, since a sheet is added after the click returns.
     */
    private View sheet(FragmentManager fragments, String tag) {
        Fragment[] sheet = new Fragment[1];
        assertTrue(waitFor(() -> (sheet[0] = fragments.findFragmentByTag(tag)) != null && sheet[0].getView() != null));
        return sheet[0].getView();
    }

    /** Clicks view id (View.NO_ID: the row) of row pos, once the list has it. */
    private void tap(RecyclerView list, int pos, int id) {
        // Scrolling first lets the RecyclerView bind row pos, because
        // findViewHolderForAdapterPosition returns null for rows that are not laid out.
        list.scrollToPosition(pos);
        assertTrue(waitFor(() -> list.findViewHolderForAdapterPosition(pos) != null));
        View row = list.findViewHolderForAdapterPosition(pos).itemView;
        (id == View.NO_ID ? row : row.findViewById(id)).performClick();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The rows of table that belong to service record id. */
    private List<JSONObject> rows(String table, String id) {
        // server.rows throws a checked exception; wrapping it lets rows be called inside waitFor
        // lambdas, and rows whose servicere_id is not id are removed.
        try {
            List<JSONObject> rows = server.rows(table);
            rows.removeIf(row -> !row.optString("servicere_id").equals(id));
            return rows;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void partsSheetClosedBeforeItsRequestFailsDoesNotCrash() throws Exception {
        // Waits for the form's data so the parts sheet is opened on a fully loaded form.
        ActivityFormService form = open(1);
        assertTrue(waitFor(() -> text(form.findViewById(android.R.id.content), R.id.txt_customer).length() > 0));
        // The parts sheet is cancelled at once, so its request answers after the fragment is gone;
        // failsWithoutCrash must report that this caused no crash.
        assertTrue(failsWithoutCrash(() -> { // the sheet closed while its request waits
            form.findViewById(R.id.btn_sparepart).performClick();
            sheet(form.getSupportFragmentManager(), "BottomFragmentSparepart").findViewById(R.id.btn_cancel).performClick();
            assertTrue(waitFor(() -> form.getSupportFragmentManager().findFragmentByTag("BottomFragmentSparepart") == null));
        }));
    }

    @Test
    public void otherCheckTappedRightAfterAnAddDoesNotCrash() throws Exception {
        ActivityFormService form = open(1);
        assertTrue(waitFor(() -> text(form.findViewById(android.R.id.content), R.id.txt_customer).length() > 0));
        form.findViewById(R.id.btn_service).performClick();
        View checks = sheet(form.getSupportFragmentManager(), "BottomFragmentService");
        RecyclerView other = checks.findViewById(R.id.list_other);
        assertTrue(waitFor(() -> other.findViewHolderForAdapterPosition(0) != null));
        // The first other check's box is held before the add, then tapped before the list lays out
        // again; the wait checks that the new row still appears afterwards.
        CheckBox first = other.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.check_data);
        checks.findViewById(R.id.btn_add_other).performClick();
        first.performClick(); // before the list is laid out again
        assertTrue(waitFor(() -> other.findViewHolderForAdapterPosition(1) != null));
    }
}
