/*
 * Runs a delayed, paged customer search. Typing restarts a 500 ms timer that reloads page 1, and
 * scrolling to the last row fetches the next page and appends it. get_data(new_page) shares the
 * page counter and the isLoading flag with the scroll listener; together they decide whether
 * scrolling may ask for more rows. A page with rows sets the flag, and an empty page clears it.
 * Replies are read on the OkHttp thread and applied through activity.runOnUiThread. A 401
 * refreshes the token through Connect, saves it in SessionManager and repeats the same load, and a
 * refused refresh logs out.
 */
package com.zaldetia.asis.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zaldetia.asis.R;
import com.zaldetia.asis.adapter.AdapterChoiceCustomer;
import com.zaldetia.asis.libs.Connect;
import com.zaldetia.asis.libs.Helper;
import com.zaldetia.asis.libs.SessionManager;
import com.zaldetia.asis.moduleInterface.InterfaceChoiceCustomer;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog that lists the customers page by page from the server, filtered by a search box, and
 * hands the checked customer with its teknisi back through InterfaceChoiceCustomer.submit.
 */
public class DialogChoiceCustomer extends Dialog {
    /**
     * Context for views, toasts, alert dialogs and the session. Every network callback sends its
     * view work back through this activity's runOnUiThread.
     */
    public Activity activity;

    EditText txt_search;
    Button btn_save, btn_cancel;
    SessionManager sessionManager;
    /**
     * The search load waiting to run. It is kept so the next text change can cancel it before it
     * fires.
     */
    Runnable runnable;
    /**
     * Id of the customer already chosen, or null. A row whose customer_id equals it gets "choice"
     * "1" and every other row gets "0"; null marks no row.
     */
    String customer_id_choice;

    private AdapterChoiceCustomer adapterChoiceCustomer;
    private RecyclerView list_customer;
    private ArrayList<HashMap<String, String>> data = new ArrayList<>();
    private ProgressBar progress_list;
    private RelativeLayout lyt_no_data;
    private TextView txt1, txt2;
    /**
     * Set after a page returns rows. Cleared when a page comes back empty and just before a
     * next-page load starts, so scrolling starts one next-page load at a time and paging stops
     * after the last page.
     */
    private boolean isLoading = false;
    /**
     * Time in milliseconds between the last text change and the search request.
     */
    private final long delay = 500;
    /**
     * Page number for the next request. get_data(true) resets it to 1, and the scroll listener
     * raises it by one before each next-page load.
     */
    int page = 1;
    InterfaceChoiceCustomer interfaceChoiceCustomer;

    /**
     * Built together with the dialog, so it posts search loads to the looper of the thread that
     * creates the dialog. The loads touch views, so that must be the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * Keeps the preselected id and the callback. Views, the session and the first load wait for
     * onCreate.
     */
    public DialogChoiceCustomer(Activity activity, String customer_id_choice, InterfaceChoiceCustomer interfaceChoiceCustomer) {
        super(activity);
        this.activity = activity;
        this.interfaceChoiceCustomer = interfaceChoiceCustomer;
        this.customer_id_choice = customer_id_choice;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_choice_customer);
        // The dialog closes only through cancel, which reports nothing, or through a save with a
        // checked row, which calls submit first.
        setCancelable(false);

        txt_search = findViewById(R.id.txt_search);
        sessionManager = new SessionManager(activity);

        btn_save = findViewById(R.id.btn_save);
        btn_cancel = findViewById(R.id.btn_cancel);
        list_customer = findViewById(R.id.list_customer);
        // data is replaced here, before the adapter is built. get_data later clears or appends to
        // this same object.
        data = new ArrayList<>();
        progress_list = findViewById(R.id.progress_list);
        lyt_no_data = findViewById(R.id.lyt_no_data);

        txt1 = lyt_no_data.findViewById(R.id.txt_1);
        txt2 = lyt_no_data.findViewById(R.id.txt_2);

        txt1.setText("Information");
        txt2.setText("Data not found");

        adapterChoiceCustomer = new AdapterChoiceCustomer(activity, data);
        list_customer.setLayoutManager(new GridLayoutManager(activity, 1));
        list_customer.setAdapter(adapterChoiceCustomer);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing checked, a warning shows and the dialog stays open.
                if(adapterChoiceCustomer.getCheckedData().size() < 1){
                    Toasty.warning(activity, "No Customer choice", Toast.LENGTH_SHORT).show();
                }else{
                    // Only the first row from getCheckedData is submitted, whatever the number of
                    // checked rows.
                    HashMap<String, String> customer = adapterChoiceCustomer.getCheckedData().get(0);
                    // "teknisi" is the customer's teknisi as JSON text.
                    interfaceChoiceCustomer.submit(customer.get("customer_id"), customer.get("customer_name"),
                            Helper.parse_from_object("user_id", customer.get("teknisi")),
                            Helper.parse_from_object("user_fname", customer.get("teknisi")));
                    dismiss();
                }
            }
        });

        txt_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each change cancels the load queued by the change before it. For example, typing
                // "abc" with 100 ms between keys cancels the loads for "a" and "ab", and one load
                // for "abc" runs 500 ms after the last key.
                if (runnable != null)
                    handler.removeCallbacks(runnable);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The lambda reads the search box when it runs, not when it is queued.
                // get_data(true) starts again from page 1 and replaces the shown rows.
                runnable = () -> get_data(true);
                handler.postDelayed(runnable, delay);
            }
        });

        list_customer.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The cast holds because the GridLayoutManager set in onCreate extends
                // LinearLayoutManager.
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (isLoading) {
                    // Fires when the last loaded row is fully on screen; for example, with 20 rows
                    // loaded, that is position 19. isLoading is cleared first, so further scroll
                    // events cannot ask for the same page again while it loads.
                    if (layoutManager != null && layoutManager.findLastCompletelyVisibleItemPosition() == data.size() - 1) {
                        isLoading = false;
                        page ++;
                        get_data(false);
                    }
                }
            }
        });

        // First load: page 1 with the empty search text.
        get_data(true);

    }

    /**
     * Loads page "page" of the customers that match the search box. With new_page true, the
     * counter resets to 1 and the rows are replaced; with false, the shown rows stay and the reply
     * is appended.
     */
    private void get_data(boolean new_page){

        if(new_page){
            page = 1;
            list_customer.setVisibility(View.GONE);
            progress_list.setVisibility(View.VISIBLE);
            lyt_no_data.setVisibility(View.GONE);

        }else{
            // Next-page loads keep the list on screen and only add the spinner.
            list_customer.setVisibility(View.VISIBLE);
            progress_list.setVisibility(View.VISIBLE);
            lyt_no_data.setVisibility(View.GONE);

        }
        // Uri.encode percent-encodes the search text, so spaces and "&" cannot break the query;
        // for example, "pt a" becomes "pt%20a".
        String urlx = Connect.url + "/customer/list?page=" + page
                + "&search=" + Uri.encode(txt_search.getText().toString());

        // Passing the built string through HttpUrl only parses it and rebuilds it.
        final HttpUrl.Builder urlBuilder = HttpUrl.parse(urlx).newBuilder();
        String url = urlBuilder.build().toString();

        final Call connectx = Connect.getDataToken(url, activity);
        connectx.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Leaves the spinner up. The retry repeats with the same new_page. For a next-page
                // load the counter was already raised, so the same page is asked for again, and
                // isLoading stays false until that load succeeds.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialogCustom));
                        builder.setTitle("Informasi");
                        builder.setMessage(R.string.msg_no_internet);
                        builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                get_data(new_page);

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
                // The body is read once here, because OkHttp allows a single read and the
                // runnables below use the text later.
                final String json = response.body().string();
                Log.d("tindha",json);
                try {
                    if (response.isSuccessful()) {
                        // Parsing and the "success" check run on the worker thread. A 2xx body
                        // that is not JSON, or one without "success", jumps to the outer catch and
                        // its retry dialog.
                        final JSONObject jo = new JSONObject(json);
                        if (jo.getBoolean("success")) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {

                                        JSONArray j_data = jo.getJSONArray("data");
                                        // Only a fresh search drops the old rows; next pages are
                                        // appended after them.
                                        if(new_page){
                                            data.clear();
                                        }

                                        if(j_data.length() > 0){
                                            // Rows arrived, so another page may exist, and
                                            // scrolling to the end may now ask for it.
                                            isLoading = true;

                                            for (int i = 0; i < j_data.length(); i++) {

                                                JSONObject jsonObject = j_data.getJSONObject(i);

                                                HashMap<String, String> map = new HashMap<>();
                                                map.put("customer_id", jsonObject.getString("customer_id"));
                                                map.put("customer_name", jsonObject.getString("customer_name"));
                                                map.put("customer_logo", jsonObject.getString("customer_logo"));
                                                // The teknisi object is stored as JSON text, because
                                                // every map value is a String.
                                                map.put("teknisi", jsonObject.getJSONObject("teknisi").toString());

                                                String choice = "0";
                                                if(customer_id_choice != null){
                                                    if(customer_id_choice.equals(jsonObject.getString("customer_id"))){
                                                        choice = "1";
                                                    }
                                                }

                                                map.put("choice", choice);

                                                data.add(map);
                                            }

                                            progress_list.setVisibility(View.GONE);
                                            list_customer.setVisibility(View.VISIBLE);
                                            adapterChoiceCustomer.notifyDataSetChanged();

                                        }else{
                                            // An empty page stops paging until a later page with
                                            // rows sets the flag again. A fresh search with no
                                            // rows shows the empty layout; an empty next page only
                                            // hides the spinner and keeps the rows already shown.
                                            isLoading = false;
                                            if(new_page){
                                                progress_list.setVisibility(View.GONE);
                                                lyt_no_data.setVisibility(View.VISIBLE);
                                            }else{
                                                progress_list.setVisibility(View.GONE);
                                            }

                                        }
                                    } catch (JSONException e) {
                                        Log.e("error", e.getMessage());
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        progress_list.setVisibility(View.GONE);
                                        Toasty.error(activity, jo.getString("message"), Toast.LENGTH_SHORT, true).show();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    } else {

                        // A JSON 500 carries "message" as a map of field names to arrays of texts,
                        // and each text becomes its own toast. Any other 500 body offers a retry
                        // of the same load.
                        if (response.code() == 500) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progress_list.setVisibility(View.GONE);
                                    if (Helper.isJSONValid(json)) {
                                        try {
                                            JSONObject object = new JSONObject(json);
                                            JSONObject message = object.getJSONObject("message");

                                            Iterator<String> iter = message.keys();
                                            while (iter.hasNext()) {
                                                String key = iter.next();
                                                JSONArray jsonArray = message.getJSONArray(key);
                                                for (int i = 0; i < jsonArray.length(); i++) {
                                                    String value = jsonArray.getString(i);
                                                    Toasty.error(activity, value, Toast.LENGTH_SHORT, true).show();
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialogCustom));
                                        builder.setTitle("Informasi");
                                        builder.setMessage(R.string.msg_server_error);
                                        builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                get_data(new_page);

                                            }
                                        });
                                        AlertDialog dialog = builder.create();
                                        dialog.setCancelable(false);
                                        dialog.show();
                                    }
                                }
                            });

                        } else if (response.code() == 401) {
                            // A 401 means the token has expired: refresh it and repeat this same
                            // load, or log out when the refresh is refused.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The refresh is enqueued from the UI thread, but its
                                    // callbacks again run on a worker thread and post back through
                                    // runOnUiThread.
                                    Connect.refreshToken(activity).enqueue(new Callback() {
                                        @Override
                                        public void onFailure(Call call, IOException e) {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialogCustom));
                                                    builder.setTitle("Informasi");
                                                    builder.setMessage(R.string.msg_no_internet);
                                                    builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            get_data(new_page);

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
                                            final String json = response.body().string();
                                            Log.d("TINDHA2", String.valueOf(response.code()));
                                            if (response.isSuccessful()) {
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            final JSONObject jsonObject = new JSONObject(json);
                                                            sessionManager.refresh_token(jsonObject.getJSONObject("token").getString("access_token"));
                                                            // The repeat keeps new_page, so a next-page load
                                                            // fetches again the page that got the 401.
                                                            get_data(new_page);
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                            }else {
                                                // Any refresh reply outside 2xx logs the user out
                                                // instead of retrying, so a refused refresh cannot
                                                // loop.
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        sessionManager.logoutUser(activity);
                                                    }
                                                });

                                            }
                                        }
                                    });
                                }
                            });


                        } else {
                            // Other statuses show the body's "message". A body that is not JSON
                            // throws here and is caught below.
                            final JSONObject jo = new JSONObject(json);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        progress_list.setVisibility(View.GONE);
                                        Toasty.error(activity, jo.getString("message"), Toast.LENGTH_SHORT, true).show();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }

                    }
                } catch (Exception e) {
                    // Catches parse failures on the worker thread, hides the spinner and offers to
                    // run the same load again with the same new_page.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress_list.setVisibility(View.GONE);
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialogCustom));
                            builder.setTitle("Informasi");
                            builder.setMessage(R.string.msg_server_error);
                            builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    get_data(new_page);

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
