/*
 * A bottom-sheet form for building a schedule filter from customer, item, type, category,
 * priority, status, a schedule date range and an optional finish date range. It starts from an
 * earlier filter passed in as JSON text, restores those choices into the fields, and defaults the
 * schedule dates to today. Picks made in the customer and item dialogs and in the dropdowns are
 * stored as ids in fields. The filter button packs each chosen id with its display name into a new
 * JSON object, hands it to the InterfaceFilterList listener and closes the sheet. The category
 * list is loaded from the server. A 401 answer refreshes the token and repeats the request.
 */
package com.zaldetia.asis.dialogFilter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zaldetia.asis.R;
import com.zaldetia.asis.dialog.DialogChoiceCustomer;
import com.zaldetia.asis.dialog.DialogChoiceItem;
import com.zaldetia.asis.dialog.DialogLoading;
import com.zaldetia.asis.libs.Connect;
import com.zaldetia.asis.libs.Helper;
import com.zaldetia.asis.libs.SessionManager;
import com.zaldetia.asis.moduleInterface.InterfaceChoiceCustomer;
import com.zaldetia.asis.moduleInterface.InterfaceChoiceItem;
import com.zaldetia.asis.moduleInterface.InterfaceFilterList;

import es.dmoral.toasty.Toasty;

import io.blackbox_vision.datetimepickeredittext.view.DatePickerInputEditText;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both choice interfaces so the customer and item dialogs can report a pick back
 * through submit and submit_item.
 */
public class BottomFragmentFilterOnTheSpot extends BottomSheetDialogFragment implements InterfaceChoiceCustomer, InterfaceChoiceItem {

    /**
     * Neither text field can take focus, so taps open the choice dialogs. The text only shows the
     * display name of the pick.
     */
    private EditText txt_customer, txt_item;
    /**
     * A null id means nothing is chosen, and the filter button then leaves that key out of the
     * JSON.
     */
    String customer_id, teknisi_id, item_id;
    private Button btn_filter, btn_reset;
    /**
     * The earlier filter parsed from the first argument. An empty object means there is nothing to
     * restore and the defaults stay.
     */
    JSONObject jsonSearch;
    /**
     * type, priority, status and category_id hold the server codes of the dropdown picks, with
     * null meaning not chosen. The date strings use the yyyy-MM-dd pattern.
     */
    String date_choose_from, date_choose_to, finish_choose_from, finish_choose_to, type, priority, status, category_id;
    DialogLoading dialogLoading;
    DialogChoiceCustomer dialogChoiceCustomer;
    DialogChoiceItem dialogChoiceItem;
    /**
     * Receives the finished filter JSON. It is set by newInstance, or taken from the parent
     * fragment in onCreate.
     */
    private InterfaceFilterList interfaceFilterListGlob;
    private AppCompatAutoCompleteTextView spinner_schedule_type, spinner_category, spinner_priority, spinner_status;
    private DatePickerInputEditText txt_schedule_date_from, txt_schedule_date_to, txt_finish_date_from, txt_finish_date_to;
    private LinearLayout lyt_spinner_category;
    private SessionManager sessionManager;

    /**
     * Parallel arrays filled by get_category: the name at index i belongs to the id at the same
     * index.
     */
    String[] list_category;
    String[] category_id_dt;

    /**
     * Bundle keys for the two string arguments. The first one must hold JSON object text.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    public BottomFragmentFilterOnTheSpot() {
        // Required empty public constructor
    }


    /**
     * Builds the sheet. param1 must be JSON object text, because onCreate parses it and turns a
     * parse failure into a RuntimeException. Passing "{}" leaves every field at its default.
     */
    public static BottomFragmentFilterOnTheSpot newInstance(String param1, String param2, InterfaceFilterList interfaceFilterList) {
        BottomFragmentFilterOnTheSpot fragment = new BottomFragmentFilterOnTheSpot();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        // The listener goes into the new sheet's own field, not into the Bundle; a sheet the
        // framework recreates takes its host (the parent fragment) in onCreate instead.
        fragment.interfaceFilterListGlob = interfaceFilterList;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the sheet is recreated, the field set in newInstance is gone, so the parent
        // fragment is cast to the listener. A parent that does not implement InterfaceFilterList
        // makes this cast throw.
        if (interfaceFilterListGlob == null) {
            interfaceFilterListGlob = (InterfaceFilterList) getParentFragment();
        }
        // Without arguments jsonSearch stays null. initSearch then meets a NullPointerException
        // that its catch swallows, so nothing is restored.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            try {
                jsonSearch = new JSONObject(mParam1);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // The style has to be set in onCreate, before the dialog is built, or the custom
        // bottom-sheet theme is not used.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the dialog fragment adds the view to its own container.
        return inflater.inflate(R.layout.fragment_bottom_filter_on_the_spot, container, false);
    }

    /**
     * Finds the views, sets the schedule dates to today and wires the click handlers. It then
     * fills the dropdowns and finally calls initSearch. Because initSearch runs last, restored
     * values overwrite the today defaults.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        dialogLoading = new DialogLoading(getActivity());
        sessionManager = new SessionManager(getActivity());
        txt_customer = view.findViewById(R.id.txt_customer);
        txt_item = view.findViewById(R.id.txt_item);
        spinner_schedule_type = view.findViewById(R.id.spinner_schedule_type);
        // The dropdowns cannot take focus. Together with the TYPE_NULL input type set in
        // get_priority, get_status and get_type, their text comes only from picking an entry.
        spinner_schedule_type.setFocusable(false);
        lyt_spinner_category = view.findViewById(R.id.lyt_spinner_category);
        spinner_category = view.findViewById(R.id.spinner_category);
        spinner_category.setFocusable(false);
        spinner_priority = view.findViewById(R.id.spinner_priority);
        spinner_priority.setFocusable(false);
        spinner_status = view.findViewById(R.id.spinner_status);
        spinner_status.setFocusable(false);
        txt_schedule_date_from = view.findViewById(R.id.txt_schedule_date_from);
        txt_schedule_date_to = view.findViewById(R.id.txt_schedule_date_to);
        txt_finish_date_from = view.findViewById(R.id.txt_finish_date_from);
        txt_finish_date_to = view.findViewById(R.id.txt_finish_date_to);
        btn_filter = view.findViewById(R.id.btn_filter);
        btn_reset = view.findViewById(R.id.btn_reset);

        // Opens the customer dialog with the current customer_id so it can mark the existing pick.
        // The result comes back through submit.
        txt_customer.setFocusable(false);
        txt_customer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogChoiceCustomer = new DialogChoiceCustomer(getActivity(), customer_id, BottomFragmentFilterOnTheSpot.this);
                dialogChoiceCustomer.show();
            }
        });

        txt_item.setFocusable(false);
        txt_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An item can only be chosen once a customer is set. submit resets item_id
                // whenever the customer changes.
                if (customer_id == null) {
                    Toasty.warning(getActivity(), "Please select a customer first", Toast.LENGTH_SHORT).show();
                } else {
                    String csr_id = customer_id;
                    if (csr_id == null) {
                        csr_id = "all";
                    }
                    // Passes the customer id and the current item id. The pick returns through
                    // submit_item.
                    dialogChoiceItem = new DialogChoiceItem(getActivity(), csr_id, item_id, BottomFragmentFilterOnTheSpot.this);
                    dialogChoiceItem.show();
                }
            }
        });

        // Formatting today and parsing it back through the same pattern drops the time of day, so
        // the Calendar holds local midnight of today.
        Date d = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        date_choose_from = sdf.format(d);
        Date date;
        try {
            date = sdf.parse(date_choose_from);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // The same Calendar object goes to both schedule pickers, so both start on today.
        // Helper.date_format gets the source pattern of the raw string.
        txt_schedule_date_from.setDate(calendar);
        txt_schedule_date_from.setText(Helper.date_format(date_choose_from, "yyyy-MM-dd"));
        txt_schedule_date_to.setDate(calendar);
        txt_schedule_date_to.setText(Helper.date_format(date_choose_from, "yyyy-MM-dd"));

        btn_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
            }
        });

        // Builds a fresh filter on every press. Each optional criterion adds an id key and a
        // display-name key, and initSearch later reads these same pairs back. Any exception is
        // swallowed, which leaves the sheet open and sends nothing.
        btn_filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    // For example, a chosen customer adds both "customer_id" and "customer_name".
                    // A customer that was never chosen adds neither.
                    if (customer_id != null) {
                        jsonObject.put("customer_id", customer_id);
                        jsonObject.put("customer_name", txt_customer.getText().toString());
                    }
                    if (item_id != null) {
                        jsonObject.put("item_id", item_id);
                        jsonObject.put("item_name", txt_item.getText().toString());
                    }
                    if (type != null) {
                        jsonObject.put("schedule_type", type);
                        jsonObject.put("type_name", spinner_schedule_type.getText().toString());
                    }
                    if (priority != null) {
                        jsonObject.put("schedule_priority", priority);
                        jsonObject.put("priority_name", spinner_priority.getText().toString());
                    }
                    if (category_id != null) {
                        // The category goes out under "trcategory_id", the same key the server
                        // uses in the /trcategory list.
                        jsonObject.put("trcategory_id", category_id);
                        jsonObject.put("category_name", spinner_category.getText().toString());
                    }
                    if (status != null) {
                        jsonObject.put("schedule_status", status);
                        jsonObject.put("status_name", spinner_status.getText().toString());
                    }
                    // The schedule range is always sent. Each picker's text is converted from that
                    // picker's own display format by Helper.date_formatServer.
                    String sc_date = Helper.date_formatServer(txt_schedule_date_from.getText().toString(), txt_schedule_date_from.getDateFormat());
                    jsonObject.put("schedule_date_from", sc_date);
                    sc_date = Helper.date_formatServer(txt_schedule_date_to.getText().toString(), txt_schedule_date_to.getDateFormat());
                    jsonObject.put("schedule_date_to", sc_date);
                    // Finish dates are optional. A blank picker adds no key and also leaves the
                    // finish_choose field unchanged. Reset blanks these pickers, so after a reset
                    // they are left out.
                    if (txt_finish_date_from.getText().toString().length() > 0) {
                        sc_date = Helper.date_formatServer(txt_finish_date_from.getText().toString(), txt_finish_date_from.getDateFormat());
                        finish_choose_from = sc_date;
                        jsonObject.put("finish_date_from", sc_date);
                    }
                    if (txt_finish_date_to.getText().toString().length() > 0) {
                        sc_date = Helper.date_formatServer(txt_finish_date_to.getText().toString(), txt_finish_date_to.getDateFormat());
                        finish_choose_to = sc_date;
                        jsonObject.put("finish_date_to", sc_date);
                    }
                    // If there is no listener, this call throws into the empty catch. In that case
                    // the sheet does not close and no filter is delivered.
                    interfaceFilterListGlob.submitFilter(jsonObject);
                    dismiss();
                } catch (Exception e) {

                }
            }
        });

        // The dropdowns get their adapters before initSearch writes restored labels into them.
        get_priority();
        get_status();
        get_type();

        initSearch();
    }

    /**
     * Restores each field from jsonSearch. Every id key needs its matching name key, and both
     * schedule dates must be present. A missing key or an unparsable date throws into the outer
     * catch, so every field after that point keeps its default.
     */
    private void initSearch() {
        try {
            // An empty object skips everything, including the dates, so the today defaults set in
            // onViewCreated remain.
            if (jsonSearch.length() > 0) {
                if (jsonSearch.has("customer_id")) {
                    customer_id = jsonSearch.getString("customer_id");
                    txt_customer.setText(jsonSearch.getString("customer_name"));
                }
                if (jsonSearch.has("item_id")) {
                    // A restored item makes the item field usable again, as submit does after a
                    // customer pick.
                    txt_item.setEnabled(true);
                    item_id = jsonSearch.getString("item_id");
                    txt_item.setText(jsonSearch.getString("item_name"));
                }
                if (jsonSearch.has("schedule_type")) {
                    type = jsonSearch.getString("schedule_type");
                    // Passing false to setText shows the label without filtering the list or
                    // opening the dropdown.
                    spinner_schedule_type.setText(jsonSearch.getString("type_name"), false);
                }
                if (jsonSearch.has("trcategory_id")) {
                    // A category only exists for the "trouble" type, so restoring one also shows
                    // its row and loads the category list, as picking the type does.
                    lyt_spinner_category.setVisibility(View.VISIBLE);
                    category_id = jsonSearch.getString("trcategory_id");
                    spinner_category.setText(jsonSearch.getString("category_name"), false);
                    // Loads the category list so a new pick is possible. This also shows the
                    // loading dialog.
                    get_category();
                }
                if (jsonSearch.has("schedule_priority")) {
                    priority = jsonSearch.getString("schedule_priority");
                    spinner_priority.setText(jsonSearch.getString("priority_name"), false);
                }
                if (jsonSearch.has("schedule_status")) {
                    status = jsonSearch.getString("schedule_status");
                    spinner_status.setText(jsonSearch.getString("status_name"), false);
                }
                // Stored dates must follow yyyy-MM-dd. A ParseException becomes a
                // RuntimeException, which the outer catch absorbs, ending the restore early.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                date_choose_from = jsonSearch.getString("schedule_date_from");
                date_choose_to = jsonSearch.getString("schedule_date_to");
                Date date;
                Date date_to;
                try {
                    date = sdf.parse(date_choose_from);
                    date_to = sdf.parse(date_choose_to);
                } catch (ParseException e) {
                    throw new RuntimeException(e);
                }
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                txt_schedule_date_from.setDate(calendar);
                txt_schedule_date_from.setText(Helper.date_format(date_choose_from, "yyyy-MM-dd"));
                // Each picker gets its own Calendar, so the from and to dates are kept as separate
                // objects.
                calendar = Calendar.getInstance();
                calendar.setTime(date_to);
                txt_schedule_date_to.setDate(calendar);
                txt_schedule_date_to.setText(Helper.date_format(date_choose_to, "yyyy-MM-dd"));

                // Finish dates appear only when the earlier filter had them. Without them the
                // pickers stay blank.
                if (jsonSearch.has("finish_date_from")) {
                    finish_choose_from = jsonSearch.getString("finish_date_from");
                    try {
                        date = sdf.parse(finish_choose_from);
                    } catch (ParseException e) {
                        throw new RuntimeException(e);
                    }
                    calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    txt_finish_date_from.setDate(calendar);
                    txt_finish_date_from.setText(Helper.date_format(finish_choose_from, "yyyy-MM-dd"));
                }

                if (jsonSearch.has("finish_date_to")) {
                    finish_choose_to = jsonSearch.getString("finish_date_to");
                    try {
                        date = sdf.parse(finish_choose_to);
                    } catch (ParseException e) {
                        throw new RuntimeException(e);
                    }
                    calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    txt_finish_date_to.setDate(calendar);
                    txt_finish_date_to.setText(Helper.date_format(finish_choose_to, "yyyy-MM-dd"));
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Clears every criterion and hides the category row. The schedule pickers go back to today.
     * The finish pickers also get today's Calendar, but their text is blanked, and the filter
     * button checks the text. Nothing is sent until the filter button is pressed.
     */
    private void reset() {
        customer_id = null;
        txt_customer.setText("");
        finish_choose_from = null;
        finish_choose_to = null;
        item_id = null;
        txt_item.setText("");
        txt_item.setEnabled(false);
        spinner_schedule_type.setText("", false);
        type = null;
        spinner_priority.setText("", false);
        priority = null;
        spinner_status.setText("", false);
        status = null;
        spinner_category.setText("", false);
        category_id = null;
        lyt_spinner_category.setVisibility(View.GONE);
        Date d = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        date_choose_from = sdf.format(d);
        Date date;
        try {
            date = sdf.parse(date_choose_from);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        txt_schedule_date_from.setDate(calendar);
        txt_schedule_date_from.setText(Helper.date_format(date_choose_from, "yyyy-MM-dd"));
        txt_schedule_date_to.setDate(calendar);
        txt_schedule_date_to.setText(Helper.date_format(date_choose_from, "yyyy-MM-dd"));

        txt_finish_date_from.setDate(calendar);
        txt_finish_date_from.setText("");
        txt_finish_date_to.setDate(calendar);
        txt_finish_date_to.setText("");
    }

    /**
     * Fills the priority dropdown and maps each list position to a server code. For example,
     * position 2, "Very Urgent", sets priority to "very-urgent". Any position other than 0 or 1
     * falls to "very-urgent".
     */
    private void get_priority() {
        String[] list_priority = {"Normal", "Urgent", "Very Urgent"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.select_text, list_priority);
        spinner_priority.setAdapter(adapter);
        // TYPE_NULL stops a soft keyboard from editing the dropdown text.
        spinner_priority.setInputType(InputType.TYPE_NULL);
        spinner_priority.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    priority = "normal";
                } else if (position == 1) {
                    priority = "urgent";
                } else {
                    priority = "very-urgent";
                }
            }
        });
    }

    /**
     * Positions 0 to 3 map to open, closed, request-cancel and cancel. Any other position leaves
     * status as it was.
     */
    private void get_status() {
        String[] list_status = {"Open", "Closed", "Request Cancel", "Cancel"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.select_text, list_status);
        spinner_status.setAdapter(adapter);
        spinner_status.setInputType(InputType.TYPE_NULL);
        spinner_status.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    status = "open";
                } else if (position == 1) {
                    status = "closed";
                } else if (position == 2) {
                    status = "request-cancel";
                } else if (position == 3) {
                    status = "cancel";
                }
            }
        });
    }

    /**
     * Maps the schedule type position to a server code. Position 3, "Installation", becomes
     * "install". Choosing "Trouble" triggers the category load.
     */
    private void get_type() {
        String[] list_schedule_type = {"Maintenance", "Trouble", "Calibrate", "Installation"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.select_text, list_schedule_type);
        spinner_schedule_type.setAdapter(adapter);
        spinner_schedule_type.setInputType(InputType.TYPE_NULL);
        spinner_schedule_type.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    type = "maintenance";
                } else if (position == 1) {
                    type = "trouble";
                } else if (position == 2) {
                    type = "calibrate";
                } else if (position == 3) {
                    type = "install";
                }
                // Only "trouble" has categories. Choosing it loads the list and shows the row.
                if (type.equals("trouble")) {
                    get_category();
                    lyt_spinner_category.setVisibility(View.VISIBLE);
                } else {
                    // Any other type clears category_id, so the filter omits "trcategory_id" even
                    // if a category had been chosen earlier.
                    category_id = null;
                    lyt_spinner_category.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Loads the categories from /trcategory into the category dropdown. The loading dialog shown
     * here is dismissed by every answer but a refused token refresh, which logs out, and by a
     * network failure.
     */
    private void get_category() {
        dialogLoading.show();
        String baseUrl = Connect.url + "/trcategory";
        // The builder adds no query parameters, so this call only normalises the base URL.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(baseUrl).newBuilder();
        String url = urlBuilder.build().toString();
        Call call = Connect.getDataToken(url, getActivity());
        // OkHttp runs these callbacks on a worker thread, so each UI step is passed to
        // Helper.safeUi with this fragment.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Helper.safeUi(BottomFragmentFilterOnTheSpot.this, new Runnable() {
                    @Override
                    public void run() {
                        dialogLoading.dismiss();
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
                        builder.setTitle("Informasi");
                        builder.setMessage(R.string.msg_no_internet);
                        builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                get_category();
                            }

                        });
                        AlertDialog dialog = builder.create();
                        dialog.setCancelable(false);
                        dialog.show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body can be read only once, so it is read here and then reused by every
                // branch below.
                final String json = response.body().string();
                Log.d("tindha", json);
                try {
                    // The branches are a 2xx answer, 500, 401, and any other code. An exception in
                    // this selection, for example a non-JSON body in the last branch, falls to the
                    // catch and its server-error prompt.
                    if (response.isSuccessful()) {
                        Helper.safeUi(BottomFragmentFilterOnTheSpot.this, new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    dialogLoading.dismiss();
                                    // Expects an array of objects, each with trcategory_name and
                                    // trcategory_id. A JSONException is logged after the loading
                                    // dialog is already dismissed, and the earlier adapter stays.
                                    JSONArray j_data = new JSONArray(json);
                                    list_category = new String[j_data.length()];
                                    category_id_dt = new String[j_data.length()];
                                    for (int i = 0; i < j_data.length(); i++) {
                                        JSONObject jo_data = j_data.getJSONObject(i);
                                        list_category[i] = jo_data.getString("trcategory_name");
                                        category_id_dt[i] = jo_data.getString("trcategory_id");
                                    }
                                    ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.select_text, list_category);
                                    spinner_category.setAdapter(adapter);
                                    spinner_category.setInputType(InputType.TYPE_NULL);
                                    spinner_category.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            // Looks up the id by the same position. Picking the
                                            // second name, for example, sets category_id to
                                            // category_id_dt[1].
                                            category_id = category_id_dt[position];
                                        }
                                    });
                                } catch (JSONException e) {
                                    Log.e("error", e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                        });

                    } else if (response.code() == 500) {
                        Helper.safeUi(BottomFragmentFilterOnTheSpot.this, new Runnable() {
                            @Override
                            public void run() {
                                dialogLoading.dismiss();
                                // A JSON 500 body is read as a "message" object whose values are
                                // arrays of strings, and each string gets its own toast. For
                                // example, {"message":{"name":["a","b"]}} gives two toasts. A
                                // non-JSON body instead opens a retry prompt.
                                if (Helper.isJSONValid(json)) {
                                    try {
                                        JSONObject message = new JSONObject(json).getJSONObject("message");
                                        Iterator<String> iter = message.keys();
                                        while (iter.hasNext()) {
                                            String key = iter.next();
                                            JSONArray jsonArray = message.getJSONArray(key);
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                String value = jsonArray.getString(i);
                                                Toasty.error(getActivity(), value, Toast.LENGTH_SHORT, true).show();
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
                                    builder.setTitle("Informasi");
                                    builder.setMessage(R.string.msg_server_error);
                                    builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            get_category();
                                        }

                                    });
                                    AlertDialog dialog = builder.create();
                                    dialog.setCancelable(false);
                                    dialog.show();
                                }
                            }
                        });
                    } else if (response.code() == 401) {
                        // The loading dialog stays up while the token is refreshed. A successful
                        // refresh stores the new access token and repeats the whole request, and
                        // that new request can again take any of these branches.
                        Helper.safeUi(BottomFragmentFilterOnTheSpot.this, new Runnable() {
                            @Override
                            public void run() {
                                Call call = Connect.refreshToken(getActivity());
                                call.enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        Helper.safeUi(BottomFragmentFilterOnTheSpot.this, new Runnable() {
                                            @Override
                                            public void run() {
                                                dialogLoading.dismiss();
                                                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
                                                builder.setTitle("Informasi");
                                                builder.setMessage(R.string.msg_no_internet);
                                                builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        get_category();
                                                    }

                                                });
                                                AlertDialog dialog = builder.create();
                                                dialog.setCancelable(false);
                                                dialog.show();
                                            }
                                        });
                                    }


                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        final String json = response.body().string();
                                        Log.d("TINDHA2", String.valueOf(response.code()));
                                        if (response.isSuccessful()) {
                                            Helper.safeUi(BottomFragmentFilterOnTheSpot.this, new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        JSONObject jsonObject = new JSONObject(json);
                                                        // The new token is read from token.access_token in
                                                        // the refresh reply. A JSONException here leaves the
                                                        // loading dialog shown and makes no retry.
                                                        sessionManager.refresh_token(jsonObject.getJSONObject("token").getString("access_token"));
                                                        get_category();
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        } else {
                                            Helper.safeUi(BottomFragmentFilterOnTheSpot.this, new Runnable() {
                                                @Override
                                                public void run() {
                                                    // A refused refresh ends the session through
                                                    // SessionManager instead of retrying.
                                                    sessionManager.logoutUser(getActivity());
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        // Other error codes must carry a JSON object with a "message" string,
                        // which is shown as a toast. The body is parsed here, off the UI thread,
                        // so a non-JSON body throws into the catch below.
                        JSONObject jo = new JSONObject(json);
                        Helper.safeUi(BottomFragmentFilterOnTheSpot.this, new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    dialogLoading.dismiss();
                                    Toasty.error(getActivity(), jo.getString("message"), Toast.LENGTH_SHORT, true).show();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any exception above dismisses the loading dialog and offers a retry of the
                    // whole load.
                    Helper.safeUi(BottomFragmentFilterOnTheSpot.this, new Runnable() {
                        @Override
                        public void run() {
                            dialogLoading.dismiss();
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
                            builder.setTitle("Informasi");
                            builder.setMessage(R.string.msg_server_error);
                            builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    get_category();
                                }

                            });
                            AlertDialog dialog = builder.create();
                            dialog.setCancelable(false);
                            dialog.show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Called by the customer dialog. The technician arguments are not used here. A new customer
     * clears any item, because items are chosen per customer, and enables the item field.
     */
    @Override
    public void submit(String customer_id, String customer_name, String teknisi_id, String teknisi_name) {
        this.customer_id = customer_id;
        txt_customer.setText(customer_name);
        txt_item.setEnabled(true);
        this.item_id = null;
        this.txt_item.setText("");
    }

    @Override
    public void submit_item(String item_id, String item_name) {
        this.item_id = item_id;
        txt_item.setText(item_name);
    }
}
