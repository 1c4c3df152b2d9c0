/*
 * Shows a non-cancelable, searchable, paged list of item types fetched from the server and returns
 * the checked type's id and name to the caller. Search edits are debounced by 500 ms and restart
 * loading at page 1, while scrolling to the last row asks for the next page through
 * get_data(false). get_data builds the request from the shared page field and the search text,
 * sends it through Connect, and from the OkHttp callback thread posts every view change back to
 * the activity's UI thread. The page field, the isLoading flag and the data list shared with the
 * adapter carry state between loads. A 401 refreshes the token and repeats the same load.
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zaldetia.asis.R;
import com.zaldetia.asis.adapter.AdapterChoiceType;
import com.zaldetia.asis.libs.Connect;
import com.zaldetia.asis.libs.Helper;
import com.zaldetia.asis.libs.SessionManager;
import com.zaldetia.asis.moduleInterface.InterfaceChoiceType;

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

public class DialogChoiceType extends Dialog {
    public  Activity activity;
    private RecyclerView list_type;
    private ArrayList<HashMap<String,String>> data = new ArrayList<>();
    private RelativeLayout lyt_no_data;
    private TextView txt1,txt2;
    private AdapterChoiceType adapterChoiceType;
    /**
     * Set to true after a page that returned rows. It is cleared by an empty page, or by the
     * scroll listener as it starts the next page, so it gates paging.
     */
    private boolean isLoading = false;
    private boolean isOpen = false;
    private ProgressBar progress_list;
    /**
     * One-based page number sent as the page parameter. get_data(true) resets it to 1, and the
     * scroll listener adds one before each further page.
     */
    int page  = 1;
    SessionManager sessionManager;
    Button btn_save;
    Button btn_cancel;
    DialogLoading dialogLoading;
    EditText txt_search;
    InterfaceChoiceType interfaceChoiceType;
    /**
     * Id of the type to preselect as rows arrive; null leaves every row unchecked.
     */
    String type_id_choice;
    /**
     * The handler, runnable and delay debounce the search box: a load starts only after 500 ms
     * with no further edits.
     */
    private  Handler handler = new Handler();
    private Runnable runnable;
    private final long delay = 500;

    public DialogChoiceType(Activity activity, String type_id_choice,InterfaceChoiceType interfaceChoiceType) {
        super(activity);
        this.activity = activity;
        this.interfaceChoiceType = interfaceChoiceType;
        this.type_id_choice = type_id_choice;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_choice_item);
        setCancelable(false);

        txt_search = findViewById(R.id.txt_search);

        this.sessionManager = new SessionManager(activity);
        this.btn_save = findViewById(R.id.btn_save);
        this.btn_cancel = findViewById(R.id.btn_cancel);
        this.dialogLoading = new DialogLoading(activity);
        this.list_type = findViewById(R.id.list_equpiment);
        // The new list replaces the field before the adapter is built, so clearing or appending to
        // data is what the adapter shows after notifyDataSetChanged.
        this.data = new ArrayList<>();
        this.progress_list = findViewById(R.id.progress_list);
        this.lyt_no_data = findViewById(R.id.lyt_no_data);
        this.txt1 = lyt_no_data.findViewById(R.id.txt_1);
        this.txt2 = lyt_no_data.findViewById(R.id.txt_2);
        this.txt1.setText("Information");
        this.txt2.setText("Data not found");
        this.adapterChoiceType = new AdapterChoiceType(activity,data);
        // GridLayoutManager extends LinearLayoutManager, so the cast in the scroll listener
        // succeeds.
        this.list_type.setLayoutManager(new GridLayoutManager(activity, 1));
        this.list_type.setAdapter(adapterChoiceType);


        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing checked, a warning toast is shown and the dialog stays open.
                if (adapterChoiceType.getCheckedData().size()<1){
                    Toasty.warning(activity,"No Item choice",Toast.LENGTH_SHORT).show();
                }else{
                    // Only the first checked row counts. Its intype_id and intype_name keys are
                    // the ones get_data writes into each row.
                    String type_id = adapterChoiceType.getCheckedData().get(0).get("intype_id");
                    String type_name = adapterChoiceType.getCheckedData().get(0).get("intype_name");
                    interfaceChoiceType.submit_type(type_id,type_name);
                    dismiss();
                }
            }
        });

        txt_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Cancels the load still waiting from an earlier edit, so only the latest edit
                // leaves a request scheduled.
                if (runnable != null) {
                    handler.removeCallbacks(runnable);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: typing "ab" quickly posts a load after "a", removes it when "b" arrives
                // and posts a new one, so one request with search "ab" starts 500 ms after the
                // last key. The runnable reads the search text when it runs, not when it is
                // posted.
                runnable = () -> get_data(true);
                handler.postDelayed(runnable, delay);
            }
        });

        this.list_type.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager)
                        recyclerView.getLayoutManager();
                // isLoading stays true only while the last page returned rows and no next page is
                // in flight, so reaching the bottom asks for one page at a time until an empty
                // page arrives.
                if (isLoading && linearLayoutManager != null && linearLayoutManager.findLastCompletelyVisibleItemPosition() == data
                        .size() - 1) {
                    //bottom of list!
                    isLoading = false;
                    // The page is advanced before the request, so a retry from an error dialog
                    // reloads this same page.
                    page = page+1;
                    get_data(false);
                }
            }
        });
        /*-- logic loading --*/
        get_data(true);
    }

    /**
     * Loads a page of item types matching the search text; a new page restarts from page 1
     */
    private void get_data(boolean new_page){
        // A new search hides the list and shows only the spinner. A next page keeps the current
        // rows visible under the spinner. Both hide the empty-state layout.
        if(new_page) {
            this.page = 1;
            this.list_type.setVisibility(View.GONE);
            this.progress_list.setVisibility(View.VISIBLE);
            this.lyt_no_data.setVisibility(View.GONE);
        }else{
            this.list_type.setVisibility(View.VISIBLE);
            this.progress_list.setVisibility(View.VISIBLE);
            this.lyt_no_data.setVisibility(View.GONE);
        }

        // The search text is URI-encoded; HttpUrl.parse returns null, failing newBuilder, if the
        // string is not a valid URL.
        String urlWithParams = Connect.url + "/item/type/list?page=" + page + "&&search="+Uri.encode(txt_search.getText().toString());
        HttpUrl.Builder urlBuilder = HttpUrl.parse(urlWithParams).newBuilder();
        String url = urlBuilder.build().toString();
        // enqueue runs the call off the UI thread, and both callbacks arrive on an OkHttp worker
        // thread, so every view change below is wrapped in runOnUiThread.
        Call connectCall = Connect.getDataToken(url,activity);
        connectCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure shows a non-cancelable dialog whose button repeats the load
                // with the same new_page flag and the current page.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity,
                                R.style.AlertDialogCustom));
                        builder.setTitle("Informasi");
                        builder.setMessage(R.string.msg_no_internet);
                        builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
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
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read once, before any branch, because an OkHttp response body can be
                // consumed only once; every branch below reuses this string.
                String json = response.body().string();
                Log.d("debug_tag",json);
                try {
                    // A 2xx status with success true fills the list, and one with success false
                    // shows the server message. A 500 shows field errors or a retry dialog, a 401
                    // refreshes the token, and any other status shows its message.
                    if (response.isSuccessful()){
                        JSONObject jo = new JSONObject(json);
                        // jo is parsed here on the worker thread and is then read by the UI
                        // runnables below.
                        if (jo.getBoolean("success")){
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        isOpen = true;
                                        JSONArray j_data = jo.getJSONArray("data");

                                        // A new search drops the old rows before appending; a next
                                        // page appends after them.
                                        if(new_page) {
                                            data.clear();
                                        }

                                        // Example: page 2 with three rows appends them after page
                                        // 1 and sets isLoading, so reaching the bottom asks for
                                        // page 3. An empty page 3 then clears isLoading and stops
                                        // paging.
                                        if (j_data.length()>0){
                                            isLoading = true;
                                            for (int i=0;i<j_data.length();i++){
                                                JSONObject jsonObject = j_data.getJSONObject(i);
                                                HashMap<String,String> map = new HashMap<>();
                                                map.put("intype_id",jsonObject.getString("intype_id"));
                                                map.put("intype_name",jsonObject.getString("intype_name"));

                                                // choice is "1" only for the row whose intype_id
                                                // equals type_id_choice, which lets the adapter show
                                                // the caller's current type as checked.
                                                String choice = "0";
                                                if(type_id_choice != null) {
                                                    if(type_id_choice.equals(jsonObject.getString("intype_id"))) {
                                                        choice = "1";
                                                    }
                                                }
                                                map.put("choice",choice);
                                                /*--  adding map to data array list --*/
                                                data.add(map);
                                            }

                                            /*-- updating adapter --*/
                                            progress_list.setVisibility(View.GONE);
                                            list_type.setVisibility(View.VISIBLE);
                                            adapterChoiceType.notifyDataSetChanged();
                                        }else{
                                            // An empty first page shows the "Data not found"
                                            // layout while the list stays hidden from
                                            // get_data(true). An empty later page only removes the
                                            // spinner and keeps the rows already shown.
                                            isLoading = false;
                                            if(new_page) {
                                                progress_list.setVisibility(View.GONE);
                                                lyt_no_data.setVisibility(View.VISIBLE);
                                            }else{
                                                progress_list.setVisibility(View.GONE);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        Log.e("error",e.getMessage());
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }else{
                            // When success is false, the server's message is shown as an error
                            // toast and the rows already shown are left unchanged.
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
                    }else if(response.code()==500){
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress_list.setVisibility(View.GONE);
                                // A JSON 500 body is handled as field errors; any other 500 body
                                // gets a retry dialog instead.
                                if (Helper.isJSONValid(json)){
                                    try {
                                        JSONObject json_object = new JSONObject(json);
                                        // message is read as an object whose keys each hold an
                                        // array of strings, and each string gets its own toast.
                                        // For example, {"message":{"search":["a","b"]}} shows two
                                        // error toasts.
                                        JSONObject message = json_object.getJSONObject("message");
                                        Iterator<String> iter = message.keys();
                                        while(iter.hasNext()){
                                            String key = iter.next();
                                            JSONArray json_array = message.getJSONArray(key);
                                            for(int i=0;i<json_array.length();i++){
                                                String value = json_array.getString(i);
                                                Toasty.error(activity, value, Toast.LENGTH_SHORT, true).show();
                                            }
                                        }
                                    }catch(JSONException e){
                                        e.printStackTrace();
                                    }
                                }else{
                                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity,
                                            R.style.AlertDialogCustom));
                                    builder.setTitle("Informasi");
                                    builder.setMessage(R.string.msg_server_error);
                                    builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            get_data(new_page);
                                        }
                                    });
                                    AlertDialog dialog = builder.create();
                                    dialog.setCancelable(false);
                                    dialog.show();
                                }
                            }
                        });
                    }else if(response.code()==401){
                        // The refresh is started from the UI thread, and its own callbacks again
                        // return to the UI thread through runOnUiThread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A 401 fetches a new access token and, on success, repeats the
                                // same load; a refused refresh logs the user out, one lost on the
                                // network offers a retry.
                                Call connectCall = Connect.refreshToken(activity);
                                connectCall.enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity,
                                                        R.style.AlertDialogCustom));
                                                builder.setTitle("Informasi");
                                                builder.setMessage(R.string.msg_no_internet);
                                                builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int which) {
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
                                    public void onResponse(Call call, Response response) throws IOException {
                                        String json = response.body().string();
                                        if (response.isSuccessful()){
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        JSONObject jsonObject = new JSONObject(json);
                                                        // The new token is read from token.access_token and
                                                        // stored. The load then repeats with the same
                                                        // new_page flag, so the list continues where the 401
                                                        // interrupted it.
                                                        sessionManager.refresh_token(jsonObject.getJSONObject("token").getString("access_token"));
                                                        get_data(new_page);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        }else{
                                            // Any non-2xx answer to the refresh ends the session
                                            // through logoutUser.
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    /*--  logout --*/
                                                    sessionManager.logoutUser(activity);
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        });
                    }else{
                        // Any other status is expected to carry a JSON "message"; a body that
                        // fails to parse ends in the catch below, which offers a retry.
                        JSONObject jo = new JSONObject(json);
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
                }catch (Exception e){
                    // Any exception in the branches above, such as a body without the expected
                    // JSON keys, hides the spinner and offers to retry the same load.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress_list.setVisibility(View.GONE);
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity,
                                    R.style.AlertDialogCustom));
                            builder.setTitle("Informasi");
                            builder.setMessage(R.string.msg_server_error);
                            builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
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
