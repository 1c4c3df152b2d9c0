/*
 * Shows one remote support job and lets its assigned teknisi close it. onCreate binds the views
 * and starts get_data, which fetches the job, fills the header and status, and decides whether the
 * action field is shown, editable and savable. Saving runs close, which posts the action and
 * leaves the form on success. Both requests answer on an OkHttp thread, read the body there and
 * move every view change onto the UI thread; they share the loading dialog, the session and the
 * retry dialogs, and a refused token is refreshed and the same request sent again.
 */
package com.zaldetia.asis.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.zaldetia.asis.R;
import com.zaldetia.asis.dialog.DialogLoading;
import com.zaldetia.asis.libs.Connect;
import com.zaldetia.asis.libs.Helper;
import com.zaldetia.asis.libs.SessionManager;

import es.dmoral.toasty.Toasty;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One remote job (the "remote_id" extra) from "/remote/{id}". Its teknisi closes it while it is on
 * progress with the action taken; a closed job shows its action.
 */
public class ActivityFormRemote extends AppCompatActivity {

    private ImageView btn_back;
    /**
     * One loading dialog serves both requests: each request shows it when it starts, and the
     * UI-thread handlers dismiss it.
     */
    private DialogLoading dialogLoading;
    /**
     * Supplies the user type and user id; the user id is compared with the job's teknisi to decide
     * whether the form is editable.
     */
    private SessionManager sessionManager;
    private TextView txt_title, txt_desc, txt_customer, txt_status, txt_date, txt_teknisi;
    private CardView card_status;
    private LinearLayout lyt_action;
    private EditText txt_action;
    private Button btn_save;
    /**
     * Read from the launching intent; both requests name the job by this id.
     */
    private String remote_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_remote);
        // Must be read before get_data runs at the end of onCreate, since it becomes part of the
        // request URL.
        remote_id = getIntent().getStringExtra("remote_id");
        sessionManager = new SessionManager(ActivityFormRemote.this);
        dialogLoading = new DialogLoading(ActivityFormRemote.this);

        txt_title = findViewById(R.id.txt_title);
        txt_desc = findViewById(R.id.txt_desc);
        txt_customer = findViewById(R.id.txt_customer);
        card_status = findViewById(R.id.card_status);
        txt_status = findViewById(R.id.txt_status);
        txt_date = findViewById(R.id.txt_date);
        txt_teknisi = findViewById(R.id.txt_teknisi);
        lyt_action = findViewById(R.id.lyt_action);
        txt_action = findViewById(R.id.txt_action);
        btn_save = findViewById(R.id.btn_save);
        btn_back = findViewById(R.id.btn_back);

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the back dispatcher, so it leaves the form exactly as the system
                // back button does.
                getOnBackPressedDispatcher().onBackPressed();
            }
        });
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check trims, so blank or space-only text is refused, yet close sends the
                // text as typed, spaces included.
                if (txt_action.getText().toString().trim().length() < 1) {
                    Toasty.warning(ActivityFormRemote.this, "Action taken cannot be empty", Toast.LENGTH_SHORT).show();
                } else {
                    close();
                }
            }
        });

        // Runs last so every view field is bound before a response can fill it.
        get_data();
    }

    /**
     * Fetches the job and fills the form; it is also the retry step for each failure branch below
     * and the replay after a token refresh, so it can run several times for one screen.
     */
    private void get_data() {
        dialogLoading.show();
        // With remote_id "15" the URL ends in /remote/15.
        Call mRequest = Connect.getDataToken(Connect.url + "/remote/" + remote_id, ActivityFormRemote.this);
        mRequest.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // Callbacks run on an OkHttp thread, so any dialog must be built on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ActivityFormRemote.this, R.style.AlertDialogCustom));
                        builder.setTitle("Informasi");
                        builder.setMessage(R.string.msg_no_internet);
                        builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                get_data();
                            }
                        });
                        AlertDialog dialog = builder.create();
                        // Not cancelable: the only way out is Try again, which repeats the whole
                        // fetch.
                        dialog.setCancelable(false);
                        dialog.show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body can be read only once and is read here, off the UI thread, so every
                // branch below works from this string.
                final String json = response.body().string();
                Log.d("devlog", json);
                try {
                    // Branches on status: 2xx fills the form, 500 shows a message or a retry, 401
                    // refreshes the token, and any other status shows the body's message.
                    if (response.isSuccessful()) {
                        // Parsing here means a non-JSON 2xx body throws at once and lands in the
                        // outer catch with its server-error dialog.
                        final JSONObject jo = new JSONObject(json);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    dialogLoading.dismiss();
                                    // A 2xx reply can still report failure through success false;
                                    // only its message is shown and the form stays empty.
                                    if (!jo.getBoolean("success")) {
                                        Toasty.error(ActivityFormRemote.this, jo.getString("message"), Toast.LENGTH_SHORT, true).show();
                                        return;
                                    }
                                    // Any missing key throws JSONException, caught below and only
                                    // logged, so the views set before it stay filled and the rest
                                    // stay empty.
                                    JSONObject j_data = jo.getJSONObject("data");
                                    String status = j_data.getString("remote_status");
                                    // Kept as text so it can be compared with the session's
                                    // user_id below.
                                    String teknisi_id = j_data.getJSONObject("teknisi").getString("user_id");
                                    txt_title.setText(j_data.getString("remote_title"));
                                    txt_desc.setText(j_data.getString("remote_desc"));
                                    txt_customer.setText(j_data.getJSONObject("customer").getString("customer_name"));
                                    txt_teknisi.setText(j_data.getJSONObject("teknisi").getString("user_fname"));
                                    txt_date.setText(Helper.date_time_format(j_data.getString("remote_created"), "yyyy-MM-dd HH:mm:ss"));
                                    // The status text feeds both the card colour and the checks
                                    // below, so its exact spelling matters: "progress" and
                                    // "closed" are the two values compared.
                                    card_status.setCardBackgroundColor(Helper.status_color(ActivityFormRemote.this, status));
                                    txt_status.setText(Helper.ucfirst(status));

                                    // Its own teknisi writes the action of a job on progress; a
                                    // closed job shows the action it was closed with.
                                    boolean editable = status.equals("progress") && sessionManager.get_type_user().equals("teknisi")
                                            && teknisi_id.equals(sessionManager.get_data("user_id"));
                                    // Example: status "progress" viewed by a teknisi whose user_id
                                    // differs gives editable false, so the whole section is gone;
                                    // any status other than progress or closed hides it too.
                                    lyt_action.setVisibility(editable || status.equals("closed") ? View.VISIBLE : View.GONE);
                                    // Disabling rather than hiding lets a closed job show its
                                    // saved action read-only.
                                    txt_action.setEnabled(editable);
                                    btn_save.setVisibility(editable ? View.VISIBLE : View.GONE);
                                    if (status.equals("closed")) {
                                        // Filled only for a closed job; for a job on progress the
                                        // field keeps whatever the user has typed.
                                        txt_action.setText(j_data.getString("remote_action"));
                                    }
                                } catch (JSONException e) {
                                    // A JSON error here is only logged; no dialog follows, and the
                                    // loading dialog was already dismissed at the top of this run.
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
                                // A JSON 500 carries a message to show; any other 500 body gets
                                // the retry dialog.
                                if (Helper.isJSONValid(json)) {
                                    try {
                                        Toasty.error(ActivityFormRemote.this, new JSONObject(json).getString("message"), Toast.LENGTH_SHORT, true).show();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ActivityFormRemote.this, R.style.AlertDialogCustom));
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
                        // A 401 on this read means the token was refused: ask for a new one, then
                        // fetch again.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The refresh has its own callbacks; its failure offers a retry of
                                // get_data, which fetches with the old token and, on another 401,
                                // refreshes again.
                                Connect.refreshToken(ActivityFormRemote.this).enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ActivityFormRemote.this, R.style.AlertDialogCustom));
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
                                        // The refresh body is also read on the OkHttp thread,
                                        // before switching to the UI thread.
                                        final String json = response.body().string();
                                        // Any 2xx refresh stores token.access_token from the reply
                                        // before get_data runs, so the repeated fetch carries the
                                        // new token.
                                        if (response.isSuccessful()) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        JSONObject jsonObject = new JSONObject(json);
                                                        sessionManager.refresh_token(jsonObject.getJSONObject("token").getString("access_token"));
                                                        get_data();
                                                    } catch (JSONException e) {
                                                        // A refresh reply without token.access_token stops
                                                        // here: nothing is stored and get_data is not
                                                        // called.
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        } else {
                                            // A refused refresh ends the session through
                                            // logoutUser instead of retrying.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    sessionManager.logoutUser(ActivityFormRemote.this);
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        // Other statuses must carry a JSON body; a non-JSON one throws here and
                        // goes to the outer catch.
                        final JSONObject jo = new JSONObject(json);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    dialogLoading.dismiss();
                                    // message must be a key of the body; without it the
                                    // JSONException is only printed.
                                    Toasty.error(ActivityFormRemote.this, jo.getString("message"), Toast.LENGTH_SHORT, true).show();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // Catches the parse errors from the branches above and any other exception in
                    // this try, and offers a full retry.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialogLoading.dismiss();
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ActivityFormRemote.this, R.style.AlertDialogCustom));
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
     * Closes the job with the action taken; success closes the form, 403 refreshes the token and
     * sends it again, 422 and JSON 500 show the server's message, a non-JSON 500 offers a retry,
     * and any other status logs the user out.
     */
    public void close() {
        // Shown here, so each Try again below, which calls close afresh, shows it again.
        dialogLoading.show();
        // FormBody encodes both fields as application/x-www-form-urlencoded.
        RequestBody requestBody = new FormBody.Builder()
                .add("remote_id", remote_id)
                .add("remote_action", txt_action.getText().toString())
                .build();
        // postDataToken takes a path, unlike getDataToken in get_data, which gets Connect.url plus
        // the path.
        Call connectx = Connect.postDataToken(requestBody, "/remote/close", this);
        connectx.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ActivityFormRemote.this, R.style.AlertDialogCustom));
                        builder.setTitle("Informasi");
                        builder.setMessage(R.string.msg_no_internet);
                        builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                            // Try again posts again, reading the action afresh from the field.
                            public void onClick(DialogInterface dialog, int which) {
                                close();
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
                    if (response.isSuccessful()) {
                        // A non-JSON 2xx body throws here and reaches the retry dialog in the
                        // outer catch.
                        final JSONObject jo = new JSONObject(json);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    dialogLoading.dismiss();
                                    // On success the message is shown and the form leaves through
                                    // the back dispatcher; success false keeps the form open so
                                    // the action can be changed.
                                    if (jo.getBoolean("success")) {
                                        Toasty.success(ActivityFormRemote.this, jo.getString("message"), Toast.LENGTH_SHORT).show();
                                        getOnBackPressedDispatcher().onBackPressed();
                                    } else {
                                        Toasty.warning(ActivityFormRemote.this, jo.getString("message"), Toast.LENGTH_SHORT, true).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else if (response.code() == 500) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialogLoading.dismiss();
                                // Unlike get_data, a JSON 500 here shows a warning rather than an
                                // error toast.
                                if (Helper.isJSONValid(json)) {
                                    try {
                                        Toasty.warning(ActivityFormRemote.this, new JSONObject(json).getString("message"), Toast.LENGTH_SHORT).show();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ActivityFormRemote.this, R.style.AlertDialogCustom));
                                    builder.setTitle("Informasi");
                                    builder.setMessage(R.string.msg_server_error);
                                    builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            close();
                                        }
                                    });
                                    AlertDialog dialog = builder.create();
                                    dialog.setCancelable(false);
                                    dialog.show();
                                }
                            }
                        });
                    } else if (response.code() == 403) {
                        // Writes answer 403 for a refused token, where the read in get_data
                        // answers 401.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Connect.refreshToken(ActivityFormRemote.this).enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ActivityFormRemote.this, R.style.AlertDialogCustom));
                                                builder.setTitle("Informasi");
                                                builder.setMessage(R.string.msg_no_internet);
                                                builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        close();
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
                                        // Same token handling as in get_data: the new access token
                                        // is stored, then the request repeats.
                                        if (response.isSuccessful()) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        JSONObject jsonObject = new JSONObject(json);
                                                        sessionManager.refresh_token(jsonObject.getJSONObject("token").getString("access_token"));
                                                        // close runs again and rereads the action field, so
                                                        // any text changed meanwhile is what gets sent.
                                                        close();
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        } else {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    sessionManager.logoutUser(ActivityFormRemote.this);
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        });
                    } else if (response.code() == 422) {
                        // 422 is a rejected-input reply whose message is shown as a warning; the
                        // form stays open for another try.
                        final JSONObject jo = new JSONObject(json);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    dialogLoading.dismiss();
                                    Toasty.warning(ActivityFormRemote.this, jo.getString("message"), Toast.LENGTH_SHORT, true).show();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        // Parsed only to check the body is JSON: a non-JSON reply throws and gets
                        // the retry dialog instead of a logout.
                        new JSONObject(json);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialogLoading.dismiss();
                                sessionManager.logoutUser(ActivityFormRemote.this);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any exception above, such as a non-JSON body, dismisses the loading dialog
                    // and offers to post again.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialogLoading.dismiss();
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ActivityFormRemote.this, R.style.AlertDialogCustom));
                            builder.setTitle("Informasi");
                            builder.setMessage(R.string.msg_server_error);
                            builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    close();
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
