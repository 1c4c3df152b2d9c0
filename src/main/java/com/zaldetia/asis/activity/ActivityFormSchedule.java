/*
 * Presents a form for creating a service schedule and posts it to the server. onCreate sets the
 * date from today or from a caller-supplied extra, wires the dropdowns and pickers, and starts
 * loading the trouble categories. The customer and item dialogs report back through submit and
 * submit_item. Selections live in plain String fields that start null. The customer, item and
 * category choices are reset together whenever the schedule type changes, and the save button
 * checks the fields before store() sends them. get_category and store share one pattern: the HTTP
 * call runs on OkHttp's worker thread, results move to the UI thread, failures offer a retry that
 * calls the same method again, a rejected token is refreshed before a rerun, and a rejected
 * refresh logs the user out.
 */
package com.zaldetia.asis.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.zaldetia.asis.R;
import com.zaldetia.asis.dialog.DialogChoiceCustomer;
import com.zaldetia.asis.dialog.DialogChoiceItem;
import com.zaldetia.asis.dialog.DialogLoading;
import com.zaldetia.asis.libs.Connect;
import com.zaldetia.asis.libs.Helper;
import com.zaldetia.asis.libs.SessionManager;
import com.zaldetia.asis.moduleInterface.InterfaceChoiceCustomer;
import com.zaldetia.asis.moduleInterface.InterfaceChoiceItem;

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
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both chooser callbacks so the customer and item dialogs can hand their picks back to
 * this screen through submit and submit_item.
 */
public class ActivityFormSchedule extends AppCompatActivity implements InterfaceChoiceCustomer, InterfaceChoiceItem {
    ImageView btn_back;
    EditText txt_customer, txt_equipment;
    TextView txt_teknisi;
    /**
     * These ids and the priority start null and stay null until a dropdown or dialog callback
     * fills them, and the save handler treats any null as an unfilled form. teknisi_id has no
     * picker of its own; it comes only with the customer choice.
     */
    String teknisi_id, customer_id, item_id, priority;
    /**
     * date_choose holds the initial date as yyyy-MM-dd text. schedule_type is "install", "trouble"
     * or null, and decides which fields store() sends and what the item dialog receives.
     */
    String date_choose, schedule_type;
    LinearLayout lyt_teknisi, lyt_category;
    DatePickerInputEditText txt_schedule_date;
    /**
     * These three are used as read-only dropdowns. Focus and text input are turned off, so only
     * their item click listeners change the backing fields.
     */
    private AppCompatAutoCompleteTextView spinner_schedule_type, spinner_category, spinner_priority;
    private LinearLayout lyt_schedule_type;
    Button btn_cancel;
    Button btn_save;
    /**
     * Both dialogs are built anew on every tap, each time with the current selection id and this
     * activity as the callback.
     */
    DialogChoiceCustomer dialogChoiceCustomer;
    DialogChoiceItem dialogChoiceItem;
    /**
     * One loading dialog is shared by get_category and store; each request shows it before
     * enqueuing its call.
     */
    private DialogLoading dialogLoading;
    /**
     * Supplies the user type, which switches the form between technician and other users, and
     * handles token refresh and logout.
     */
    private SessionManager sessionManager;

    /**
     * Wires every view and listener, sets the initial date, then fills the three dropdowns. Of
     * these, only get_category goes to the network.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_schedule);
        lyt_schedule_type = findViewById(R.id.lyt_schedule_type);
        dialogLoading = new DialogLoading(ActivityFormSchedule.this);
        sessionManager = new SessionManager(ActivityFormSchedule.this);

        txt_schedule_date = findViewById(R.id.txt_schedule_date);
        // Defaults to today, formatted as yyyy-MM-dd, so the picker has a date even when no extra
        // is given.
        Date d = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        date_choose = sdf.format(d);
        // A caller can preset the date with the "schedule_date" extra. It must be in yyyy-MM-dd
        // form, because the same formatter parses it just below.
        if(getIntent().hasExtra("schedule_date")){
            date_choose = getIntent().getStringExtra("schedule_date");
        }
        Date date = null;
        // A value the formatter cannot parse is rethrown unchecked, which ends onCreate with that
        // exception instead of falling back to today.
        try {
            date = sdf.parse(date_choose);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
        // The picker gets the parsed date as a Calendar so its own selection matches the text set
        // next. The text comes from Helper.date_format applied to the same yyyy-MM-dd string.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        txt_schedule_date.setDate(calendar);
        txt_schedule_date.setText(Helper.date_format(date_choose,"yyyy-MM-dd"));

        spinner_schedule_type = findViewById(R.id.spinner_schedule_type);
        // Not focusable, so the field cannot be typed into. Together with the TYPE_NULL input type
        // set when its adapter is attached, the dropdown list is the only way to change it. The
        // same holds for the category and priority fields below.
        spinner_schedule_type.setFocusable(false);

        lyt_category = findViewById(R.id.lyt_category);
        spinner_category = findViewById(R.id.spinner_category);
        spinner_category.setFocusable(false);

        spinner_priority = findViewById(R.id.spinner_priority);
        spinner_priority.setFocusable(false);

        txt_customer = findViewById(R.id.txt_customer);
        txt_teknisi = findViewById(R.id.txt_teknisi);
        lyt_teknisi = findViewById(R.id.lyt_teknisi);

        btn_back = findViewById(R.id.btn_back);
        // Back and cancel both go through the back dispatcher, so any registered back callback
        // runs just as it would for the system back key.
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getOnBackPressedDispatcher().onBackPressed();
            }
        });
        btn_cancel = findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getOnBackPressedDispatcher().onBackPressed();
            }
        });
        // The customer field is a non-editable trigger: a tap opens the customer dialog, and its
        // choice arrives through submit.
        txt_customer.setFocusable(false);
        txt_customer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // customer_id is null on the first tap; afterwards the dialog gets the id picked
                // last time.
                dialogChoiceCustomer = new DialogChoiceCustomer(ActivityFormSchedule.this, customer_id, ActivityFormSchedule.this);
                dialogChoiceCustomer.show();
            }
        });

        txt_equipment = findViewById(R.id.txt_item);
        txt_equipment.setFocusable(false);
        txt_equipment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item picker needs both a customer and a schedule type. They are checked in
                // that order, so only the first missing one is reported.
                if(customer_id==null){
                    Toasty.warning(ActivityFormSchedule.this, "Please select a customer first", Toast.LENGTH_SHORT).show();
                }else if(schedule_type==null){
                    Toasty.warning(ActivityFormSchedule.this, "Please select a schedule type first", Toast.LENGTH_SHORT).show();
                }else {
                    String csmr_id = customer_id;
                    // For an installation the item dialog gets null in place of the customer id;
                    // for trouble it gets the chosen customer's id. In both cases item_id is
                    // passed as the current choice.
                    if(schedule_type.equals("install")){
                        csmr_id = null;
                    }
                    dialogChoiceItem = new DialogChoiceItem(ActivityFormSchedule.this,csmr_id, item_id, ActivityFormSchedule.this);
                    dialogChoiceItem.show();
                }
            }
        });

        btn_save = findViewById(R.id.btn_save);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every schedule needs a type, customer, item, priority and non-empty date text. A
                // trouble schedule also needs category_id. Any missing value gives the same
                // warning and nothing is sent.
                if(schedule_type==null||customer_id==null||item_id==null||priority==null|| txt_schedule_date.getText().toString().length()<1){
                    Toasty.warning(ActivityFormSchedule.this, "Form required cannot be null", Toast.LENGTH_SHORT).show();
                }else {
                    // category_id is checked only for trouble because store() adds trcategory_id
                    // only to the trouble request.
                    if(schedule_type.equals("trouble")){
                        if(category_id==null){
                            Toasty.warning(ActivityFormSchedule.this, "Form required cannot be null", Toast.LENGTH_SHORT).show();
                        }else {
                            store();
                        }
                    }else {
                        store();
                    }
                }
            }
        });
        // get_category shows the loading dialog and finishes asynchronously. The other two run
        // synchronously with fixed lists and do not wait for it.
        get_category();
        get_priority();
        // For technician users this also fixes schedule_type to "trouble". It relies on
        // lyt_schedule_type and lyt_category having been found earlier in onCreate.
        get_schedule_type();
    }

    /**
     * Called by the customer dialog with the customer and its technician. It re-enables the item
     * field, which is disabled whenever the schedule type changes, but leaves any earlier item_id
     * in place. teknisi_id is stored for every user and later sent as user_id.
     */
    @Override
    public void submit(String id, String name, String id_teknisi, String name_teknisi) {
        customer_id = id;
        txt_customer.setText(name);
        txt_equipment.setEnabled(true);
        teknisi_id = id_teknisi;
        // Users of type "teknisi" never see the technician row. For them the id is still taken
        // from the dialog and sent.
        if(!sessionManager.get_type_user().equals("teknisi")) {
            lyt_teknisi.setVisibility(View.VISIBLE);
            txt_teknisi.setText(name_teknisi);
        }
    }

    /**
     * Called by the item dialog. The stored id is sent as item_id, and the name is only shown.
     */
    @Override
    public void submit_item(String id, String name) {
        item_id = id;
        txt_equipment.setText(name);
    }

    /**
     * Fills the priority dropdown with three fixed labels and maps the clicked position to the
     * value store() sends: 0 gives "normal", 1 gives "urgent", and any other position gives
     * "very-urgent". There is no default, so priority stays null until a pick and saving is
     * refused until then.
     */
    private void get_priority(){
        String[] list_priority = {"Normal","Urgent","Very Urgent"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.select_text, list_priority);
        spinner_priority.setAdapter(adapter);
        // TYPE_NULL keeps the soft keyboard from editing this view, completing the read-only
        // dropdown set up in onCreate.
        spinner_priority.setInputType(InputType.TYPE_NULL);
        spinner_priority.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(position==0){
                    priority = "normal";
                }else if(position==1){
                    priority = "urgent";
                }else {
                    priority = "very-urgent";
                }
            }
        });
    }
    /**
     * Fills the type dropdown with Installation and Trouble, mapped to "install" and "trouble".
     * Any pick, even of the type already chosen, clears the customer, item and category and
     * disables the item field. The category row is shown only for trouble.
     */
    private void get_schedule_type(){
        String[] list_schedule_type = {"Installation","Trouble"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.select_text, list_schedule_type);
        spinner_schedule_type.setAdapter(adapter);
        spinner_schedule_type.setInputType(InputType.TYPE_NULL);
        spinner_schedule_type.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has two entries, so position is always 0 or 1 and schedule_type is
                // never null after this block.
                if(position==0){
                    schedule_type = "install";
                }else if(position==1){
                    schedule_type = "trouble";
                }
                // Resetting the customer and item forces both to be picked again under the new
                // type, since the item dialog receives a different customer argument for each
                // type.
                customer_id = null;
                item_id = null;
                txt_customer.setText("");
                txt_equipment.setEnabled(false);
                txt_equipment.setText("");
                category_id = null;
                spinner_category.setText("", false);

                // schedule_type was just assigned above, so equals is never called on null here.
                if(schedule_type.equals("trouble")){
                    lyt_category.setVisibility(View.VISIBLE);
                }else {
                    // Leaving trouble mode hides the row. The category text (cleared without
                    // filtering the dropdown) and category_id were already reset just above.
                    spinner_category.setText("", false);
                    lyt_category.setVisibility(View.GONE);
                }
            }
        });

        // Technicians skip the type choice: the row is hidden and schedule_type is fixed to
        // "trouble", so every technician schedule needs a category. Because the row is hidden, the
        // reset in the listener above never runs for them.
        if(sessionManager.get_type_user().equals("teknisi")){
            lyt_schedule_type.setVisibility(View.GONE);
            schedule_type = "trouble";
            lyt_category.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Id of the chosen trouble category. Only the category dropdown sets it, and it is reset to
     * null whenever the schedule type is picked.
     */
    String category_id;
    /**
     * list_category holds the names shown and category_id_dt the ids at the same index. Both are
     * replaced wholesale on every successful load.
     */
    String[] list_category, category_id_dt;
    /**
     * Loads the trouble categories with the stored token and fills the category dropdown. Retry
     * buttons call get_category again, which re-shows the loading dialog and sends a fresh
     * request. A 401 refreshes the token first.
     */
    private void get_category() {
        dialogLoading.show();
        // Connect.url must form a valid http or https URL, since HttpUrl.parse returns null
        // otherwise and newBuilder would then throw. No query parameters are added, so url is urlx
        // in normalised form.
        String urlx = Connect.url+"/trcategory";
        HttpUrl.Builder urlBuilder = HttpUrl.parse(urlx).newBuilder();
        String url = urlBuilder.build().toString();
        // Connect.getDataToken returns a Call that has not run yet. enqueue runs it on an OkHttp
        // worker thread, so every callback below moves to the UI thread through runOnUiThread
        // before touching views.
        Call connectx = Connect.getDataToken(url, ActivityFormSchedule.this);
        connectx.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ActivityFormSchedule.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ActivityFormSchedule.this, R.style.AlertDialogCustom));
                        builder.setTitle("Informasi");
                        builder.setMessage(R.string.msg_no_internet);
                        builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                get_category();
                                return;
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
                // A response body can be read only once. It is read here on the worker thread, and
                // this one string serves every branch below.
                final String json = response.body().string();
                Log.d("devlog", json);
                try {
                    // isSuccessful is true for status codes 200 through 299.
                    if (response.isSuccessful()) {
                        ActivityFormSchedule.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    dialogLoading.dismiss();
                                    // A success body must be a JSON array of objects, each with
                                    // trcategory_name and trcategory_id. For
                                    // [{"trcategory_id":"4","trcategory_name":"A"}] the dropdown
                                    // shows "A", and picking it sets category_id to "4".
                                    JSONArray j_data = new JSONArray(json);
                                    list_category = new String[j_data.length()];
                                    category_id_dt = new String[j_data.length()];
                                    // Both arrays are filled at the same index, so a dropdown
                                    // position maps straight to its id.
                                    for (int i = 0;i < j_data.length(); i++){
                                        JSONObject jo_data = j_data.getJSONObject(i);
                                        list_category[i] = jo_data.getString("trcategory_name");
                                        category_id_dt[i] = jo_data.getString("trcategory_id");
                                    }
                                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(ActivityFormSchedule.this, R.layout.select_text, list_category);
                                    spinner_category.setAdapter(adapter);
                                    spinner_category.setInputType(InputType.TYPE_NULL);
                                    spinner_category.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            category_id = category_id_dt[position];
                                        }
                                    });
                                } catch (JSONException e) {
                                    // A malformed success body is only logged. The dropdown keeps
                                    // its previous adapter, or none on the first load, and the
                                    // loading dialog is already dismissed.
                                    Log.e("error", e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        // A 500 body is either JSON carrying messages or not JSON at all.
                        // Helper.isJSONValid chooses between toasts and a retry dialog.
                        if (response.code() == 500) {
                            ActivityFormSchedule.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogLoading.dismiss();
                                    if(Helper.isJSONValid(json)){
                                        try {
                                            // Expects {"message": {key: [text, ...]}} and shows
                                            // one error toast per text, key by key and then in
                                            // array order. For {"message":{"date":["a","b"]}} two
                                            // toasts appear, "a" then "b".
                                            JSONObject jsonObject = new JSONObject(json);
                                            JSONObject message = jsonObject.getJSONObject("message");
                                            Iterator<String> iter = message.keys();
                                            while (iter.hasNext()) {
                                                String key = iter.next();
                                                JSONArray jsonArray = message.getJSONArray(key);
                                                for (int i = 0; i < jsonArray.length(); i++) {
                                                    String value = jsonArray.getString(i);
                                                    Toasty.error(ActivityFormSchedule.this, value, Toast.LENGTH_SHORT, true).show();
                                                }
                                            }
                                        } catch (JSONException e) {
                                            // A 500 body that is JSON but not in this shape is
                                            // only printed, and no toast or dialog follows.
                                            e.printStackTrace();
                                        }
                                    }else {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ActivityFormSchedule.this, R.style.AlertDialogCustom));
                                        builder.setTitle("Informasi");
                                        builder.setMessage(R.string.msg_server_error);
                                        builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                get_category();
                                                return;
                                            }
                                        });
                                        AlertDialog dialog = builder.create();
                                        dialog.setCancelable(false);
                                        dialog.show();
                                    }
                                }
                            });
                        } else {
                            // A 401 triggers a token refresh and then a fresh get_category() call.
                            // If the refresh itself is rejected, the user is logged out. If it
                            // fails at network level, the no-internet retry dialog is shown.
                            if (response.code() == 401) {
                                ActivityFormSchedule.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Call connect = Connect.refreshToken(ActivityFormSchedule.this);
                                        connect.enqueue(new Callback() {
                                            @Override
                                            public void onFailure(Call call, IOException e) {
                                                ActivityFormSchedule.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ActivityFormSchedule.this, R.style.AlertDialogCustom));
                                                        builder.setTitle("Informasi");
                                                        builder.setMessage(R.string.msg_no_internet);
                                                        builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                get_category();
                                                                return;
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
                                                Log.d("DEVLOG2", String.valueOf(response.code()));
                                                if (response.isSuccessful()) {
                                                    ActivityFormSchedule.this.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                JSONObject jsonObject = new JSONObject(json);
                                                                // The new access token sits at token.access_token.
                                                                // It is saved before get_category reruns, so the
                                                                // repeated request carries it.
                                                                sessionManager.refresh_token(jsonObject.getJSONObject("token").getString("access_token"));
                                                                get_category();
                                                            } catch (JSONException e) {
                                                                // If the refresh body lacks that path, the error is
                                                                // only printed and get_category is not rerun.
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    // Any refresh response outside 200–299, not only
                                                    // another 401, ends the session.
                                                    ActivityFormSchedule.this.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            sessionManager.logoutUser(ActivityFormSchedule.this);
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                });
                            } else {
                                // This parse runs on the network thread. A non-JSON body throws
                                // into the outer catch, which offers a retry.
                                final JSONObject jo = new JSONObject(json);
                                ActivityFormSchedule.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            dialogLoading.dismiss();
                                            // Any status other than 2xx, 500 and 401 lands here
                                            // and shows the body's "message" string. If that key
                                            // is missing, the exception is only printed after the
                                            // loading dialog is gone.
                                            Toasty.error(ActivityFormSchedule.this, jo.getString("message"), Toast.LENGTH_SHORT, true).show();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    }
                }catch (Exception e){
                    // This catch receives only what the worker thread throws inside the try, which
                    // is the JSONObject parse for the remaining status codes. Exceptions inside
                    // posted runnables happen later on the UI thread and never reach it.
                    ActivityFormSchedule.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialogLoading.dismiss();
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ActivityFormSchedule.this, R.style.AlertDialogCustom));
                            builder.setTitle("Informasi");
                            builder.setMessage(R.string.msg_server_error);
                            builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    get_category();
                                    return;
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
     * Builds the form from the field values at call time and posts it with the token to
     * /schedule/store/data. Every retry therefore sends whatever the form holds at that moment.
     * schedule_type must be non-null, which the save handler checks before calling this.
     */
    public void store(){
        dialogLoading.show();
        // The date text is converted from the picker's display format to the server's form by
        // Helper.date_formatServer.
        String sc_date = Helper.date_formatServer(txt_schedule_date.getText().toString(),txt_schedule_date.getDateFormat());
        RequestBody requestBody;
        // The trouble body has seven fields, including trcategory_id. The install body has the
        // other six, and user_id in both is the technician id delivered with the customer choice.
        if(schedule_type.equals("trouble")){
            requestBody = new FormBody.Builder()
                    .add("customer_id", customer_id)
                    .add("trcategory_id", category_id)
                    .add("user_id", teknisi_id)
                    .add("item_id", item_id)
                    .add("schedule_priority", priority)
                    .add("schedule_date", sc_date)
                    .add("schedule_type", schedule_type)
                    .build();
        }else {
            requestBody = new FormBody.Builder()
                    .add("customer_id", customer_id)
                    .add("user_id", teknisi_id)
                    .add("item_id", item_id)
                    .add("schedule_priority", priority)
                    .add("schedule_date", sc_date)
                    .add("schedule_type", schedule_type)
                    .build();
        }
        // postDataToken receives the body, the path and this activity. As in get_category, the
        // callbacks run on a worker thread.
        Call connectx = Connect.postDataToken(requestBody, "/schedule/store/data", this);
        connectx.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network-level failure. The retry runs store again, which rebuilds the body from
                // the current form.
                ActivityFormSchedule.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ActivityFormSchedule.this, R.style.AlertDialogCustom));
                        builder.setTitle("Informasi");
                        builder.setMessage(R.string.msg_no_internet);
                        builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                store();
                                return;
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
                // The body is read once here and shared by every branch, as in get_category.
                final String json = response.body().string();
                Log.d("devlog", json);
                try {
                    if (response.isSuccessful()) {
                        // Parsed on the worker thread: a non-JSON body or a missing "success" key
                        // throws into the outer catch, which offers a retry.
                        final JSONObject jo = new JSONObject(json);
                        // On success a toast shows the server's message, and the back dispatcher
                        // returns from the form, by default finishing this screen.
                        if(jo.getBoolean("success")) {
                            ActivityFormSchedule.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        dialogLoading.dismiss();
                                        Toasty.success(ActivityFormSchedule.this, jo.getString("message"), Toast.LENGTH_SHORT).show();
                                        getOnBackPressedDispatcher().onBackPressed();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }else {
                            // A 2xx reply can still refuse the schedule. Its message appears as a
                            // warning, and the form stays open for editing.
                            ActivityFormSchedule.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        dialogLoading.dismiss();
                                        Toasty.warning(ActivityFormSchedule.this, jo.getString("message"), Toast.LENGTH_SHORT, true).show();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }else {
                        // Unlike get_category, a JSON 500 body here is read as a single "message"
                        // string, not as a map of lists.
                        if(response.code()==500){
                            ActivityFormSchedule.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogLoading.dismiss();
                                    if(Helper.isJSONValid(json)){
                                        try {
                                            JSONObject jo = new JSONObject(json);
                                            Toasty.warning(ActivityFormSchedule.this, jo.getString("message"), Toast.LENGTH_SHORT).show();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }else {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ActivityFormSchedule.this, R.style.AlertDialogCustom));
                                        builder.setTitle("Informasi");
                                        builder.setMessage(R.string.msg_server_error);
                                        builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                store();
                                                return;
                                            }
                                        });
                                        AlertDialog dialog = builder.create();
                                        dialog.setCancelable(false);
                                        dialog.show();
                                    }
                                }
                            });
                        }else {
                            // store refreshes the token on 403, whereas get_category does so on
                            // 401. A 401 here falls through to the logout branch below.
                            if(response.code()==403){
                                ActivityFormSchedule.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // After a successful refresh store reruns with the new
                                        // token. A refresh answered outside 200–299 logs out, and
                                        // a network failure shows a retry dialog.
                                        Call connect = Connect.refreshToken(ActivityFormSchedule.this);
                                        connect.enqueue(new Callback() {
                                            @Override
                                            public void onFailure(Call call, IOException e) {
                                                ActivityFormSchedule.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ActivityFormSchedule.this, R.style.AlertDialogCustom));
                                                        builder.setTitle("Informasi");
                                                        builder.setMessage(R.string.msg_no_internet);
                                                        builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                store();
                                                                return;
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
                                                Log.d("DEVLOG2", String.valueOf(response.code()));
                                                if (response.isSuccessful()) {
                                                    ActivityFormSchedule.this.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                JSONObject jsonObject = new JSONObject(json);
                                                                // Saved before store reruns so the new request
                                                                // carries the fresh token.
                                                                sessionManager.refresh_token(jsonObject.getJSONObject("token").getString("access_token"));
                                                                store();
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    ActivityFormSchedule.this.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            sessionManager.logoutUser(ActivityFormSchedule.this);
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                });
                            }else {
                                // A 422 shows the server's "message" as a warning and keeps the
                                // form. The parse runs on the UI thread, so a malformed body is
                                // only printed.
                                if(response.code()==422) {
                                    ActivityFormSchedule.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                JSONObject jo = new JSONObject(json);
                                                dialogLoading.dismiss();
                                                Toasty.warning(ActivityFormSchedule.this, jo.getString("message"), Toast.LENGTH_SHORT, true).show();
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }else {
                                    // The body is parsed before the logout is scheduled. If it is
                                    // not valid JSON, the exception goes to the outer catch, which
                                    // offers a retry instead of the logout.
                                    new JSONObject(json);
                                    // Every status left over, such as 401, 404 or other codes not
                                    // handled above, ends the session once the body has parsed as
                                    // JSON.
                                    ActivityFormSchedule.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                dialogLoading.dismiss();
                                                sessionManager.logoutUser(ActivityFormSchedule.this);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                }catch (Exception e){
                    // Reached from the worker-thread parses of the success body and of the
                    // leftover-status body. Its retry posts the schedule again with the current
                    // form values.
                    ActivityFormSchedule.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialogLoading.dismiss();
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ActivityFormSchedule.this, R.style.AlertDialogCustom));
                            builder.setTitle("Informasi");
                            builder.setMessage(R.string.msg_server_error);
                            builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    store();
                                    return;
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
}
