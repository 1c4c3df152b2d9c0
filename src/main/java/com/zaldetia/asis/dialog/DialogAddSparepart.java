/*
 * Shows a dialog that cannot be cancelled, loads the spare parts the user may add from the server
 * into a list, and posts the rows the adapter reports as checked back in one form field. onCreate
 * wires the views and buttons and starts get_data. The save button calls store only when at least
 * one row is checked. Both network methods read the reply on an OkHttp worker thread, keep the
 * body as one string and pass every view change to activity.runOnUiThread. When a token has
 * expired, each method refreshes it through Connect, saves the new access token in SessionManager
 * and calls itself again; if the refresh is refused, the user is logged out.
 */
package com.zaldetia.asis.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zaldetia.asis.R;
import com.zaldetia.asis.adapter.AdapterAddSparepart;
import com.zaldetia.asis.fragment.FragmentSparepart;
import com.zaldetia.asis.libs.Connect;
import com.zaldetia.asis.libs.Helper;
import com.zaldetia.asis.libs.SessionManager;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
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
 * Lists the spare parts the technician can add to the stock, each with plus and minus, and saves
 * those above zero; the page behind it (fragmentSparepart) is reloaded after a save.
 */
public class DialogAddSparepart extends Dialog {
    /**
     * Context for the views, toasts, alert dialogs and session. Every network callback also sends
     * its view work back through this activity's runOnUiThread, because OkHttp calls back off the
     * main thread.
     */
    public Activity activity;

    Button btn_save, btn_cancel;
    /**
     * Covers the screen while store is waiting for a reply. A retried store calls show again
     * before it sends, so each attempt starts with the spinner up.
     */
    DialogLoading dialogLoading;
    SessionManager sessionManager;
    /**
     * Told to reload after the server accepts a store, before this dialog closes; nothing else in
     * this dialog uses it.
     */
    private FragmentSparepart fragmentSparepart;
    private AdapterAddSparepart adapterAddSparepart;
    private RecyclerView list_sparepart;
    /**
     * Rows of "sparepart_id", "sparepart_name" and "sparepart_qty", all strings. get_data clears
     * and refills this same object instead of replacing it, so it is reassigned only in onCreate,
     * before the adapter is built.
     */
    private ArrayList<HashMap<String, String>> data = new ArrayList<>();
    private ProgressBar progress_list;
    private RelativeLayout lyt_no_data;
    private TextView txt1, txt2;

    /**
     * Only keeps the two references. Views, the session, the loading dialog and the adapter are
     * created in onCreate, so store and get_data work only after the dialog has been shown.
     */
    public DialogAddSparepart(Activity activity, FragmentSparepart fragmentSparepart) {
        super(activity);
        this.activity = activity;
        this.fragmentSparepart = fragmentSparepart;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android accepts requestWindowFeature only before setContentView, so these two calls must
        // stay ahead of it. The transparent background leaves the layout's own shape as the
        // visible frame.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_add_sparepart);
        // Back presses and taps outside do nothing, so the dialog closes only through the cancel
        // button or an accepted save.
        setCancelable(false);

        sessionManager = new SessionManager(activity);
        dialogLoading = new DialogLoading(activity);
        btn_save = findViewById(R.id.btn_save);
        btn_cancel = findViewById(R.id.btn_cancel);
        list_sparepart = findViewById(R.id.list_sparepart);
        progress_list = findViewById(R.id.progress_list);
        lyt_no_data = findViewById(R.id.lyt_no_data);
        // The two texts of the empty state are looked up inside lyt_no_data, not in the whole
        // dialog.
        txt1 = lyt_no_data.findViewById(R.id.txt_1);
        txt2 = lyt_no_data.findViewById(R.id.txt_2);

        txt1.setText("Information");
        txt2.setText("Data not found");

        data = new ArrayList<>();
        adapterAddSparepart = new AdapterAddSparepart(activity, data);
        // A grid with one column, so the rows stack like a vertical list.
        list_sparepart.setLayoutManager(new GridLayoutManager(activity, 1));
        list_sparepart.setAdapter(adapterAddSparepart);

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // store asks the adapter for the checked rows again when it builds the body. The
                // rows sent are the ones checked at that moment, and the same holds for each
                // retry.
                if (adapterAddSparepart.getCheckedData().size() < 1) {
                    Toasty.warning(activity, "No spare part chosen", Toast.LENGTH_SHORT).show();
                } else {
                    store();
                }
            }
        });

        // The list loads once for each onCreate. After that, only retry buttons and a token
        // refresh call get_data again.
        get_data();
    }

    /** Loads the spare parts that can be added, each starting at quantity 0. */
    private void get_data() {
        // Starts in the loading state: only the progress bar shows until a reply chooses between
        // the list and the empty layout.
        list_sparepart.setVisibility(View.GONE);
        progress_list.setVisibility(View.VISIBLE);
        lyt_no_data.setVisibility(View.GONE);

        // The request has no query, so the builder only parses and rebuilds the joined base URL
        // and path.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(Connect.url + "/sparepart/master").newBuilder();
        String url = urlBuilder.build().toString();
        // enqueue returns at once. The callbacks below run on an OkHttp worker thread, so none of
        // them may touch a view directly.
        Call connectx = Connect.getDataToken(url, activity);
        connectx.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure leaves the progress bar showing. The retry button calls
                // get_data, which resets all three views itself before sending again.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialogCustom));
                        builder.setTitle("Informasi");
                        builder.setMessage(R.string.msg_no_internet);
                        builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                get_data();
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
                // OkHttp lets a response body be read only once. The text is kept in this string
                // for every branch below, including the runnables that run later on the UI thread.
                final String json = response.body().string();
                Log.d("devlog", json);
                try {
                    // The branches are tried in order: 2xx, 500, 401, then any other status. Each
                    // status gets exactly one handler.
                    if (response.isSuccessful()) {
                        // The body is parsed here, on the worker thread. A 2xx body that is not
                        // JSON throws into the outer catch and ends in the server-error retry
                        // dialog.
                        final JSONObject jo = new JSONObject(json);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // A 2xx reply can still refuse the request with "success"
                                    // false. Its "message" is then shown as a toast, and both the
                                    // list and the empty layout stay hidden.
                                    if (!jo.getBoolean("success")) {
                                        progress_list.setVisibility(View.GONE);
                                        Toasty.error(activity, jo.getString("message"), Toast.LENGTH_SHORT, true).show();
                                        return;
                                    }
                                    JSONArray j_data = jo.getJSONArray("data");
                                    // Clearing first keeps a repeated load (after a retry or a
                                    // token refresh) from adding the same parts twice.
                                    data.clear();
                                    for (int i = 0; i < j_data.length(); i++) {
                                        JSONObject jsonObject = j_data.getJSONObject(i);
                                        HashMap<String, String> map = new HashMap<>();
                                        map.put("sparepart_id", jsonObject.getString("sparepart_id"));
                                        map.put("sparepart_name", jsonObject.getString("sparepart_name"));
                                        // Every row starts at quantity "0", whatever the server
                                        // holds. No quantity field from the reply is read.
                                        map.put("sparepart_qty", "0");
                                        data.add(map);
                                    }
                                    progress_list.setVisibility(View.GONE);
                                    // The count decides which view appears. For example, 3 parts
                                    // show the list with 3 rows, and 0 parts leave the list hidden
                                    // and show "Information" and "Data not found".
                                    if (j_data.length() > 0) {
                                        list_sparepart.setVisibility(View.VISIBLE);
                                        adapterAddSparepart.notifyDataSetChanged();
                                    } else {
                                        lyt_no_data.setVisibility(View.VISIBLE);
                                    }
                                } catch (JSONException e) {
                                    Log.e("error", e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else if (response.code() == 500) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress_list.setVisibility(View.GONE);
                                // A JSON 500 holds "message" as field names to arrays of texts, one
                                // toast each; any other body gets a retry dialog.
                                if (Helper.isJSONValid(json)) {
                                    try {
                                        JSONObject message = new JSONObject(json).getJSONObject("message");
                                        for (Iterator<String> iter = message.keys(); iter.hasNext(); ) {
                                            JSONArray jsonArray = message.getJSONArray(iter.next());
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                Toasty.error(activity, jsonArray.getString(i), Toast.LENGTH_SHORT, true).show();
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
                                        public void onClick(DialogInterface dialog, int which) {
                                            get_data();
                                        }
                                    });
                                    AlertDialog dialog = builder.create();
                                    dialog.setCancelable(false);
                                    dialog.show();
                                }
                            }
                        });
                    } else if (response.code() == 401) {
                        // A read with an expired token answers 401: refresh and load again, or log
                        // out when the refresh is refused.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The refresh is enqueued from the UI thread. Its callbacks still
                                // run on a worker thread and post their work back through
                                // runOnUiThread.
                                Connect.refreshToken(activity).enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        // The refresh failed at network level. The retry reloads
                                        // the whole list, which sends the old token again and may
                                        // pass through this refresh once more.
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialogCustom));
                                                builder.setTitle("Informasi");
                                                builder.setMessage(R.string.msg_no_internet);
                                                builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        get_data();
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
                                        // The refresh body is also read once, before its status is
                                        // checked.
                                        final String json = response.body().string();
                                        if (response.isSuccessful()) {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        JSONObject jsonObject = new JSONObject(json);
                                                        // Only "token.access_token" from the refresh reply
                                                        // is kept. get_data then builds the request again
                                                        // from the start.
                                                        sessionManager.refresh_token(jsonObject.getJSONObject("token").getString("access_token"));
                                                        get_data();
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        } else {
                                            // Any refresh reply outside 2xx ends the session
                                            // instead of trying again, so a refused refresh cannot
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
                        // Other statuses are expected to carry JSON with "message". A body that is
                        // not JSON throws here and is caught below as a server error.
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
                } catch (Exception e) {
                    // Catches parse failures from the branches that run on this worker thread.
                    // Errors inside the posted runnables are caught there and only logged.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress_list.setVisibility(View.GONE);
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialogCustom));
                            builder.setTitle("Informasi");
                            builder.setMessage(R.string.msg_server_error);
                            builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    get_data();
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
     * Sends the chosen parts as "sparepart", a JSON array of {sparepart_id, sparepart_qty}.
     * Success reloads the page and closes the dialog, 403 refreshes the token and sends again, 422
     * and JSON 500 replies show the server message, a non-JSON 500 or any reply that cannot be
     * read offers a retry, and any other status logs the user out.
     */
    public void store() {
        // The spinner is shown before the body is built, so every retry that enters here covers
        // the screen again.
        dialogLoading.show();
        JSONArray sparepart = new JSONArray();
        try {
            // Each checked row becomes one object with its string values. For example, part 7 with
            // quantity 2 and part 9 with quantity 1 give
            // [{"sparepart_id":"7","sparepart_qty":"2"},{"sparepart_id":"9","sparepart_qty":"1"}].
            for (HashMap<String, String> row : adapterAddSparepart.getCheckedData()) {
                sparepart.put(new JSONObject().put("sparepart_id", row.get("sparepart_id")).put("sparepart_qty", row.get("sparepart_qty")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The whole array is sent as the text of a single form field named "sparepart", not as a
        // JSON request body.
        RequestBody requestBody = new FormBody.Builder()
                .add("sparepart", sparepart.toString())
                .build();

        // Unlike the GET in get_data, postDataToken is given the path on its own, not a full URL.
        Call connectx = Connect.postDataToken(requestBody, "/sparepart/store", activity);
        connectx.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure closes the spinner and offers to run store again. The retry
                // rebuilds the body from the rows checked at that moment.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialogLoading.dismiss();
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialogCustom));
                        builder.setTitle("Informasi");
                        builder.setMessage(R.string.msg_no_internet);
                        builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                store();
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
                // Read once before any branch, because OkHttp allows a single read and the
                // runnables below use the text later.
                final String json = response.body().string();
                Log.d("devlog", json);
                try {
                    if (response.isSuccessful()) {
                        // A 2xx body that is not JSON throws here, off the UI thread, and leads to
                        // the retry dialog in the outer catch.
                        final JSONObject jo = new JSONObject(json);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    dialogLoading.dismiss();
                                    // A refused save keeps the dialog open with the chosen
                                    // quantities still set, so the user can change them and press
                                    // save again.
                                    if (jo.getBoolean("success")) {
                                        Toasty.success(activity, jo.getString("message"), Toast.LENGTH_SHORT).show();
                                        // The fragment reload is started before dismiss; this
                                        // dialog's own list is not loaded again.
                                        fragmentSparepart.get_data(true);
                                        dismiss();
                                    } else {
                                        Toasty.warning(activity, jo.getString("message"), Toast.LENGTH_SHORT, true).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else if (response.code() == 500) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialogLoading.dismiss();
                                // Unlike get_data, a JSON 500 here is read as one "message"
                                // string, not as a map of field names to arrays of texts.
                                if (Helper.isJSONValid(json)) {
                                    try {
                                        JSONObject jo = new JSONObject(json);
                                        Toasty.warning(activity, jo.getString("message"), Toast.LENGTH_SHORT).show();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialogCustom));
                                    builder.setTitle("Informasi");
                                    builder.setMessage(R.string.msg_server_error);
                                    builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            store();
                                        }
                                    });
                                    AlertDialog dialog = builder.create();
                                    dialog.setCancelable(false);
                                    dialog.show();
                                }
                            }
                        });
                    } else if (response.code() == 403) {
                        // A write with an expired token answers 403: refresh and send again, or
                        // log out when the refresh is refused.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Connect.refreshToken(activity).enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The refresh failed at network level. The spinner
                                                // goes, and the retry runs store with the old token,
                                                // so it may come back through this refresh.
                                                dialogLoading.dismiss();
                                                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialogCustom));
                                                builder.setTitle("Informasi");
                                                builder.setMessage(R.string.msg_no_internet);
                                                builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        store();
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
                                        if (response.isSuccessful()) {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        JSONObject jsonObject = new JSONObject(json);
                                                        // store shows the spinner again and rebuilds the
                                                        // body, so the resend carries whatever rows are
                                                        // still checked.
                                                        sessionManager.refresh_token(jsonObject.getJSONObject("token").getString("access_token"));
                                                        store();
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        } else {
                                            // Any refresh reply outside 2xx logs the user out
                                            // instead of sending again.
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
                    } else if (response.code() == 422) {
                        // A 422 shows the server's "message" as a warning and leaves the choices
                        // in place for another save.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject jo = new JSONObject(json);
                                    dialogLoading.dismiss();
                                    Toasty.warning(activity, jo.getString("message"), Toast.LENGTH_SHORT, true).show();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        // The parsed object is thrown away. The call only checks the body: a reply
                        // that is not JSON goes to the outer catch's retry dialog instead of the
                        // logout below.
                        new JSONObject(json);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialogLoading.dismiss();
                                sessionManager.logoutUser(activity);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Reached when a 2xx or other-status body fails to parse on this worker
                    // thread. The retry runs store from the start.
                    e.printStackTrace();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialogLoading.dismiss();
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialogCustom));
                            builder.setTitle("Informasi");
                            builder.setMessage(R.string.msg_server_error);
                            builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    store();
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
