/*
 * Drives the drawer's Unit request page and ActivityDetailUnitRequest against the test server:
 * list paging, the filter sheet and its choosers, token refresh, server replies that fail or
 * cannot be read, each request state in the detail page, and the photo popups. open() must run
 * first, since it sets main, which sheet(), filter() and the list checks read. Each failure is set
 * up on the server just before the call that should meet it, and waitFor polls until the
 * asynchronous reply shows in the views.
 */
package com.zaldetia.asis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.kv.popupimageview.PopupImageView;
import com.zaldetia.asis.activity.ActivityDetailUnitRequest;
import com.zaldetia.asis.activity.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The Unit request page from MainActivity. Teknisi 1 has requests 1-8 (1 approved, 2 rejected
 * without a description, 3 requested), teknisi 2 has 9-12; photos unit1/2/3.png are 40, 30 and 36
 * pixels wide.
 */
public class UnitRequestTest extends AppTestBase {
    /**
     * Set by open() and read by filter(), sheet() and the tests, so it always belongs to the
     * latest launch.
     */
    private MainActivity main;

    @Test
    public void listPagesAndTheFilterNarrowsIt() throws Exception {
        // A leader sees the requests of both teknisi, 12 in all. The first page holds at least 10,
        // and scrolling to position 9 makes the list ask for page 2, which brings in the other 2.
        RecyclerView list = open(login(LEADER));
        assertTrue(waitFor(() -> rows(list) >= 10));
        list.scrollToPosition(9);
        assertTrue(waitFor(() -> rows(list) == 12)); // page 2

        main.findViewById(R.id.btn_filter).performClick();
        View sheet = sheet();
        choice(sheet, R.id.txt_customer, R.id.list_customer); // RS Harapan Sehat
        choice(sheet, R.id.txt_item, R.id.list_equpiment); // Patient Monitor
        pick(sheet, R.id.spinner_status, 0);
        sheet.findViewById(R.id.btn_filter).performClick();
        // The first customer, the first item type and the first status together leave one request,
        // number 4.
        assertTrue(waitFor(() -> rows(list) == 1));
        // tap() returns the intent the row started, and unitrequest_id travels in it as a string.
        assertEquals("4", tap(list, 0).getStringExtra("unitrequest_id"));
    }

    @Test
    public void listRefreshesTheTokenAndMeetsServerErrors() throws Exception {
        RecyclerView list = open(login(TEKNISI));
        assertTrue(waitFor(() -> rows(list) == 8));
        String token = session().get_token();
        server.expireTokens();
        // Two faults meet the next load: the tokens are expired and the next /unit-request answers
        // 500 with an HTML body.
        server.failNext("/unit-request", 500, "<html><body>Bad gateway</body></html>");
        filter();
        // A body that is not JSON has no message to show, so the app puts up an AlertDialog; its
        // positive button loads again.
        assertTrue(waitFor(() -> dialog() instanceof AlertDialog));
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> !token.equals(session().get_token()) && list.isShown() && rows(list) == 8)); // 401, refresh, replay

        // A 500 with JSON carries a message object keyed by field; the field's first text is what
        // the user must see.
        server.failNext("/unit-request", 500, "{\"success\":false,\"message\":{\"customer_id\":[\"Customer is not valid\"]}}");
        filter();
        assertTrue(waitFor(() -> "Customer is not valid".equals(toast())));
    }

    @Test
    public void detailShowsEachStateAndThePhotoPopup() throws Exception {
        RecyclerView list = open(login(TEKNISI));
        // Position 1 is request 2, rejected without a description, so txt_desc reads "-". texts()
        // joins the six views with single spaces.
        ActivityDetailUnitRequest detail = detail(list, 1);
        assertEquals("Reject Rejected By Rejected Date Andi Pratama 13 May 2025 -", texts(detail, R.id.txt_status,
                R.id.txt_title_approve_name, R.id.txt_title_approve_date, R.id.txt_approve_name, R.id.txt_approve_date, R.id.txt_desc));
        detail = detail(list, 2);
        // Request 3 is still requested, so the whole approval block is hidden and only status and
        // description show.
        assertEquals(View.GONE, detail.findViewById(R.id.lyt_approve).getVisibility());
        assertEquals("Request Replacement for a worn pump", texts(detail, R.id.txt_status, R.id.txt_desc));

        // Position 0 is request 1, the approved one, so the titles read Approved and the customer
        // and item are filled in.
        ActivityDetailUnitRequest approved = detail(list, 0);
        assertEquals("Approve Approved By Approved Date Andi Pratama 07 May 2025 RS Harapan Sehat Patient Monitor", texts(approved,
                R.id.txt_status, R.id.txt_title_approve_name, R.id.txt_title_approve_date, R.id.txt_approve_name,
                R.id.txt_approve_date, R.id.txt_customer, R.id.item_name));
        // Width 40 means unit1.png, this request's photo, has been loaded into the view.
        assertTrue(waitFor(() -> width(approved.findViewById(R.id.item_photo)) == 40));
        approved.findViewById(R.id.btn_view_photo).performClick();
        // The popup registers with the application's shadow, which keeps the latest PopupWindow
        // shown.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup loads the same photo, 40 pixels wide, into its own image view.
        assertTrue(waitFor(() -> width(popup.getContentView().findViewById(com.kv.popupimageview.R.id.image)) == 40));
        popup.getContentView().findViewById(com.kv.popupimageview.R.id.btn_close).performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void galleryPopupPagesThroughItsImages() throws Exception {
        RecyclerView list = open(login(TEKNISI));
        ArrayList<String> images = new ArrayList<>(Arrays.asList("unit1.png", "unit2.png", "unit3.png"));
        // A gallery popup over the three photos, opening at index 1, so the first page shown is
        // unit2.png, 30 wide.
        PopupImageView popup = new PopupImageView(main, list, images, 1, server.image(""));
        ViewPager pager = popup.getContentView().findViewById(com.kv.popupimageview.R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(waitFor(() -> width(page(pager)) == 30));
        // Index 2 is unit3.png (36 wide) and index 0 is unit1.png (40 wide). Jumping without
        // animation lets page() find the page at once.
        pager.setCurrentItem(2, false);
        assertTrue(waitFor(() -> width(page(pager)) == 36));
        pager.setCurrentItem(0, false);
        assertTrue(waitFor(() -> width(page(pager)) == 40));
        // Any page's close button shuts the whole popup.
        pager.getChildAt(0).findViewById(com.kv.popupimageview.R.id.btn_close).performClick();
        assertFalse(popup.isShowing());
    }

    /** MainActivity started by the login's intent, on its drawer's Unit request page: the page's list. */
    private RecyclerView open(Intent intent) {
        main = launch(MainActivity.class, intent);
        ((NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.navigation_unit_request, 0);
        // The page's fragment inflates its list later than the menu action, so the list is only
        // looked up once it exists.
        assertTrue(waitFor(() -> main.findViewById(R.id.list_unit_request) != null));
        return main.findViewById(R.id.list_unit_request);
    }

    private static int rows(RecyclerView list) {
        return list.getAdapter().getItemCount();
    }

    /** Taps row pos, once the list has it; the intent it started. */
    private Intent tap(RecyclerView list, int pos) {
        // The row must be loaded before scrolling to it, and bound to a view holder before its
        // button can be clicked.
        assertTrue(waitFor(() -> rows(list) > pos));
        list.scrollToPosition(pos);
        assertTrue(waitFor(() -> list.findViewHolderForAdapterPosition(pos) != null));
        list.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.btn_list).performClick();
        return started();
    }

    /** The detail row pos opens, once loaded. */
    private ActivityDetailUnitRequest detail(RecyclerView list, int pos) {
        ActivityDetailUnitRequest detail = launch(ActivityDetailUnitRequest.class, tap(list, pos));
        // The detail loads its request asynchronously; a non-empty status is the sign that the
        // reply has been bound.
        assertTrue(waitFor(() -> ((TextView) detail.findViewById(R.id.txt_status)).length() > 0));
        return detail;
    }

    /**
     * Texts are joined with one space and none before the first: txt_status "Request" and txt_desc
     * "Replacement for a worn pump" give "Request Replacement for a worn pump".
     */
    private static String texts(ActivityDetailUnitRequest detail, int... ids) {
        StringBuilder b = new StringBuilder();
        for (int id : ids) {
            b.append(b.length() > 0 ? " " : "").append(((TextView) detail.findViewById(id)).getText());
        }
        return b.toString();
    }

    /** The filter sheet, applied as it opens. */
    private void filter() {
        // The sheet opens with its current choices, so clicking its own filter button reloads the
        // list unchanged, which is enough to send a new request.
        main.findViewById(R.id.btn_filter).performClick();
        sheet().findViewById(R.id.btn_filter).performClick();
    }

    /** The filter sheet's view, once shown. */
    private View sheet() {
        // The sheet is a child fragment of the page shown in the nav host, found by its tag.
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // A one-element array, because the lambda can only capture an effectively final local; the
        // fragment found inside it is kept in the array.
        Fragment[] sheet = new Fragment[1];
        // The sheet needs both to be attached and to have built its view before its fields can be
        // found.
        assertTrue(waitFor(() -> (sheet[0] = page.getChildFragmentManager().findFragmentByTag("BottomFragmentFilterUnitRequest")) != null
                && sheet[0].getView() != null));
        return sheet[0].getView();
    }

    /** A chooser opened by field: its first row, then save. */
    private void choice(View sheet, int field, int list) {
        sheet.findViewById(field).performClick();
        Dialog dialog = dialog();
        RecyclerView rows = dialog.findViewById(list);
        // The chooser loads its rows after opening, so the first row is clicked only once it is
        // bound.
        assertTrue(waitFor(() -> rows.findViewHolderForAdapterPosition(0) != null));
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_list).performClick();
        dialog.findViewById(R.id.btn_save).performClick();
    }

    /** The image of the page the pager shows. */
    private static ImageView page(ViewPager pager) {
        // The pager keeps neighbouring pages as children too. The one shown is the child whose
        // left edge equals the pager's scroll offset: with pages of width w and no margin, item 2
        // sits at left 2w once the pager has scrolled to it.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX()) {
                return page.findViewById(com.kv.popupimageview.R.id.image);
            }
        }
        // No child lined up yet gives null, which width() turns into 0, so waitFor keeps trying.
        return null;
    }

    /** The width of the image Picasso put in the view, 0 while none. */
    private static int width(ImageView image) {
        // The drawable's intrinsic width is the loaded photo's pixel width, which tells the three
        // test images apart (40, 30, 36).
        return image != null && image.getDrawable() != null ? image.getDrawable().getIntrinsicWidth() : 0;
    }

    @Test
    public void detailMeetsServerErrorsAndAFailedRefresh() throws Exception {
        login(TEKNISI);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityDetailUnitRequest.class).putExtra("unitrequest_id", "3");
        // Each failNext spoils only the next reply. A JSON message object keyed by field shows its
        // text as a toast, and the loading state must end.
        server.failNext("/unit-request/3", 500, "{\"success\":false,\"message\":{\"unitrequest_id\":[\"Request is locked\"]}}");
        launch(ActivityDetailUnitRequest.class, intent);
        assertTrue(waitFor(() -> "Request is locked".equals(toast()) && !loading()));
        // Here the message is a plain string, not an object keyed by field, and is shown just as
        // it is.
        server.failNext("/unit-request/3", 404, "{\"success\":false,\"message\":\"Unit request not found\"}");
        launch(ActivityDetailUnitRequest.class, intent);
        assertTrue(waitFor(() -> "Unit request not found".equals(toast()) && !loading()));

        // A 200 whose body is not JSON counts as a server error. The page offers a retry instead
        // of showing data, and the following retry gets the normal reply.
        server.failNext("/unit-request/3", 200, "<html><body>Maintenance</body></html>");
        ActivityDetailUnitRequest detail = launch(ActivityDetailUnitRequest.class, intent);
        Button retry = retryOf(R.string.msg_server_error);
        assertFalse(loading());
        retry.performClick();
        assertTrue(waitFor(() -> loaded(detail)));
        server.expireTokens();
        // The refresh that follows the 401 gets no answer, which the page reports as no internet,
        // with a retry.
        server.drop("/auth/refresh", true); // 401, then the refresh gets no answer
        ActivityDetailUnitRequest refreshed = launch(ActivityDetailUnitRequest.class, intent);
        retry = retryOf(R.string.msg_no_internet);
        // Replies flow again before the retry, so the retry refreshes the token and loads request
        // 3.
        server.drop("/auth/refresh", false);
        retry.performClick();
        assertTrue(waitFor(() -> loaded(refreshed)));
    }

    /** The detail shows request 3 (status Request). */
    private static boolean loaded(ActivityDetailUnitRequest detail) {
        return "Request".equals(((TextView) detail.findViewById(R.id.txt_status)).getText().toString());
    }

    @Test
    public void filterChoosersAskOnePageAtATime() throws Exception {
        open(login(LEADER));
        main.findViewById(R.id.btn_filter).performClick();
        View sheet = sheet();
        // customers 5 a page of 12, item types 4 a page of 5: page 1 fills the list, page 2 is the next
        for (Object[] c : new Object[][]{{5, R.id.txt_customer, R.id.list_customer, "/customer/list", 10},
                {4, R.id.txt_item, R.id.list_equpiment, "/item/type/list", 5}}) {
            // Each case is per_page, the field, the chooser's list, its endpoint and the rows
            // expected after page 2. Customers: 5 and then 5 more make 10, where a repeated page 2
            // would make 15 and a skipped one (page 3, 2 rows) 7. Item types: 4 and 1 make 5,
            // where page 3 would add none and leave 4.
            server.settings().put("per_page", c[0]);
            sheet.findViewById((int) c[1]).performClick();
            Dialog chooser = dialog();
            RecyclerView list = chooser.findViewById((int) c[2]);
            // The first page must have bound rows on screen before scrolling can reach its end.
            assertTrue(waitFor(() -> rows(list) == (int) c[0] && list.getChildCount() > 0));
            // The ask for page 2 gets no answer, so the chooser must end up showing an AlertDialog
            // while the user keeps scrolling.
            server.drop((String) c[3], true);
            for (int dy : new int[]{10000, -1, 1}) { // the user keeps scrolling at the end while page 2 is asked
                list.scrollBy(0, dy);
            }
            assertTrue(waitFor(() -> dialog() instanceof AlertDialog));
            server.drop((String) c[3], false);
            ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // page 2 again, none skipped
            assertTrue(waitFor(() -> rows(list) == (int) c[4]));
            // Cancel closes this chooser so that the next case's dialog() finds its own chooser.
            chooser.findViewById(R.id.btn_cancel).performClick();
        }
    }

    @Test
    public void listOffersARetryWhenTheReplyIsUnreadableOrTheRefreshFails() throws Exception {
        Intent intent = login(TEKNISI);
        // The first list load gets an HTML body with status 200, which the list treats as a server
        // error with a retry.
        server.failNext("/unit-request", 200, "<html>Requests</html>");
        RecyclerView list = open(intent);
        Button retry = retryOf(R.string.msg_server_error);
        // While the retry is offered, the list's progress bar must be hidden.
        assertFalse(main.findViewById(R.id.progress_list).isShown());
        retry.performClick();
        assertTrue(waitFor(() -> rows(list) == 8));
        server.expireTokens();
        server.drop("/auth/refresh", true);
        ((NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.navigation_unit_request, 0);
        retry = retryOf(R.string.msg_no_internet); // 401, and the refresh got no answer
        server.drop("/auth/refresh", false);
        retry.performClick();
        // Opening the page again built a new list view, so it is looked up again rather than
        // reusing list.
        assertTrue(waitFor(() -> rows(main.findViewById(R.id.list_unit_request)) == 8));
    }
}
