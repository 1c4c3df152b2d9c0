/*
 * Shows a picker that cannot be cancelled. It loads items from the server page by page, filtered
 * by customer when a customer id is given. The user can search and tick one item, and the dialog
 * hands that item's id and a display name to an InterfaceChoiceItem before closing. onCreate wires
 * the views and listeners and makes the first get_data(true) call. Search edits and scrolling to
 * the bottom call get_data again, which builds the list URL from page, customer_id and the search
 * text and sends it asynchronously. View updates from each reply run on the UI thread. Rows are
 * appended to the data list before the adapter is notified, and failures open retry dialogs that
 * call get_data with the same new_page flag. The page counter, the isLoading flag and the debounce
 * runnable are shared between the listeners and the reply handlers.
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
import com.zaldetia.asis.adapter.AdapterChoiceItem;
import com.zaldetia.asis.libs.Connect;
import com.zaldetia.asis.libs.Helper;
import com.zaldetia.asis.libs.SessionManager;
import com.zaldetia.asis.moduleInterface.InterfaceChoiceItem;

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

public class DialogChoiceItem extends Dialog {
    public Activity activity;

    EditText txt_search;
    Button btn_save, btn_cancel;
    DialogLoading dialogLoading;
    SessionManager sessionManager;
    /**
     * Pending debounced search request; it is kept so that the next keystroke can cancel it before
     * it runs.
     */
    Runnable runnable;
    /**
     * When customer_id is null, the list request leaves out the customer filter. item_id_choice is
     * the id of the item to show as already chosen, or null for none.
     */
    String customer_id, item_id_choice;

    private AdapterChoiceItem adapterChoiceItem;
    private RecyclerView list_equipment;
    /**
     * Row maps with the keys type (the item's type object as JSON text), item_id,
     * item_serial_number and choice ("1" for preselected, else "0").
     */
    private ArrayList<HashMap<String, String>> data = new ArrayList<>();
    private ProgressBar progress_list;
    private RelativeLayout lyt_no_data;
    private TextView txt1, txt2;
    /**
     * Set true once a page comes back with rows and false when a page comes back empty or the next
     * page is asked for; the scroll listener only asks for the next page while it is true.
     */
    private boolean isLoading = false;
    private boolean isOpen = false;
    /**
     * Debounce time in milliseconds between the last search edit and the request.
     */
    private final long delay = 500;
    /**
     * Page number sent in the next request. It is reset to 1 for a new search and raised by one
     * each time the scroll listener asks for more.
     */
    int page = 1;
    InterfaceChoiceItem interfaceChoiceItem;

    /**
     * Posting and removing the search runnable through this one handler is what lets a newer
     * keystroke cancel the older request.
     */
    private Handler handler = new Handler();

    /**
     * Only stores the arguments. Views are looked up and the first request is sent in onCreate,
     * which runs when the dialog is first shown.
     */
    public DialogChoiceItem(Activity activity, String customer_id,String item_id_choice, InterfaceChoiceItem interfaceChoiceItem) {
        super(activity);
        this.activity = activity;
        this.interfaceChoiceItem = interfaceChoiceItem;
        this.customer_id = customer_id;
        this.item_id_choice = item_id_choice;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_choice_item);
        // Back press and outside taps are ignored, so only the Cancel button or a successful Save
        // closes the dialog.
        setCancelable(false);

        txt_search = findViewById(R.id.txt_search);
        sessionManager = new SessionManager(activity);

        btn_save = findViewById(R.id.btn_save);
        btn_cancel = findViewById(R.id.btn_cancel);
        dialogLoading = new DialogLoading(activity);
        list_equipment = findViewById(R.id.list_equpiment);
        data = new ArrayList<>();
        progress_list = findViewById(R.id.progress_list);
        lyt_no_data = findViewById(R.id.lyt_no_data);

        txt1 = lyt_no_data.findViewById(R.id.txt_1);
        txt2 = lyt_no_data.findViewById(R.id.txt_2);

        txt1.setText("Information");
        txt2.setText("Data not found");

        // The adapter gets the same list object that get_data later clears and appends to before
        // calling notifyDataSetChanged.
        adapterChoiceItem = new AdapterChoiceItem(activity, data);
        // A one-column grid lays rows out like a vertical list. GridLayoutManager extends
        // LinearLayoutManager, which is why the scroll listener can cast to it.
        list_equipment.setLayoutManager(new GridLayoutManager(activity, 1));
        list_equipment.setAdapter(adapterChoiceItem);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first checked row is used, so if the adapter reports several, the rest
                // are ignored.
                if(adapterChoiceItem.getCheckedData().size() < 1){
                    Toasty.warning(activity, "No Item choice", Toast.LENGTH_SHORT).show();
                }else{
                    String item_id = adapterChoiceItem.getCheckedData().get(0).get("item_id");
                    // The display name joins three parts: what Helper.parse_from_object returns
                    // for intype_name from the stored type JSON, a space, and the item id, all
                    // taken from the same first checked row.
                    String item_name = Helper.parse_from_object("intype_name", adapterChoiceItem.getCheckedData().get(0).get("type")) + " " + adapterChoiceItem.getCheckedData().get(0).get("item_id");
                    // The callback runs before dismiss, while the dialog is still showing.
                    interfaceChoiceItem.submit_item(item_id, item_name);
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
                // Each edit cancels the request still waiting from the previous edit, so only the
                // last edit within the delay triggers a search. Example: typing "ab" with 200 ms
                // between keys cancels the search for "a" and sends one request for "ab" 500 ms
                // after the b.
                if (runnable != null)
                    handler.removeCallbacks(runnable);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A search always goes through get_data(true), so it restarts at page 1 and hides
                // the current list until the reply comes.
                runnable = () -> get_data(true);
                handler.postDelayed(runnable, delay);
            }
        });

        list_equipment.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (isLoading) {
                    // Fires when the last row is fully visible. isLoading goes false until the
                    // page's reply, so scrolling again asks for no page while one is in flight.
                    if (layoutManager != null && layoutManager.findLastCompletelyVisibleItemPosition() == data.size() - 1) {
                        //bottom of list!
                        isLoading = false;
                        // Example: after page 1 returns rows, reaching its last row sets page to
                        // 2, and that page's rows are appended below page 1's.
                        page ++;
                        get_data(false);
                    }
                }
            }
        });

        // First load, made when the dialog is created with an empty search box.
        get_data(true);

    }

    /**
     * Requests one page of the item list and updates the views from the reply. With new_page true
     * it restarts at page 1, hides the list while loading and later replaces the rows. With
     * new_page false it keeps the current rows visible beside the progress bar and appends the
     * next page. Every retry button and the token refresh call it again with the same flag, so a
     * repeated request keeps its reset-or-append mode.
     */
    private void get_data(boolean new_page){

        if(new_page){
            page = 1;
            list_equipment.setVisibility(View.GONE);
            progress_list.setVisibility(View.VISIBLE);
            lyt_no_data.setVisibility(View.GONE);

        }else{
            list_equipment.setVisibility(View.VISIBLE);
            progress_list.setVisibility(View.VISIBLE);
            lyt_no_data.setVisibility(View.GONE);

        }
        // Uri.encode percent-encodes the search text so that spaces and symbols in it do not break
        // the query. customer_id is inserted as it is.
        String urlx = Connect.url + "/item/list?page=" + page
                + "&&customer_id=" + customer_id
                + "&&search=" + Uri.encode(txt_search.getText().toString());
        // With no customer id the customer parameter is dropped. For example, page 2 and search
        // "pump" give .../item/list?page=2&&search=pump.
        if(customer_id == null){
             urlx = Connect.url + "/item/list?page=" + page
                    + "&&search=" + Uri.encode(txt_search.getText().toString());
        }

        final HttpUrl.Builder urlBuilder = HttpUrl.parse(urlx).newBuilder();
        String url = urlBuilder.build().toString();

        // enqueue sends the call on OkHttp's background threads, so every callback below switches
        // to the UI thread with runOnUiThread before touching views or the data list.
        final Call connectx = Connect.getDataToken(url, activity);
        connectx.enqueue(new Callback() {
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
                // The body is read once here and kept as a string, since every branch below,
                // including the status-code ones, needs it.
                final String json = response.body().string();
                Log.d("tindha",json);
                try {
                    if (response.isSuccessful()) {
                        final JSONObject jo = new JSONObject(json);
                        // A 2xx reply still carries its own success flag. When that flag is false,
                        // the server's message is shown as an error toast below.
                        if (jo.getBoolean("success")) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        isOpen = true;

                                        JSONArray j_data = jo.getJSONArray("data");
                                        // A new search drops the old rows before the new page's
                                        // rows are added; a next-page reply keeps them.
                                        if(new_page){
                                            data.clear();
                                        }

                                        if(j_data.length() > 0){
                                            isLoading = true;

                                            for (int i = 0; i < j_data.length(); i++) {

                                                JSONObject jsonObject = j_data.getJSONObject(i);

                                                HashMap<String, String> map = new HashMap<>();
                                                // The type object is stored as its JSON text because
                                                // the row map holds only strings. Save reads it back
                                                // through Helper.parse_from_object.
                                                map.put("type", jsonObject.getJSONObject("type").toString());
                                                map.put("item_id", jsonObject.getString("item_id"));
                                                map.put("item_serial_number", jsonObject.getString("item_serial_number"));

                                                // Only the row whose item_id equals item_id_choice
                                                // starts as chosen. Example: item_id_choice "7"
                                                // gives choice "1" to the row with item_id "7" and
                                                // "0" to all the others. A null item_id_choice
                                                // leaves every row at "0".
                                                String choice = "0";
                                                if(item_id_choice != null){
                                                    if(item_id_choice.equals(jsonObject.getString("item_id"))){
                                                        choice = "1";
                                                    }
                                                }

                                                map.put("choice", choice);

                                                data.add(map);
                                            }

                                            progress_list.setVisibility(View.GONE);
                                            list_equipment.setVisibility(View.VISIBLE);
                                            // The adapter is notified once, after the whole page
                                            // has been added.
                                            adapterChoiceItem.notifyDataSetChanged();

                                        }else{
                                            isLoading = false;
                                            // An empty first page shows the no-data layout, and
                                            // the list itself stays hidden from the start of this
                                            // call. An empty later page only hides the spinner and
                                            // keeps the rows already loaded.
                                            if(new_page){
                                                progress_list.setVisibility(View.GONE);
                                                lyt_no_data.setVisibility(View.VISIBLE);
                                            }else{
                                                progress_list.setVisibility(View.GONE);
                                            }

                                        }
                                    } catch (JSONException e) {
                                        // If any row lacks type, item_id or item_serial_number,
                                        // the loop ends here. Rows added before it stay in data,
                                        // and the views are not updated.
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
                                        // The server's message text is shown and data is left
                                        // unchanged.
                                        progress_list.setVisibility(View.GONE);
                                        Toasty.error(activity, jo.getString("message"), Toast.LENGTH_SHORT, true).show();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    } else {

                        // A 500 reply is reported in one of two ways, depending on whether its
                        // body is JSON.
                        if (response.code() == 500) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progress_list.setVisibility(View.GONE);
                                    // The message field is expected to be an object whose values
                                    // are arrays of strings, and each string gets its own toast.
                                    // Example: {"message":{"search":["too long"]}} shows one
                                    // toast, "too long".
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
                                        // A 500 body that is not JSON offers the same server-error
                                        // retry as the outer catch.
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
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // On a 401 the token is refreshed and the same request is sent
                                    // again. If the refresh is rejected the user is logged out; if
                                    // it fails at network level the no-internet retry dialog shows.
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
                                            // the body carries the new access token, so only the status is logged
                                            Log.d("TINDHA2", String.valueOf(response.code()));
                                            if (response.isSuccessful()) {
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            final JSONObject jsonObject = new JSONObject(json);
                                                            // The new access token is saved through
                                                            // sessionManager first, and then the same request is
                                                            // repeated with the same new_page flag.
                                                            sessionManager.refresh_token(jsonObject.getJSONObject("token").getString("access_token"));
                                                            get_data(new_page);
                                                        } catch (JSONException e) {
                                                            // If the refresh reply lacks token.access_token, the
                                                            // code neither retries nor logs the user out.
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                            }else {
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // A rejected refresh ends the session through
                                                        // sessionManager instead of retrying.
                                                        sessionManager.logoutUser(activity);
                                                    }
                                                });

                                            }
                                        }
                                    });
                                }
                            });


                        } else {
                            // Any other status expects a JSON body with a "message" field; if it
                            // cannot be parsed, the outer catch offers the server-error retry
                            // dialog.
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
                    // Reached when parsing fails in the branches above, such as a success or
                    // other-status body that is not JSON or one missing the success flag. It hides
                    // the spinner and offers a retry with the same new_page flag.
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
