/*
 * Edits the stock quantity of one spare part row and saves it to the server from a dialog that
 * cannot be cancelled. The constructor takes the row's id, name, description and starting
 * quantity; onCreate shows them and wires the buttons, where minus and plus change qty and save
 * calls update_stock. update_stock sends the current qty while DialogLoading is shown, then posts
 * each outcome back to the UI thread. A retry, or a save repeated after a token refresh, re-enters
 * update_stock, so the value sent is whatever qty holds at that moment.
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
import android.widget.TextView;
import android.widget.Toast;

import com.zaldetia.asis.R;
import com.zaldetia.asis.fragment.FragmentSparepart;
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
 * Shows one stock row's spare part (name, description) and quantity; minus and plus change the
 * quantity, never below zero, and save sends it to the server and reloads fragmentSparepart.
 */
public class DialogUpdateStockSparepart extends Dialog {
    /**
     * Used as the context for toasts, alerts, the session and the loading dialog, and to post
     * network results onto the UI thread.
     */
    public Activity activity;

    TextView txt_sparepart_name, txt_sparepart_desc, txt_qty;
    Button btn_min, btn_plus, btn_save, btn_cancel;
    DialogLoading dialogLoading;
    SessionManager sessionManager;
    /**
     * Its get_data(true) is called after a successful save so the list shows the new quantity.
     */
    private FragmentSparepart fragmentSparepart;
    /**
     * Starts at the constructor's value and is changed only by the minus and plus buttons;
     * update_stock reads it each time it builds a request.
     */
    private int qty;
    /**
     * usparepart_id identifies the row on the server and is sent with every save; name and desc
     * are only displayed.
     */
    private String usparepart_id, name, desc;

    public DialogUpdateStockSparepart(Activity activity, FragmentSparepart fragmentSparepart, int qty, String usparepart_id, String name, String desc) {
        super(activity);
        this.activity = activity;
        this.fragmentSparepart = fragmentSparepart;
        this.qty = qty;
        this.usparepart_id = usparepart_id;
        this.name = name;
        this.desc = desc;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_update_stock_sparepart);
        setCancelable(false);

        // sessionManager and dialogLoading are created here, not in the constructor, so
        // update_stock is only safe to run once onCreate has run; it is reached only from the save
        // button and its own retries.
        sessionManager = new SessionManager(activity);
        dialogLoading = new DialogLoading(activity);
        txt_sparepart_name = findViewById(R.id.txt_sparepart_name);
        txt_sparepart_desc = findViewById(R.id.txt_sparepart_desc);
        txt_qty = findViewById(R.id.txt_qty);
        btn_min = findViewById(R.id.btn_min);
        btn_plus = findViewById(R.id.btn_plus);
        btn_save = findViewById(R.id.btn_save);
        btn_cancel = findViewById(R.id.btn_cancel);

        txt_sparepart_name.setText(name);
        txt_sparepart_desc.setText(desc);
        txt_qty.setText(String.valueOf(qty));

        btn_min.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guard keeps qty at zero or above: from 1 a press gives 0, and further
                // presses leave it at 0 and the text unchanged.
                if (qty > 0) {
                    qty--;
                    txt_qty.setText(String.valueOf(qty));
                }
            }
        });

        btn_plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no upper bound here; any limit is left to the server's reply, such as a
                // 422 message.
                qty++;
                txt_qty.setText(String.valueOf(qty));
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update_stock();
            }
        });
    }

    /**
     * Saves the shown quantity. Success reloads the page and closes the dialog, 403 refreshes the
     * token and saves again, 422 and JSON 500 replies show the server message, a non-JSON 500 or
     * any reply that cannot be read offers a retry, and any other status logs the user out.
     */
    public void update_stock() {
        // The loading dialog is shown before the request is built; the reply handlers below
        // dismiss it on the UI thread.
        dialogLoading.show();
        // The quantity is sent as its decimal text, e.g. qty 7 becomes sparepart_qty "7".
        RequestBody requestBody = new FormBody.Builder()
                .add("usparepart_id", usparepart_id)
                .add("sparepart_qty", String.valueOf(qty))
                .build();

        // Connect.putDataToken builds the call for the /sparepart/update path. enqueue runs it on
        // an OkHttp background thread, which is why every view change below goes through
        // activity.runOnUiThread.
        Call connectx = Connect.putDataToken(requestBody, "/sparepart/update", activity);
        connectx.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // onFailure means no reply arrived at all. The alert's only button retries, and
                // because it is not cancellable, retrying is the only way out of it.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialogLoading.dismiss();
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialogCustom));
                        builder.setTitle("Informasi");
                        builder.setMessage(R.string.msg_no_internet);
                        builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                update_stock();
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
                // The body is read once, on the background thread, before any branching; every
                // branch below works from this json string.
                final String json = response.body().string();
                Log.d("devlog", json);
                try {
                    if (response.isSuccessful()) {
                        // Parsing happens here, off the UI thread, so a 2xx body that is not JSON
                        // throws into the catch below and offers a retry.
                        final JSONObject jo = new JSONObject(json);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    dialogLoading.dismiss();
                                    // A 2xx reply can still report failure through its success
                                    // flag. In that case only the message is shown and this dialog
                                    // stays open, so the user can change the quantity and save
                                    // again.
                                    if (jo.getBoolean("success")) {
                                        Toasty.success(activity, jo.getString("message"), Toast.LENGTH_SHORT).show();
                                        // The page is reloaded before this dialog is dismissed.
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
                                // Helper.isJSONValid chooses between showing the server's own
                                // message and the generic server-error alert with retry.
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
                                            update_stock();
                                        }
                                    });
                                    AlertDialog dialog = builder.create();
                                    dialog.setCancelable(false);
                                    dialog.show();
                                }
                            }
                        });
                    } else if (response.code() == 403) {
                        // A write with an expired token answers 403: the token is refreshed and
                        // the save sent again, or the user is logged out when the refresh is
                        // refused.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The refresh call is enqueued, so it too answers on a background
                                // thread and posts back through runOnUiThread.
                                Connect.refreshToken(activity).enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // If the refresh gets no reply, the alert's retry
                                                // calls update_stock, not the refresh. With the
                                                // token still expired, that save answers 403 again
                                                // and the refresh is attempted again.
                                                dialogLoading.dismiss();
                                                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialogCustom));
                                                builder.setTitle("Informasi");
                                                builder.setMessage(R.string.msg_no_internet);
                                                builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        update_stock();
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
                                        // Any non-2xx answer to the refresh counts as refused and
                                        // leads to logoutUser.
                                        if (response.isSuccessful()) {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        JSONObject jsonObject = new JSONObject(json);
                                                        // The new access_token is read from the reply's
                                                        // token object and stored. update_stock then builds
                                                        // the whole save again, with the same usparepart_id
                                                        // and the current qty. The loading dialog is not
                                                        // dismissed first, so it stays up through the
                                                        // repeated save.
                                                        sessionManager.refresh_token(jsonObject.getJSONObject("token").getString("access_token"));
                                                        update_stock();
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        } else {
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
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The body is parsed before the loading dialog is dismissed,
                                    // so the dismiss and the message both come only from a JSON
                                    // reply.
                                    JSONObject jo = new JSONObject(json);
                                    dialogLoading.dismiss();
                                    // The extra true argument to Toasty.warning, as in the 2xx
                                    // failure branch, differs from the 500 branch, which omits it.
                                    Toasty.warning(activity, jo.getString("message"), Toast.LENGTH_SHORT, true).show();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        // The parsed object is discarded; the parse only checks the body. For
                        // example, a 401 with a JSON body leads to logout, while a 404 that
                        // returns an HTML page throws here and gets the server-error retry alert
                        // instead.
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
                    // This catch covers the parses done on the background thread, at the 2xx
                    // branch and the other-status check. Its retry alert re-enters update_stock
                    // with the quantity as it stands.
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
                                    update_stock();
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
