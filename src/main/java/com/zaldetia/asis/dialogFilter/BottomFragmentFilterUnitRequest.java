/*
 * Shows a bottom sheet for narrowing a list of unit requests by customer, item type, status,
 * request date and installation date, and returns the chosen criteria as a JSONObject. The
 * previous criteria arrive as JSON text in the arguments. onCreate parses that text, and
 * initSearch, run at the end of onViewCreated, copies its keys back into the fields. Customer and
 * type are picked in separate dialogs that call back submit and submit_type, while status comes
 * from a fixed dropdown. The filter button writes the same keys initSearch reads, so passing a
 * result back in as the next sheet's argument restores the form.
 */
package com.zaldetia.asis.dialogFilter;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zaldetia.asis.R;
import com.zaldetia.asis.dialog.DialogChoiceCustomer;
import com.zaldetia.asis.dialog.DialogChoiceType;
import com.zaldetia.asis.dialog.DialogLoading;
import com.zaldetia.asis.libs.Helper;
import com.zaldetia.asis.libs.SessionManager;
import com.zaldetia.asis.moduleInterface.InterfaceChoiceCustomer;
import com.zaldetia.asis.moduleInterface.InterfaceChoiceType;
import com.zaldetia.asis.moduleInterface.InterfaceFilterList;

import io.blackbox_vision.datetimepickeredittext.view.DatePickerInputEditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both picker callbacks itself, so each picker dialog is handed this fragment and
 * writes its choice straight into the fields.
 */
public class BottomFragmentFilterUnitRequest extends BottomSheetDialogFragment implements InterfaceChoiceCustomer, InterfaceChoiceType {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Set on the new sheet by newInstance. A fragment rebuilt by the system through the empty
     * constructor takes its host (the parent fragment) in onCreate instead.
     */
    private InterfaceFilterList interfaceFilterListGlob;

    /**
     * Raw argument strings. mParam1 must be JSON object text, because onCreate parses it without a
     * fallback.
     */
    private String mParam1;
    private String mParam2;
    private SessionManager sessionManager;
    /**
     * Selected ids, with null meaning not chosen. A null value keeps its key out of the JSON built
     * by the filter button.
     */
    String customer_id;
    String type_id;
    String teknisi_id;
    String date_request;
    String date_installation;
    String status;
    String[] category_id_dt;
    String[] list_category;
    DialogLoading dialogLoading;
    /**
     * Criteria from the previous filter, parsed from mParam1. It stays null when the sheet has no
     * arguments.
     */
    JSONObject jsonSearch;
    DialogChoiceCustomer dialogChoiceCustomer;
    private EditText txt_customer;
    private EditText txt_item;
    private AppCompatAutoCompleteTextView spinner_status;
    private DatePickerInputEditText txt_request_date;
    private DatePickerInputEditText txt_installation_date;
    DialogChoiceType dialogChoiceType;


    private Button btn_filter;
    private Button btn_reset;


    public BottomFragmentFilterUnitRequest() {
        // Required empty public constructor
    }

    public static BottomFragmentFilterUnitRequest newInstance(String param1, String param2, InterfaceFilterList interfaceFilterList) {
        BottomFragmentFilterUnitRequest fragment = new BottomFragmentFilterUnitRequest();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.interfaceFilterListGlob = interfaceFilterList;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The parent fragment must implement InterfaceFilterList, or this cast throws
        // ClassCastException. If the sheet has no parent fragment, the callback stays null.
        if (interfaceFilterListGlob == null) {
            interfaceFilterListGlob = (InterfaceFilterList) getParentFragment();
        }
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
            try {
                // Text that is not a JSON object ends creation with a RuntimeException. An empty
                // object "{}" is accepted and leaves every field at its default.
                jsonSearch = new JSONObject(mParam1);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            // The bottom sheet theme is applied only when arguments are present.
            setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_bottom_filter_unit_request, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // loading
        dialogLoading = new DialogLoading(getActivity());
        sessionManager = new SessionManager(getActivity());

        txt_customer = view.findViewById(R.id.txt_customer);
        txt_item = view.findViewById(R.id.txt_item);
        spinner_status = view.findViewById(R.id.spinner_status);
        spinner_status.setFocusable(false);
        txt_request_date = view.findViewById(R.id.txt_request_date);
        txt_installation_date = view.findViewById(R.id.txt_installation_date);
        btn_filter = view.findViewById(R.id.btn_filter);
        btn_reset = view.findViewById(R.id.btn_reset);

        // With focus off, typing into the field is blocked, so the customer and item fields change
        // only through their picker dialogs.
        txt_customer.setFocusable(false);
        txt_customer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog receives the current customer_id and this fragment, and it reports
                // the user's choice back through submit().
                dialogChoiceCustomer = new DialogChoiceCustomer(getActivity(), customer_id, BottomFragmentFilterUnitRequest.this);
                dialogChoiceCustomer.show();
            }
        });

        // Same pattern as the customer field: the type picker returns through submit_type(), which
        // sets type_id and the shown name.
        txt_item.setFocusable(false);
        txt_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogChoiceType = new DialogChoiceType(getActivity(), type_id, BottomFragmentFilterUnitRequest.this);
                dialogChoiceType.show();
            }
        });

        // set request and installation date to today
        Date d = new Date();
        // Formatting today as yyyy-MM-dd and parsing it back drops the time of day, so both
        // pickers start at local midnight of today.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        date_request = sdf.format(d);
        date_installation = sdf.format(d);
        Date date;
        try {
            date = sdf.parse(date_request);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        txt_request_date.setDate(calendar);
        txt_installation_date.setDate(calendar);

        btn_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reset();
            }
        });

        btn_filter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    // Only values the user has set become keys. Pressing the button with nothing
                    // chosen and both date fields empty submits an empty JSONObject.
                    JSONObject jsonObject = new JSONObject();
                    // Each id is sent with the label shown in its field, so initSearch can later
                    // restore both the value and its text.
                    if (customer_id != null){
                        jsonObject.put("customer_id", customer_id);
                        jsonObject.put("customer_name", txt_customer.getText().toString());
                    }
                    if (type_id != null){
                        jsonObject.put("intype_id", type_id);
                        jsonObject.put("intype_name", txt_item.getText().toString());
                    }
                    if (status != null){
                        jsonObject.put("unitrequest_status", status);
                        jsonObject.put("status_name", spinner_status.getText().toString());
                    }
                    // A date is sent only when its field shows text. The text is converted from
                    // the picker's own display format by Helper.date_formatServer. reset empties
                    // both fields, so after a reset the dates drop out.
                    if(txt_request_date.getText().toString().length() > 0){
                        String sc_date = Helper.date_formatServer(txt_request_date.getText().toString(), txt_request_date.getDateFormat());
                        jsonObject.put("request_date", sc_date);
                    }
                    if(txt_installation_date.getText().toString().length() > 0){
                        String sc_date = Helper.date_formatServer(txt_installation_date.getText().toString(), txt_installation_date.getDateFormat());
                        jsonObject.put("installation_date", sc_date);
                    }

                    // dismiss runs only after submitFilter returns. Any exception in this block is
                    // swallowed, which leaves the sheet open with nothing submitted.
                    interfaceFilterListGlob.submitFilter(jsonObject);
                    dismiss();
                }catch (Exception e) {
                }

            }
        });

        get_status();

        // Runs last because it writes into the views and the dropdown bound above.
        initSearch();


    }

    private void initSearch() {
        try {
            // With no arguments jsonSearch is null. The resulting exception lands in the empty
            // catch, and nothing is restored.
            if (jsonSearch.length() > 0) {
                // Each id key must come with its name key. A missing name makes getString throw,
                // and the catch at the end stops the restore, so later fields keep their defaults.
                if (jsonSearch.has("customer_id")) {
                    customer_id = jsonSearch.getString("customer_id");
                    txt_customer.setText(jsonSearch.getString("customer_name"));
                }

                if (jsonSearch.has("intype_id")) {
                    txt_item.setEnabled(true);
                    type_id = jsonSearch.getString("intype_id");
                    txt_item.setText(jsonSearch.getString("intype_name"));
                }

                // set status
                if (jsonSearch.has("unitrequest_status")) {
                    status = jsonSearch.getString("unitrequest_status");
                    // The false argument sets the label without filtering the dropdown, so no
                    // suggestion list pops up.
                    spinner_status.setText(jsonSearch.getString("status_name"), false);
                }

                // set date request
                if (jsonSearch.has("request_date")) {
                    // Stored dates must be yyyy-MM-dd. A value in another format throws a
                    // RuntimeException here, which the outer catch also absorbs, so the
                    // installation date is then skipped too.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    date_request = jsonSearch.getString("request_date");
                    Date date;
                    try {
                        date = sdf.parse(date_request);
                    } catch (ParseException e) {
                        throw new RuntimeException(e);
                    }
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    txt_request_date.setDate(calendar);
                    // The visible text is set separately from the picker's calendar.
                    // Helper.date_format formats it from the yyyy-MM-dd value.
                    txt_request_date.setText(Helper.date_format(date_request, "yyyy-MM-dd"));
                }

                // set date installation
                if (jsonSearch.has("installation_date")) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    date_installation = jsonSearch.getString("installation_date");
                    Date date;
                    try {
                        date = sdf.parse(date_installation);
                    } catch (ParseException e) {
                        throw new RuntimeException(e);
                    }
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    txt_installation_date.setDate(calendar);
                    txt_installation_date.setText(Helper.date_format(date_installation, "yyyy-MM-dd"));
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void get_status() {
        String[] list_status = {"Request", "Approve", "Reject"};
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(getActivity(), R.layout.select_text,list_status);
        spinner_status.setAdapter(adapter);
        // TYPE_NULL stops the soft keyboard from editing the dropdown, so status changes only by
        // picking a row.
        spinner_status.setInputType(InputType.TYPE_NULL);
        spinner_status.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // List positions map to lowercase codes sent as unitrequest_status, while the
                // shown label goes into status_name. For example, choosing Approve at position 1
                // sets status to approve, and the filter sends "approve" with status_name
                // "Approve".
                if (i == 0){
                    status = "request";
                }else if (i == 1){
                    status = "approve";
                }else if (i == 2){
                    status = "reject";
                }
            }
        });

    }

    private void reset() {
        customer_id = null;
        txt_customer.setText("");
        type_id = null;
        txt_item.setText("");
        // Cleared without filtering, as in initSearch, so no dropdown opens.
        spinner_status.setText("",false);
        status = null;

        Date d = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        date_request = sdf.format(d);

        Date date;
        try {
            date = sdf.parse(date_request);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // The pickers move back to today, but their text is emptied, so a filter pressed after
        // reset sends no dates.
        txt_request_date.setDate(calendar);
        txt_request_date.setText("");

        txt_installation_date.setDate(calendar);
        txt_installation_date.setText("");
    }

    @Override
    public void submit(String customer_id, String customer_name, String teknisi_id, String teknisi_name) {
        this.customer_id = customer_id;
        txt_customer.setText(customer_name);
    }

    @Override
    public void submit_type(String type_id, String type_name) {
        this.type_id = type_id;
        txt_item.setText(type_name);
    }
}
