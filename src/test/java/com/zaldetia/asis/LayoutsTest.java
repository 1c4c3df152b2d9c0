/*
 * Inflates each layout in LAYOUTS under the app theme in Robolectric and checks every view its row
 * lists. The single test walks the table in order. Element 0 is inflated into a detached tree.
 * Each following id/class pair is then looked up in that tree, asserted present, and asserted to
 * be an instance of the class. The class aliases only shorten the rows, and the Resources are read
 * only to name the failing layout and id in the assertion messages.
 */
package com.zaldetia.asis;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.balysv.materialripple.MaterialRippleLayout;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.makeramen.roundedimageview.RoundedImageView;

import de.hdodenhof.circleimageview.CircleImageView;
import io.blackbox_vision.datetimepickeredittext.view.DatePickerInputEditText;
import net.cachapa.expandablelayout.ExpandableLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Every layout the code inflates holds, under R.java's ids, the views the code looks up there, of
 * the class the code casts them to. One row a layout: the layout, then id/class pairs (View.NO_ID
 * stands for the root).
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    /**
     * Short aliases for the classes the rows use most. The check is isInstance, so an alias names
     * the least a view must be: a Button or EditText listed under TV passes, since both extend
     * TextView, while a plain TextView listed under BT fails.
     */
    static final Class<?> TV = TextView.class, BT = Button.class, ET = EditText.class, IV = ImageView.class,
            RV = RecyclerView.class, LL = LinearLayout.class, RL = RelativeLayout.class, CV = CardView.class,
            MCV = MaterialCardView.class, RIP = MaterialRippleLayout.class, AC = AppCompatAutoCompleteTextView.class,
            DP = DatePickerInputEditText.class, PB = ProgressBar.class;

    /**
     * Each row is one Object[]. row[0] is an R.layout id and the rest come in pairs of an R.id int
     * and a Class, so every row must have odd length; with an even length the last id has no
     * class, and reading row[i + 1] throws ArrayIndexOutOfBoundsException. For example, the
     * dialog_confirm row has 7 elements, giving pairs at indexes 1/2, 3/4 and 5/6. A row holding
     * only its layout, like dialog_loading, tests nothing but inflation. The select_text row pairs
     * View.NO_ID with TV, so that layout's root itself must be a TextView.
     */
    static final Object[][] LAYOUTS = {
        {R.layout.activity_splash_screen, R.id.txt_version, TV},
        {R.layout.dialog_loading},
        // PopupImageView's classes read these through their own R
        {com.kv.popupimageview.R.layout.popup_photo_full, com.kv.popupimageview.R.id.image, IV,
            com.kv.popupimageview.R.id.btn_close, View.class},
        {com.kv.popupimageview.R.layout.popup_photo_pager, com.kv.popupimageview.R.id.view_pager, ViewPager.class},
        {R.layout.select_text, View.NO_ID, TV},
        {R.layout.activity_detail_unit_request, R.id.card_status, CV, R.id.txt_status, TV, R.id.txt_request_name, TV,
            R.id.txt_request_date, TV, R.id.txt_date_install, TV, R.id.txt_desc, TV, R.id.lyt_approve, LL,
            R.id.txt_title_approve_name, TV, R.id.txt_title_approve_date, TV, R.id.txt_approve_name, TV,
            R.id.txt_approve_date, TV, R.id.txt_customer, TV, R.id.item_name, TV, R.id.item_sn, TV,
            R.id.item_photo, RoundedImageView.class, R.id.logo, CircleImageView.class, R.id.btn_back, IV,
            R.id.btn_view_photo, RL},
        {R.layout.activity_form_schedule, R.id.lyt_schedule_type, LL, R.id.txt_schedule_date, DP,
            R.id.spinner_schedule_type, AC, R.id.lyt_category, LL, R.id.spinner_category, AC, R.id.spinner_priority, AC,
            R.id.txt_customer, ET, R.id.txt_teknisi, TV, R.id.lyt_teknisi, LL, R.id.btn_back, IV, R.id.btn_cancel, BT,
            R.id.txt_item, ET, R.id.btn_save, BT},
        {R.layout.dialog_choice_item, R.id.txt_search, ET, R.id.btn_save, BT, R.id.btn_cancel, BT,
            R.id.list_equpiment, RV, R.id.progress_list, PB, R.id.lyt_no_data, RL, R.id.txt_1, TV, R.id.txt_2, TV},
        {R.layout.dialog_choice_month, R.id.btn_save, BT, R.id.btn_cancel, BT, R.id.list_month, RV},
        {R.layout.dialog_year, R.id.btn_save, BT, R.id.btn_cancel, BT, R.id.list_month, RV},
        {R.layout.dialog_schedule_status, R.id.btn_save, BT, R.id.btn_cancel, BT, R.id.list_month, RV},
        {R.layout.dialog_schedule_type, R.id.btn_save, BT, R.id.btn_cancel, BT, R.id.list_month, RV},
        {R.layout.dialog_add_sparepart, R.id.btn_save, BT, R.id.btn_cancel, BT, R.id.list_sparepart, RV,
            R.id.progress_list, PB, R.id.lyt_no_data, RL, R.id.txt_1, TV, R.id.txt_2, TV},
        {R.layout.dialog_confirm, R.id.txt_confirm2, TV, R.id.btn_no, BT, R.id.btn_yes, BT},
        {R.layout.dialog_update, R.id.txt_message, TV, R.id.layNegative, CV, R.id.layPositive, CV},
        {R.layout.dialog_update_stock_sparepart, R.id.txt_sparepart_name, TV, R.id.txt_sparepart_desc, TV,
            R.id.txt_qty, TV, R.id.btn_min, BT, R.id.btn_plus, BT, R.id.btn_save, BT, R.id.btn_cancel, BT},
        {R.layout.fragment_bottom_filter_on_the_spot, R.id.txt_customer, ET, R.id.txt_item, ET,
            R.id.spinner_schedule_type, AC, R.id.lyt_spinner_category, LL, R.id.spinner_category, AC,
            R.id.spinner_priority, AC, R.id.spinner_status, AC, R.id.txt_schedule_date_from, DP,
            R.id.txt_schedule_date_to, DP, R.id.txt_finish_date_from, DP, R.id.txt_finish_date_to, DP,
            R.id.btn_filter, BT, R.id.btn_reset, BT},
        {R.layout.fragment_bottom_filter_remote, R.id.txt_customer, ET, R.id.txt_item, ET, R.id.spinner_category, AC,
            R.id.spinner_status, AC, R.id.txt_created_date_from, DP, R.id.txt_created_date_to, DP,
            R.id.btn_filter, BT, R.id.btn_reset, BT},
        {R.layout.fragment_bottom_filter_unit_request, R.id.txt_customer, ET, R.id.txt_item, ET, R.id.spinner_status, AC,
            R.id.txt_request_date, DP, R.id.txt_installation_date, DP, R.id.btn_filter, BT, R.id.btn_reset, BT},
        {R.layout.fragment_bottom_home, R.id.txt_name, TV, R.id.btn_navigate, RIP, R.id.btn_scan, RIP,
            R.id.btn_reschedule, RIP, R.id.btn_cancel, RIP},
        {R.layout.fragment_home, R.id.btn_month, LL, R.id.month_text, TV, R.id.btn_year, LL, R.id.year_text, TV,
            R.id.btn_filter_status, LL, R.id.filter_text_status, TV, R.id.btn_filter, LL, R.id.filter_text, TV,
            R.id.btn_search, LL, R.id.list_handle_request, RV, R.id.list_jadwal, RV, R.id.progress_list, PB,
            R.id.lyt_no_data, RL, R.id.txt_1, TV, R.id.txt_2, TV, R.id.btn_add, FloatingActionButton.class},
        {R.layout.dialog_choice_customer, R.id.txt_search, ET, R.id.btn_save, BT, R.id.btn_cancel, BT,
            R.id.list_customer, RV, R.id.progress_list, PB, R.id.lyt_no_data, RL, R.id.txt_1, TV, R.id.txt_2, TV},
        {R.layout.dialog_reschedule, R.id.txt_reschedule_date, DP, R.id.txt_reason, ET, R.id.btn_save, BT,
            R.id.btn_cancel, BT},
        {R.layout.fragment_bottom_service, R.id.list_service, RV, R.id.list_other, RV, R.id.lyt_other, LL,
            R.id.txt_title, TV, R.id.btn_cancel, BT, R.id.btn_save, BT, R.id.btn_add_other, BT},
        {R.layout.fragment_bottom_sparepart, R.id.list_sparepart, RV, R.id.lyt_no_data, RL, R.id.txt_1, TV,
            R.id.txt_2, TV, R.id.btn_cancel, BT, R.id.btn_save, BT, R.id.progress_list, PB, R.id.txt_search, ET},
        {R.layout.fragment_sparepart, R.id.list_sparepart, RV, R.id.btn_add, FloatingActionButton.class,
            R.id.progress_list, PB, R.id.lyt_no_data, RL, R.id.txt_1, TV, R.id.txt_2, TV},
        {R.layout.item_action, R.id.txt_action_name, TV, R.id.i_checking1, IV},
        {R.layout.item_add_sparepart, R.id.txt_sparepart, TV, R.id.txt_qty, TV, R.id.btn_plus, BT, R.id.btn_min, BT},
        {R.layout.item_choice_customer, R.id.txt_name, TV, R.id.txt_teknisi, TV, R.id.logo, IV, R.id.i_checking1, IV,
            R.id.btn_list, MCV, R.id.lyt_teknisi, LL},
        {R.layout.item_choice_item, R.id.txt_item_name, TV, R.id.txt_item_sn, TV, R.id.i_checking1, IV,
            R.id.btn_list, MCV},
        {R.layout.item_error_message, R.id.txt_error_code, TV, R.id.txt_error_name, TV, R.id.txt_error_desc, TV,
            R.id.expandable_layout, ExpandableLayout.class, R.id.btn_expendable, RL, R.id.txt_toogle, TV,
            R.id.btn_toogle, IV, R.id.i_checking1, IV},
        {R.layout.item_handle_request, R.id.lyt_delay, View.class, R.id.card_status, CV, R.id.ic_type, IV,
            R.id.lyt_priority, CV, R.id.txt_name, TV, R.id.txt_ticket, TV, R.id.txt_priority, TV, R.id.txt_date, TV,
            R.id.txt_desc, TV, R.id.btn_list, MCV, R.id.txt_teknisi, TV, R.id.lyt_teknisi, LL,
            R.id.lyt_date_delay, LL, R.id.txt_date_delay, TV, R.id.lyt_finish, LL, R.id.txt_date_finish, TV},
        {R.layout.item_jadwal, R.id.lyt_time, CV, R.id.txt_time, TV, R.id.txt_name, TV, R.id.btn_jadwal, RIP},
        {R.layout.activity_notification, R.id.list_notif, RV, R.id.progress_list, PB, R.id.lyt_no_data, RL,
            R.id.txt_1, TV, R.id.txt_2, TV},
        {R.layout.item_list_notification, R.id.card_parent, RL, R.id.ripple_layout, RIP, R.id.txt_title, TV,
            R.id.txt_message, TV, R.id.txt_time, TV},
        {R.layout.item_list_sparepart, R.id.txt_sparepart, TV, R.id.txt_qty, TV, R.id.btn_sparepart, RIP},
        {R.layout.item_month, R.id.txt_month_name, TV, R.id.i_checking1, IV, R.id.btn_list, MCV},
        {R.layout.item_photo, R.id.btn_delete, IV, R.id.item_photo, RoundedImageView.class},
        {R.layout.item_remote, R.id.card_status, CV, R.id.txt_title, TV, R.id.txt_desc, TV, R.id.ic_type, IV,
            R.id.txt_name, TV, R.id.txt_date, TV, R.id.btn_list, MCV, R.id.lyt_teknisi, LL, R.id.txt_teknisi, TV},
        {R.layout.item_service, R.id.check_data, CheckBox.class},
        {R.layout.fragment_tab_remote, R.id.list_remote, RV, R.id.btn_filter, BT, R.id.progress_list, PB,
            R.id.lyt_no_data, RL, R.id.txt_1, TV, R.id.txt_2, TV},
        {R.layout.activity_form_remote, R.id.txt_title, TV, R.id.txt_desc, TV, R.id.txt_customer, TV, R.id.card_status, CV,
            R.id.txt_status, TV, R.id.txt_date, TV, R.id.txt_teknisi, TV, R.id.lyt_action, LL, R.id.txt_action, ET,
            R.id.btn_save, BT, R.id.btn_back, IV},
        {R.layout.fragment_unit_request, R.id.btn_filter, LL, R.id.list_unit_request, RV, R.id.progress_list, PB,
            R.id.lyt_no_data, RL, R.id.txt_1, TV, R.id.txt_2, TV},
        {R.layout.item_unit_request, R.id.card_status, CV, R.id.txt_status, TV, R.id.txt_name, TV, R.id.txt_desc, TV,
            R.id.txt_date, TV, R.id.btn_list, MCV, R.id.lyt_teknisi, LL, R.id.txt_teknisi, TV},
        {R.layout.activity_scan, R.id.barcode_view, DecoratedBarcodeView.class},
        {R.layout.activity_form_service, R.id.txt_customer, TV, R.id.txt_item_name, TV, R.id.txt_item_sn, TV,
            R.id.btn_service, BT, R.id.btn_sparepart, BT, R.id.btn_submit, BT, R.id.list_photo, RV,
            R.id.list_error_message, RV, R.id.list_action, RV},
        {R.layout.item_other_checking, R.id.check_data, CheckBox.class, R.id.txt_other_name, ET},
        {R.layout.item_sparepart, R.id.txt_sparepart, TV, R.id.txt_count_1, TV, R.id.txt_qty, TV, R.id.btn_min, BT,
            R.id.btn_plus, BT, R.id.description, ET},
    };

    /**
     * Makes one pass over LAYOUTS, and the first failing row stops the test, so rows after it go
     * unchecked until it passes. The message names the layout and id, such as
     * dialog_confirm/btn_yes, or layout/root for a View.NO_ID entry.
     */
    @Test
    public void everyLayoutHoldsTheViewsTheCodeFinds() {
        // Wrapping the application with R.style.Theme_Tap_asis makes that theme apply to every
        // inflation here, whatever theme the application context carries. Material views such as
        // MaterialCardView and FloatingActionButton check the theme when they are built and throw
        // if it lacks the attributes they need.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Tap_asis);
        // Used only to turn ids back into entry names for the failure messages.
        Resources res = context.getResources();
        LayoutInflater inflater = LayoutInflater.from(context);
        for (Object[] row : LAYOUTS) {
            // A throwaway FrameLayout is passed as parent so the root's layout_width and
            // layout_height are read into LayoutParams. attachToRoot false makes inflate return
            // the layout's own root, not the parent; with true, the View.NO_ID entries would test
            // the FrameLayout instead.
            View root = inflater.inflate((Integer) row[0], new FrameLayout(context), false);
            // Pairs start at index 1 and advance by two, so i always points at an id and i + 1 at
            // its class.
            for (int i = 1; i < row.length; i += 2) {
                int id = (Integer) row[i];
                // findViewById searches the root's whole subtree, the root included, and returns
                // null when no view there has the id.
                View view = id == View.NO_ID ? root : root.findViewById(id);
                // Built before either assertion so both can name the place; getResourceEntryName
                // throws Resources.NotFoundException if an entry is not a resource id.
                String where = res.getResourceEntryName((Integer) row[0]) + "/" + (id == View.NO_ID ? "root" : res.getResourceEntryName(id));
                // This must come before the instance check, because the next line builds its
                // message with view.getClass(). For a missing view that would throw a
                // NullPointerException instead of reporting which view is absent.
                assertNotNull(where + " missing", view);
                // isInstance accepts the listed class or any subclass. On failure the message
                // gives the class actually inflated, for example a LinearLayout where RL was
                // expected.
                assertTrue(where + " is a " + view.getClass().getName(), ((Class<?>) row[i + 1]).isInstance(view));
            }
        }
    }
}
