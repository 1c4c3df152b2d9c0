/*
 * Loads the service record of one schedule and drives the writes made to it. get_data fetches the
 * record, refills the five row lists in place and refreshes the adapters; the two bottom sheets
 * and the photo adapter report back through the public store and delete methods, which, like the
 * Submit button, all go through submit. A successful write closes any open sheet and reloads the
 * record, so the screen shows what the server now holds, except the finish, which closes the form.
 * Token expiry is handled by refresh, which gets a new token and replays the request that was
 * refused.
 */
package com.zaldetia.asis.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zaldetia.asis.R;
import com.zaldetia.asis.adapter.AdapterAction;
import com.zaldetia.asis.adapter.AdapterErrorMessage;
import com.zaldetia.asis.adapter.AdapterPhoto;
import com.zaldetia.asis.bottomFragment.BottomFragmentService;
import com.zaldetia.asis.bottomFragment.BottomFragmentSparepart;
import com.zaldetia.asis.dialog.DialogLoading;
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
 * The service form of the `schedule_id` schedule: its customer and item, the checks
 * (BottomFragmentService), the spare parts used (BottomFragmentSparepart), the photos, and the
 * error message and action taken, chosen to finish. A closed schedule's form is read-only.
 */
public class ActivityFormService extends AppCompatActivity {
    /**
     * Both are reset by each successful load; editable is false once schedule_status reads
     * "closed" and is handed to the service sheet when it opens.
     */
    public boolean checking_other, editable;

    private TextView txt_customer, txt_item_name, txt_item_sn;
    private Button btn_service, btn_sparepart, btn_submit;
    private RecyclerView list_photo, list_error_message, list_action;
    private AdapterPhoto adapterPhoto;
    private AdapterErrorMessage adapterErrorMessage;
    private AdapterAction adapterAction;
    private DialogLoading dialogLoading;
    private SessionManager sessionManager;
    /**
     * servicere_id comes from the loaded record and is null until the first load succeeds; every
     * write and the spare-part sheet use it.
     */
    private String schedule_id, servicere_id;
    /**
     * The adapters hold these very lists; to_list clears and refills them in place, so they must
     * never be reassigned or the adapters would keep showing old rows.
     */
    private ArrayList<HashMap<String, String>> data_service = new ArrayList<>(), data_other = new ArrayList<>(),
            data_photo = new ArrayList<>(), data_error = new ArrayList<>(), data_action = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_service);
        // Read before get_data, which sends it as the query parameter.
        schedule_id = getIntent().getStringExtra("schedule_id");
        sessionManager = new SessionManager(ActivityFormService.this);
        dialogLoading = new DialogLoading(ActivityFormService.this);

        txt_customer = findViewById(R.id.txt_customer);
        txt_item_name = findViewById(R.id.txt_item_name);
        txt_item_sn = findViewById(R.id.txt_item_sn);
        btn_service = findViewById(R.id.btn_service);
        btn_sparepart = findViewById(R.id.btn_sparepart);
        btn_submit = findViewById(R.id.btn_submit);
        list_photo = findViewById(R.id.list_photo);
        list_error_message = findViewById(R.id.list_error_message);
        list_action = findViewById(R.id.list_action);

        adapterPhoto = new AdapterPhoto(ActivityFormService.this, data_photo);
        // Photos lay out three to a row.
        list_photo.setLayoutManager(new GridLayoutManager(ActivityFormService.this, 3));
        list_photo.setAdapter(adapterPhoto);
        adapterErrorMessage = new AdapterErrorMessage(ActivityFormService.this, data_error, list_error_message);
        list_error_message.setLayoutManager(new LinearLayoutManager(ActivityFormService.this));
        list_error_message.setAdapter(adapterErrorMessage);
        adapterAction = new AdapterAction(ActivityFormService.this, data_action, list_action);
        list_action.setLayoutManager(new LinearLayoutManager(ActivityFormService.this));
        list_action.setAdapter(adapterAction);

        btn_service.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // editable and the lists are read at the click, so the sheet gets the state of the
                // latest load.
                BottomFragmentService.newInstance("Service Checking", copy(data_service), copy(data_other), editable)
                        .show(getSupportFragmentManager(), "BottomFragmentService");
            }
        });

        btn_sparepart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet receives only servicere_id and an empty string; it reports back
                // through store_sparepart.
                BottomFragmentSparepart.newInstance(servicere_id, "").show(getSupportFragmentManager(), "BottomFragmentSparepart");
            }
        });

        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both lists need at least one checked row; only the first checked row of each is
                // sent, so with two errors ticked just the first reaches the server.
                if (adapterErrorMessage.getCheckedData().size() < 1 || adapterAction.getCheckedData().size() < 1) {
                    Toasty.warning(ActivityFormService.this, "choose the error message and the action taken", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The path "/service/finish" is the one submit checks to close the form instead of
                // reloading.
                submit(new FormBody.Builder()
                        .add("servicere_id", servicere_id)
                        .add("error_id", adapterErrorMessage.getCheckedData().get(0).get("error_id"))
                        .add("action_id", adapterAction.getCheckedData().get(0).get("action_id"))
                        .build(), "/service/finish");
            }
        });

        // Runs after the adapters exist so a reply can refresh them.
        get_data();
    }

    /** Called by BottomFragmentService: the service checks ticked and the other checks' names. */
    public void store_cheking(ArrayList<HashMap<String, String>> checked, ArrayList<HashMap<String, String>> other) {
        // Only the ids of ticked checks and the names of other checks are sent, each list as JSON
        // text.
        JSONArray checking = new JSONArray(), checking_other = new JSONArray();
        for (HashMap<String, String> row : checked) {
            checking.put(row.get("stchecking_id"));
        }
        for (HashMap<String, String> row : other) {
            checking_other.put(row.get("checking_other_name"));
        }
        // With checks 3 and 5 ticked and one other check named Fan, the fields read ["3","5"] and
        // ["Fan"]; empty lists send [].
        submit(new FormBody.Builder()
                .add("servicere_id", servicere_id)
                .add("checking", checking.toString())
                .add("checking_other", checking_other.toString())
                .build(), "/service/checking");
    }

    /** Called by BottomFragmentSparepart: the parts used, with quantity and description. */
    public void store_sparepart(ArrayList<HashMap<String, String>> checked) {
        JSONArray sparepart = new JSONArray();
        for (HashMap<String, String> row : checked) {
            // Every key of a row becomes a field of one JSON object, values kept as strings.
            sparepart.put(new JSONObject(row));
        }
        submit(new FormBody.Builder()
                .add("servicere_id", servicere_id)
                .add("sparepart", sparepart.toString())
                .build(), "/service/sparepart");
    }

    /** Called by AdapterPhoto's delete button. */
    public void delete_photo(String trphoto_id) {
        // A successful delete reloads the record, so the photo grid drops the deleted photo.
        submit(new FormBody.Builder().add("trphoto_id", trphoto_id).build(), "/service/photo/delete");
    }

    /** The rows with each map copied: the sheet edits what it is handed, and Cancel keeps what is stored. */
    private ArrayList<HashMap<String, String>> copy(ArrayList<HashMap<String, String>> list) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        for (HashMap<String, String> row : list) {
            rows.add(new HashMap<>(row));
        }
        return rows;
    }

    /** One map a row of arr with keys as text; "choice" is "1" on the row whose first key reads chosen. */
    private void to_list(ArrayList<HashMap<String, String>> list, JSONArray arr, String chosen, String... keys) throws JSONException {
        // Clearing first makes a reload replace the rows rather than append to them.
        list.clear();
        for (int i = 0; i < arr.length(); i++) {
            HashMap<String, String> map = new HashMap<>();
            for (String key : keys) {
                // A row missing any key throws JSONException, which stops the fill and reaches the
                // caller's handler.
                map.put(key, arr.getJSONObject(i).getString(key));
            }
            // Example: error rows with ids 4 and 9 and chosen "9" give choice "0" then "1"; keys
            // must hold at least one name, since the first is read here.
            map.put("choice", map.get(keys[0]).equals(chosen) ? "1" : "0");
            list.add(map);
        }
    }

    private void get_data() {
        dialogLoading.show();
        // HttpUrl encodes schedule_id as a query parameter; with "12" the URL ends in
        // /service?schedule_id=12. HttpUrl.parse returns null for a URL it cannot read, so
        // Connect.url must be a full http or https URL.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(Connect.url + "/service").newBuilder();
        urlBuilder.addQueryParameter("schedule_id", schedule_id);
        Call connectx = Connect.getDataToken(urlBuilder.build().toString(), ActivityFormService.this);
        connectx.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Not cancelable, so Try again, which repeats the fetch, is the only way on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ActivityFormService.this, R.style.AlertDialogCustom));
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
                // The body is read once, here on the OkHttp thread, and only the string is used
                // afterwards.
                final String json = response.body().string();
                Log.d("devlog", json);
                try {
                    if (response.isSuccessful()) {
                        // Parsed off the UI thread; a non-JSON 2xx body throws into the outer
                        // catch.
                        final JSONObject jo = new JSONObject(json);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    dialogLoading.dismiss();
                                    if (!jo.getBoolean("success")) {
                                        Toasty.error(ActivityFormService.this, jo.getString("message"), Toast.LENGTH_SHORT, true).show();
                                        return;
                                    }
                                    JSONObject j_data = jo.getJSONObject("data");
                                    JSONObject schedule = j_data.getJSONObject("schedule");
                                    // Stored before any sheet or write can use it; every write
                                    // below sends this id.
                                    servicere_id = j_data.getString("servicere_id");
                                    // Any status other than "closed" leaves the form editable.
                                    editable = !schedule.getString("schedule_status").equals("closed");
                                    checking_other = j_data.getBoolean("checking_other");
                                    txt_customer.setText(schedule.getJSONObject("customer").getString("customer_name"));
                                    txt_item_name.setText(schedule.getJSONObject("item").getJSONObject("type").getString("intype_name"));
                                    txt_item_sn.setText(schedule.getJSONObject("item").getString("item_serial_number"));
                                    // data_service and data_other have no adapter here; they are
                                    // read when the service sheet opens.
                                    to_list(data_service, j_data.getJSONArray("checking"), "", "stchecking_id", "stchecking_name", "checking_checked");
                                    to_list(data_other, j_data.getJSONArray("other"), "", "checking_other_name");
                                    to_list(data_photo, j_data.getJSONArray("photo"), "", "trphoto_id", "trphoto_file");
                                    // error_id and action_id from the record preselect one row of
                                    // each list; the other lists pass "" as chosen.
                                    to_list(data_error, j_data.getJSONArray("error"), j_data.getString("error_id"), "error_id", "error_code", "error_name", "error_desc");
                                    to_list(data_action, j_data.getJSONArray("action"), j_data.getString("action_id"), "action_id", "action_desc");
                                    // Adapters are told only after every list is refilled.
                                    adapterPhoto.notifyDataSetChanged();
                                    adapterErrorMessage.notifyDataSetChanged();
                                    adapterAction.notifyDataSetChanged();
                                    // A closed schedule hides Submit; the service sheet then opens
                                    // with editable false.
                                    btn_submit.setVisibility(editable ? View.VISIBLE : View.GONE);
                                } catch (JSONException e) {
                                    Log.e("error", e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else if (response.code() == 500) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialogLoading.dismiss();
                                // A JSON 500 holds "message" as field names to arrays of texts, one
                                // toast each; any other body gets a retry dialog.
                                if (Helper.isJSONValid(json)) {
                                    try {
                                        JSONObject message = new JSONObject(json).getJSONObject("message");
                                        // Example: {"message":{"serial":["too short","taken"]}}
                                        // gives two error toasts.
                                        for (Iterator<String> iter = message.keys(); iter.hasNext(); ) {
                                            JSONArray jsonArray = message.getJSONArray(iter.next());
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                Toasty.error(ActivityFormService.this, jsonArray.getString(i), Toast.LENGTH_SHORT, true).show();
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ActivityFormService.this, R.style.AlertDialogCustom));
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
                        refresh(new Runnable() {
                            @Override
                            public void run() {
                                get_data();
                            }
                        });
                    } else {
                        // Other statuses must carry a JSON message; a non-JSON body throws here
                        // into the outer catch.
                        final JSONObject jo = new JSONObject(json);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    dialogLoading.dismiss();
                                    Toasty.error(ActivityFormService.this, jo.getString("message"), Toast.LENGTH_SHORT, true).show();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any exception above, such as a non-JSON body, dismisses the loading dialog
                    // and offers to fetch again.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialogLoading.dismiss();
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ActivityFormService.this, R.style.AlertDialogCustom));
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
     * Sends one of the form's writes to urlapi. Success closes the open sheet and loads the form
     * again, or closes the form after the finish; 403 refreshes the token and sends again, 422,
     * success false and a JSON 500 show the server's message, a non-JSON 500 offers a retry, and
     * any other status logs the user out.
     */
    private void submit(RequestBody requestBody, String urlapi) {
        // Shown at each attempt, so every retry below, which calls submit again with the same body
        // and path, shows it anew.
        dialogLoading.show();
        // The same RequestBody is reused by each retry.
        Call connectx = Connect.postDataToken(requestBody, urlapi, ActivityFormService.this);
        connectx.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ActivityFormService.this, R.style.AlertDialogCustom));
                        builder.setTitle("Informasi");
                        builder.setMessage(R.string.msg_no_internet);
                        builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                submit(requestBody, urlapi);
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
                Log.d("devlog", json);
                try {
                    // && binds tighter than ||, so a 500 enters here only when its body is JSON;
                    // example: 422 with {"message":"x"} enters, a 500 HTML page falls to the next
                    // branch.
                    if (response.isSuccessful() || response.code() == 422 || response.code() == 500 && Helper.isJSONValid(json)) {
                        final JSONObject jo = new JSONObject(json);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    dialogLoading.dismiss();
                                    // The warning path returns before the reload, so a rejected
                                    // write leaves the sheet open with its edits.
                                    if (!response.isSuccessful() || !jo.getBoolean("success")) {
                                        Toasty.warning(ActivityFormService.this, jo.getString("message"), Toast.LENGTH_SHORT, true).show();
                                        return;
                                    }
                                    Toasty.success(ActivityFormService.this, jo.getString("message"), Toast.LENGTH_SHORT).show();
                                    if (urlapi.equals("/service/finish")) {
                                        finish();
                                        return;
                                    }
                                    // Every BottomSheetDialogFragment in the fragment manager is
                                    // dismissed, not only the one that sent the write.
                                    for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                                        if (fragment instanceof BottomSheetDialogFragment) {
                                            ((BottomSheetDialogFragment) fragment).dismiss();
                                        }
                                    }
                                    // get_data shows the loading dialog again and refills every
                                    // list from the server.
                                    get_data();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else if (response.code() == 500) {
                        // Only a 500 whose body is not JSON reaches here.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialogLoading.dismiss();
                                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ActivityFormService.this, R.style.AlertDialogCustom));
                                builder.setTitle("Informasi");
                                builder.setMessage(R.string.msg_server_error);
                                builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        submit(requestBody, urlapi);
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                dialog.setCancelable(false);
                                dialog.show();
                            }
                        });
                    } else if (response.code() == 403) {
                        // A write with an expired token answers 403: refresh and send again, or
                        // log out when the refresh is refused.
                        refresh(new Runnable() {
                            @Override
                            public void run() {
                                submit(requestBody, urlapi);
                            }
                        });
                    } else {
                        // Parsed only to test for JSON: a non-JSON body throws into the catch and
                        // gets a retry instead of a logout.
                        new JSONObject(json);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialogLoading.dismiss();
                                sessionManager.logoutUser(ActivityFormService.this);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Dismisses the loading dialog and offers to send the same body again.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialogLoading.dismiss();
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ActivityFormService.this, R.style.AlertDialogCustom));
                            builder.setTitle("Informasi");
                            builder.setMessage(R.string.msg_server_error);
                            builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    submit(requestBody, urlapi);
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

    /** Refreshes the token, then runs replay with the new one saved; a refused refresh logs out. */
    private void refresh(Runnable replay) {
        // Used by get_data after a 401 and by submit after a 403, with replay repeating the
        // request that was refused.
        Connect.refreshToken(ActivityFormService.this).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ActivityFormService.this, R.style.AlertDialogCustom));
                        builder.setTitle("Informasi");
                        builder.setMessage(R.string.msg_no_internet);
                        builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Try again runs replay, the refused request, not the refresh; if
                                // the token is refused once more, that request calls refresh
                                // again.
                                replay.run();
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
                // The body is read on the OkHttp thread; parsing and storing the token happen on
                // the UI thread.
                final String json = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (response.isSuccessful()) {
                                // Any 2xx counts as granted; the new token is token.access_token,
                                // saved before replay so the repeat sends it.
                                JSONObject jsonObject = new JSONObject(json);
                                sessionManager.refresh_token(jsonObject.getJSONObject("token").getString("access_token"));
                                replay.run();
                            } else {
                                sessionManager.logoutUser(ActivityFormService.this);
                            }
                        } catch (JSONException e) {
                            // A granted reply without that key stops here: nothing is saved and
                            // replay does not run.
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }
}
