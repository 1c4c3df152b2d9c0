/*
 * Presents a bottom sheet where the user picks filter criteria (customer, item, category, status
 * and a created-date range) and hands them to InterfaceFilterList.submitFilter as a JSONObject
 * before closing itself. The previous criteria arrive as JSON text in the first argument. onCreate
 * parses that text into jsonSearch, and initSearch copies it back into the form, but only after
 * the category list has been fetched, because only that fetch's success path calls it. Customer
 * and item are picked in separate dialogs that report back through submit and submit_item, which
 * write the chosen ids into fields the filter button reads later. The category fetch handles
 * network failure and server errors, and it handles an expired token by refreshing it and
 * repeating itself.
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

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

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
 * Serves as the callback for both choice dialogs it opens, so the chosen customer and item come
 * back through the two interface methods at the end rather than as return values.
 */
public class BottomFragmentFilterRemote extends BottomSheetDialogFragment implements InterfaceChoiceCustomer, InterfaceChoiceItem {

    /**
     * These are the Bundle keys. param1 must hold JSON object text describing the previous filter
     * and is parsed in onCreate; param2 is read into mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    DialogLoading dialogLoading;
    /**
     * Holds the parsed previous filter, and an empty object means there is nothing to restore. Its
     * keys are the ones the filter button writes, such as customer_id paired with customer_name.
     */
    JSONObject jsonSearch;
    DialogChoiceCustomer dialogChoiceCustomer;
    DialogChoiceItem dialogChoiceItem;
    /**
     * Each id and the status stay null until chosen, and a null value is what keeps its key out of
     * the submitted filter. The names the user sees live in the text fields instead. date_choose
     * and date_choose_to hold yyyy-MM-dd strings.
     */
    String customer_id,status, teknisi_id, item_id, date_choose, date_choose_to;
    private EditText txt_customer, txt_item;
    private AppCompatAutoCompleteTextView spinner_status;
    private DatePickerInputEditText txt_created_date_from,txt_created_date_to;
    private Button btn_filter, btn_reset;
    private AppCompatAutoCompleteTextView spinner_category;
    /**
     * Runs parallel to category_id_dt: index i in both arrays describes the same server category,
     * so a dropdown position maps straight to its id.
     */
    String[] list_category;
    private SessionManager sessionManager;
    private InterfaceFilterList interfaceFilterListGlob;
    /**
     * Holds the chosen category id, or null when none is chosen. It is set either from the
     * dropdown or from the restored filter.
     */
    String category_id;
    String[] category_id_dt;

    public BottomFragmentFilterRemote() {
        // Required empty public constructor
    }

    /**
     * Creates a sheet with the previous filter as JSON text in param1, plus param2, in the
     * arguments. For example, passing "{}" as param1 opens an empty form.
     */
    public static BottomFragmentFilterRemote newInstance(String param1, String param2, InterfaceFilterList interfaceFilterList) {
        BottomFragmentFilterRemote fragment = new BottomFragmentFilterRemote();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        // The listener is stored in the new sheet's own field, not in the arguments Bundle; a
        // sheet the framework recreates takes its host (the parent fragment) in onCreate instead.
        fragment.interfaceFilterListGlob=interfaceFilterList;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to the parent fragment when no listener was passed in. The cast then requires
        // that parent to implement InterfaceFilterList, or it fails with a ClassCastException.
        if (interfaceFilterListGlob == null) {
            interfaceFilterListGlob = (InterfaceFilterList) getParentFragment();
        }
        // The theme is applied only when arguments exist. A sheet built without arguments keeps
        // the default style and leaves jsonSearch null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            try {
                // Text that is not a JSON object ends creation with a RuntimeException, so param1
                // needs to be at least "{}" when there is no earlier filter.
                jsonSearch=new JSONObject(mParam1);
            } catch (JSONException e) {
               throw new RuntimeException(e);
            }
            mParam2 = getArguments().getString(ARG_PARAM2);
            setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_bottom_filter_remote, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The loading dialog and session helper are rebuilt from the activity each time the view
        // is created, and every request below uses them.
        dialogLoading = new DialogLoading(getActivity());
        sessionManager = new SessionManager(getActivity());
        txt_customer = view.findViewById(R.id.txt_customer);
        txt_item = view.findViewById(R.id.txt_item);
        spinner_category = view.findViewById(R.id.spinner_category);
        // The picker fields are made non-focusable, and they get TYPE_NULL input once their
        // adapters are set. Their text therefore comes from picking a dropdown entry rather than
        // from typing.
        spinner_category.setFocusable(false);
        spinner_status = view.findViewById(R.id.spinner_status);
        spinner_status.setFocusable(false);
        txt_created_date_from=view.findViewById(R.id.txt_created_date_from);
        txt_created_date_to=view.findViewById(R.id.txt_created_date_to);
        btn_filter=view.findViewById(R.id.btn_filter);
        btn_reset=view.findViewById(R.id.btn_reset);

        txt_customer.setFocusable(false);
        // A tap opens the customer dialog and passes the current customer_id along with this sheet
        // as the callback. The pick returns through submit.
        txt_customer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialogChoiceCustomer=new DialogChoiceCustomer(
                        getActivity(),
                        customer_id,
                        BottomFragmentFilterRemote.this
                );
                dialogChoiceCustomer.show();
            }
        });
        txt_item.setFocusable(false);
        txt_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The item dialog is given customer_id, so items are chosen within a customer.
                // Without a customer the user only gets a warning toast.
                if(customer_id==null){
                    Toasty.warning(getActivity(), "Please select a customer first", Toasty.LENGTH_SHORT).show();
                }else{
                    dialogChoiceItem=new DialogChoiceItem(
                            getActivity(),
                            customer_id,
                            item_id,
                            BottomFragmentFilterRemote.this
                    );
                    dialogChoiceItem.show();
                }

            }
        });

        // Formatting today's date and parsing it back drops the time of day. At 14:35, for
        // example, the text holds today's date and the parsed Date is 00:00 of that day.
        Date d = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        date_choose=sdf.format(d);

        Date date = null;
        try {
            date = sdf.parse(date_choose);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }

        // Create a Calendar object and set the date
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // Both pickers start at today's midnight. The filter button reads their text, not these
        // dates.
        txt_created_date_from.setDate(calendar);
        txt_created_date_to.setDate(calendar);
        btn_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reset();
            }
        });
        // Builds the filter from scratch on each tap, so only the criteria set at that moment are
        // sent. The object goes to the listener, and then the sheet is dismissed.
        btn_filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Each id is stored with its visible name, and initSearch reads the same key
                    // pairs, so an object in this shape passed back as param1 restores the form.
                    // With only a customer chosen the result is {"customer_id": ...,
                    // "customer_name": ...}; with nothing chosen it is {}.
                    JSONObject jsonObject=new JSONObject();
                    if(customer_id!=null){
                        jsonObject.put("customer_id", customer_id);
                        jsonObject.put("customer_name", txt_customer.getText().toString());
                    }
                    if(item_id!=null){
                        jsonObject.put("item_id", item_id);
                        jsonObject.put("item_name", txt_item.getText().toString());
                    }
                    if(category_id!=null){
                        jsonObject.put("trcategory_id", category_id);
                        jsonObject.put("category_name", spinner_category.getText().toString());
                    }
                    if(status!=null){
                        jsonObject.put("remote_status", status);
                        jsonObject.put("status_name", spinner_status.getText().toString());
                    }
                    // A date is sent only when its field shows text, which reset clears to leave
                    // the date out. The text is converted by Helper.date_formatServer from the
                    // picker's own display format.
                    if(txt_created_date_from.getText().toString().length()>0){
                        String sc_date=Helper.date_formatServer(txt_created_date_from.getText().toString(), txt_created_date_from.getDateFormat());
                        jsonObject.put("remote_created_from", sc_date);
                    }
                    if(txt_created_date_to.getText().toString().length()>0){
                        String sc_date=Helper.date_formatServer(txt_created_date_to.getText().toString(), txt_created_date_to.getDateFormat());
                        jsonObject.put("remote_created_to", sc_date);
                    }
                    // If anything throws while the object is being built, the empty catch below
                    // skips both submitFilter and dismiss, so the sheet stays open.
                    interfaceFilterListGlob.submitFilter(jsonObject);
                    dismiss();
                }catch (Exception e){

                }

            }
        });

        // The status entries are fixed and set at once. The categories arrive later, and
        // initSearch runs from the category response.
        get_status();
        get_category();
    }
    /**
     * Loads the category dropdown from the server and, on success, restores the previous filter.
     * Every failure path offers a retry that calls this method again, and that call shows the
     * loading dialog anew.
     */
    private void get_category(){
        // The loading dialog is dismissed by every answer but a refused token refresh, which logs
        // out, and by a network failure.
        dialogLoading.show();
        // The builder adds no query parameters, so the request URL is the base URL plus this path.
        String urlx= Connect.url+"/trcategory";
        HttpUrl.Builder urlBuilder = HttpUrl.parse(urlx).newBuilder();

        String url = urlBuilder.build().toString();

        // enqueue runs the call asynchronously, and OkHttp invokes the callbacks on a background
        // thread. That is why every UI step below is wrapped in Helper.safeUi with this fragment.
        Call connectx= Connect.getDataToken(url,getActivity());


        connectx.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // On a network failure the retry dialog cannot be cancelled, so its retry button
                // is the only way out of it.
                Helper.safeUi(BottomFragmentFilterRemote.this, new Runnable() {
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

                // The body can be read only once, so it is read here on the background thread and
                // the same string serves every branch below.
                final String json=response.body().string();
                Log.d("tindha", json);
                try {
                    // A success response is expected to be a top-level JSON array. A 500 body is
                    // parsed for field messages, a 401 triggers a token refresh, and any other
                    // code is shown as the body's message.
                    if (response.isSuccessful()) {
                        Helper.safeUi(BottomFragmentFilterRemote.this, new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    dialogLoading.dismiss();
                                    // For example,
                                    // [{"trcategory_id":"3","trcategory_name":"Repair"}] gives
                                    // list_category {"Repair"} and category_id_dt {"3"}. A missing
                                    // key throws, and the catch below only logs it, so no adapter
                                    // is set and initSearch is not called.
                                    JSONArray j_data = new JSONArray(json);
                                    list_category = new String[j_data.length()];
                                    category_id_dt= new String[j_data.length()];
                                    for(int i=0; i<j_data.length(); i++){
                                        JSONObject jo_data = j_data.getJSONObject(i);
                                        list_category[i] = jo_data.getString("trcategory_name");
                                        category_id_dt[i] = jo_data.getString("trcategory_id");

                                    }
                                    // The adapter is built on the UI side from the freshly filled
                                    // arrays, in the same order.
                                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.select_text,list_category);
                                    spinner_category.setAdapter(adapter);
                                    spinner_category.setInputType(InputType.TYPE_NULL);
                                    spinner_category.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                            // Position i is looked up in category_id_dt because
                                            // the adapter holds list_category in the same order.
                                            category_id = category_id_dt[i];
                                        }
                                    });

                                    // Runs after the adapter is in place, so the restored category
                                    // name is set on a dropdown that already has its entries.
                                    initSearch();

                                } catch (JSONException e) {
                                    Log.e("error",e.getMessage());
                                    e.printStackTrace();

                                }

                            }
                        });
                    } else {
                        if (response.code() == 500) {
                            Helper.safeUi(BottomFragmentFilterRemote.this, new Runnable() {
                                @Override
                                public void run() {
                                    dialogLoading.dismiss();
                                    // A 500 body is expected as {"message": {field: [texts]}}, and
                                    // each text becomes its own error toast, so
                                    // {"message":{"name":["a","b"]}} shows two. Valid JSON of any
                                    // other shape throws inside and only prints the stack trace.
                                    if (Helper.isJSONValid(json)) {
                                        try {
                                            JSONObject jsonObject = new JSONObject(json);
                                            JSONObject message = jsonObject.getJSONObject("message");

                                            Iterator<String> iter = message.keys();

                                            while (iter.hasNext()) {
                                                String key = iter.next();
                                                JSONArray jsonArray = message.getJSONArray(key);
                                                for (int i = 0; i < jsonArray.length(); i++) {
                                                    String value = jsonArray.getString(i);
                                                    Toasty.error(getActivity(), value, Toasty.LENGTH_SHORT, true).show();
                                                }
                                            }


                                        } catch (JSONException e) {
                                            e.printStackTrace();

                                        }

                                    } else {
                                        // A 500 body that is not JSON gets the server-error dialog
                                        // with the same retry.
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
                            Helper.safeUi(BottomFragmentFilterRemote.this, new Runnable() {
                                @Override
                                public void run() {
                                    // The request that got the 401 is not repeated directly. A
                                    // refresh request goes out first, and only its success runs
                                    // get_category again.
                                    Connect.refreshToken(getActivity()).enqueue(new Callback() {
                                        @Override
                                        public void onFailure(Call call, IOException e) {
                                            Helper.safeUi(BottomFragmentFilterRemote.this, new Runnable() {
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
                                            // The body carries the new access token, so only the status is logged
                                            Log.d("TINDHA2", String.valueOf(response.code()));
                                            if (response.isSuccessful()) {
                                                Helper.safeUi(BottomFragmentFilterRemote.this, new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            JSONObject jsonObject = new JSONObject(json);
                                                            // The new access token is read from
                                                            // token.access_token and stored through
                                                            // sessionManager before get_category runs again.
                                                            sessionManager.refresh_token(jsonObject.getJSONObject("token").getString("access_token"));
                                                            get_category();
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                            } else {
                                                // A refused refresh ends the session through
                                                // logoutUser instead of retrying.
                                                Helper.safeUi(BottomFragmentFilterRemote.this, new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        sessionManager.logoutUser(getActivity());
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            });
                        } else {
                            // Other error codes are expected to carry a top-level "message"
                            // string. A body that is not valid JSON throws here and the outer
                            // catch offers the server-error retry dialog instead of a toast.
                            final JSONObject jo= new JSONObject(json);
                            Helper.safeUi(BottomFragmentFilterRemote.this, new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        dialogLoading.dismiss();
                                        Toasty.error(getActivity(), jo.getString("message"), Toasty.LENGTH_SHORT, true).show();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });


                        }
                    }
                }catch (Exception e){
                    // Catches what the response handling throws on the background thread. Work
                    // already posted through safeUi runs outside this try, so each Runnable
                    // handles its own exceptions.
                    Helper.safeUi(BottomFragmentFilterRemote.this, new Runnable() {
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
     * Copies the previous filter into the form. Each value is read with getString, so a missing
     * name key such as customer_name throws, and the empty catch at the end stops the restore for
     * every field that follows. Only item_name has a fallback, which is the item id itself.
     */
    private void initSearch(){
        try {
            // An empty object leaves the form as it was first opened. A null jsonSearch, from a
            // sheet created without arguments, throws here and is swallowed by the same catch.
            if(jsonSearch.length()>0){

                // The customer is restored before the item, matching the form's rule that an item
                // is picked under a customer.
                if(jsonSearch.has("customer_id")){
                    customer_id = jsonSearch.getString("customer_id");
                    txt_customer.setText(jsonSearch.getString("customer_name"));
                }
                if(jsonSearch.has("item_id")){
                    // The item field is enabled explicitly because reset disables it and otherwise
                    // only submit re-enables it.
                    txt_item.setEnabled(true);
                    item_id = jsonSearch.getString("item_id");
                    txt_item.setText(jsonSearch.optString("item_name", item_id));
                }
                if(jsonSearch.has("trcategory_id")){
                    category_id = jsonSearch.getString("trcategory_id");
                    spinner_category.setText(jsonSearch.getString("category_name"),false);
                }
                if(jsonSearch.has("remote_status")){
                    status = jsonSearch.getString("remote_status");
                    spinner_status.setText(jsonSearch.getString("status_name"),false);
                }
                // Dates in the filter are expected as yyyy-MM-dd. Text in another form makes parse
                // fail, and the outer catch takes the RuntimeException, ending the restore at this
                // field.
                if(jsonSearch.has("remote_created_from")){
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    date_choose=jsonSearch.getString("remote_created_from");

                    Date date = null;
                    try {
                        date = sdf.parse(date_choose);
                    } catch (ParseException e) {
                        throw new RuntimeException(e);
                    }

                    // Create a Calendar object and set the date
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);

                    // The picker gets the parsed day, and the text is set separately through
                    // Helper.date_format because the filter button reads only the text.
                    txt_created_date_from.setDate(calendar);
                    txt_created_date_from.setText(Helper.date_format(date_choose, "yyyy-MM-dd"));
                }
                if(jsonSearch.has("remote_created_to")){
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    date_choose_to=jsonSearch.getString("remote_created_to");

                    Date date = null;
                    try {
                        date = sdf.parse(date_choose_to);
                    } catch (ParseException e) {
                        throw new RuntimeException(e);
                    }

                    // Create a Calendar object and set the date
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);

                    txt_created_date_to.setDate(calendar);
                    txt_created_date_to.setText(Helper.date_format(date_choose_to, "yyyy-MM-dd"));
                }
            }
        }catch (Exception e ){

        }

    }

    /**
     * Fills the status dropdown from a fixed list. The visible label goes out as status_name and
     * the lowercase value as remote_status.
     */
    private void get_status(){
        String[] list_status = {"Open","Progress","Closed"};

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.select_text,list_status);
        spinner_status.setAdapter(adapter);
        // TYPE_NULL stops the keyboard from editing the text, so status can only change through
        // the click listener below.
        spinner_status.setInputType(InputType.TYPE_NULL);
        spinner_status.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The positions follow the order of list_status, for example position 1
                // ("Progress") gives "progress". Reordering that array requires changing this
                // mapping too.
                if(i==0){
                    status = "open";
                }else if(i==1){
                    status = "progress";
                }else if(i==2){
                    status = "closed";
                }
            }
        });
    }
    /**
     * Returns every criterion to empty. The ids become null so the next filter omits them, the
     * texts are cleared so names and dates are left out, and the item field is disabled until a
     * new customer arrives through submit. Nothing is sent to the host until the filter button is
     * pressed.
     */
    private void reset(){
        customer_id = null;
        txt_customer.setText("");
        item_id = null;
        txt_item.setText("");
        txt_item.setEnabled(false);
        spinner_status.setText("",false);
        status = null;
        spinner_category.setText("",false);
        category_id = null;


        // Get the current date
        Date d = new Date();
        // As in onViewCreated, the format-and-parse round trip yields today at 00:00, so the
        // pickers open on today while their text stays empty.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        date_choose=sdf.format(d);

        Date date = null;
        try {
            date = sdf.parse(date_choose);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }

        // Create a Calendar object and set the date
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        txt_created_date_from.setDate(calendar);
        txt_created_date_from.setText("");
        txt_created_date_to.setDate(calendar);
        txt_created_date_to.setText("");
    }



    /**
     * Called by the customer dialog, and the teknisi arguments are ignored here. A new customer
     * clears the item, since that item was picked under the previous customer_id, and enables the
     * item field.
     */
    @Override
    public void submit(String customer_id, String customer_name, String teknisi_id, String teknisi_name) {
        this.customer_id = customer_id;
        txt_customer.setText(customer_name);
        txt_item.setEnabled(true);
        item_id = null;
        txt_item.setText("");
    }

    @Override
    public void submit_item(String item_id, String item_name) {
        this.item_id = item_id;
        txt_item.setText(item_name);
    }
}
