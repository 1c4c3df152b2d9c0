/*
 * Fetches one unit request from the server by the id passed in the intent and shows its customer,
 * item, status, dates and approval details. onCreate binds the views and the two buttons, then
 * calls get_data; get_data's asynchronous OkHttp callback branches on the HTTP status and moves
 * every view change onto the main thread. A network failure, an unreadable body or a non-JSON 500
 * body leads to a non-cancelable dialog whose button calls get_data again. A 401 refreshes the
 * access token and repeats get_data, or logs the user out. The response handler sets url_item and
 * the photo button reads it, so the popup depends on a finished load.
 */
package com.zaldetia.asis.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.kv.popupimageview.PopupImageView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.zaldetia.asis.R;
import com.zaldetia.asis.dialog.DialogLoading;
import com.zaldetia.asis.libs.Connect;
import com.zaldetia.asis.libs.Helper;
import com.zaldetia.asis.libs.SessionManager;

import de.hdodenhof.circleimageview.CircleImageView;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityDetailUnitRequest extends AppCompatActivity {

    private ImageView btn_back;
    private DialogLoading dialogLoading;
    private SessionManager sessionManager;
    /**
     * Photo URL taken from "unitrequest_photo" in the response and passed to the popup. It stays
     * null until a successful response has been handled.
     */
    private String url_item;
    private TextView txt_status, txt_request_name, txt_request_date, txt_date_install, txt_desc, txt_title_approve_name,
            txt_approve_name, txt_title_approve_date, txt_approve_date, txt_customer, txt_item_name, txt_item_sn;
    private CardView card_status;
    private LinearLayout lyt_approve;
    /**
     * Id read from the "unitrequest_id" extra and appended to the request path. If the extra is
     * absent the field is null, and string concatenation turns it into the literal text "null" in
     * the URL.
     */
    private String unitrequest_id;
    RoundedImageView item_photo;
    CircleImageView logo;
    private RelativeLayout btn_view_photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_unit_request);

        card_status = findViewById(R.id.card_status);
        txt_status = findViewById(R.id.txt_status);
        txt_request_name = findViewById(R.id.txt_request_name);
        txt_request_date = findViewById(R.id.txt_request_date);
        txt_date_install = findViewById(R.id.txt_date_install);
        txt_desc = findViewById(R.id.txt_desc);
        lyt_approve = findViewById(R.id.lyt_approve);
        txt_title_approve_name = findViewById(R.id.txt_title_approve_name);
        txt_title_approve_date = findViewById(R.id.txt_title_approve_date);
        txt_approve_name = findViewById(R.id.txt_approve_name);
        txt_approve_date = findViewById(R.id.txt_approve_date);
        // The id must be read before get_data runs at the end of onCreate, because get_data builds
        // its URL from this field.
        unitrequest_id = getIntent().getStringExtra("unitrequest_id");
        txt_customer = findViewById(R.id.txt_customer);
        txt_item_name = findViewById(R.id.item_name);
        txt_item_sn = findViewById(R.id.item_sn);
        item_photo = findViewById(R.id.item_photo);
        logo = findViewById(R.id.logo);
        // Both helpers must exist before get_data. The loading dialog is shown at the start of
        // every request, and the session manager is used by the 401 branch.
        sessionManager = new SessionManager(ActivityDetailUnitRequest.this);
        dialogLoading = new DialogLoading(ActivityDetailUnitRequest.this);

        btn_back = findViewById(R.id.btn_back);
        btn_view_photo = findViewById(R.id.btn_view_photo);

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes the on-screen back arrow through the back-press dispatcher, so it behaves
                // exactly like the system back action.
                getOnBackPressedDispatcher().onBackPressed();
            }
        });

        btn_view_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The unit's photo, once get_data has loaded it.
                new PopupImageView(ActivityDetailUnitRequest.this, v, url_item);
            }
        });

        // Runs last so that every view field is bound before any response callback writes into it.
        get_data();
    }

    /**
     * Issues the GET for this unit request and handles every outcome. It is re-entered from each
     * retry button and after a token refresh, and each call shows the loading dialog again and
     * enqueues a new request.
     */
    private void get_data() {
        dialogLoading.show();
        // HttpUrl.parse returns null for a malformed URL, so newBuilder would then throw
        // NullPointerException before any request is sent.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(Connect.url + "/unit-request/" + unitrequest_id)
                .newBuilder();

        String strRequest = urlBuilder.build().toString();
        // Connect builds the Call and this activity only enqueues it, so the callbacks below run
        // on an OkHttp worker thread rather than the main thread.
        Call mRequest = Connect.getDataToken(strRequest, ActivityDetailUnitRequest.this);

        mRequest.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // Dialogs may only be built and shown on the main thread, hence the hop from the
                // network thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(ActivityDetailUnitRequest.this, R.style.AlertDialogCustom));
                        alertDialogBuilder.setTitle("Informasi");
                        alertDialogBuilder.setMessage(R.string.msg_no_internet);
                        alertDialogBuilder.setPositiveButton(R.string.msg_try_again,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                get_data();
                            }
                        });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        // Without cancel the dialog can only be closed by its retry button, which
                        // calls get_data again.
                        alertDialog.setCancelable(false);
                        alertDialog.show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // An OkHttp response body can be read only once, so it is read here into a string
                // that every branch below shares.
                final String json = response.body().string();
                Log.d("tindha", json);
                try {

                    // Branch order: any 2xx code is handled first, then 500, then 401, and all
                    // other codes fall to the final else.
                    if (response.isSuccessful()) {
                        final JSONObject jo = new JSONObject(json);
                        // A missing or non-boolean "success" key throws JSONException here. That
                        // lands in the outer catch and shows the server-error retry dialog.
                        if (jo.getBoolean("success")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Dismissal happens first, so the loading dialog closes
                                        // even if a later lookup fails. A failure partway leaves
                                        // the earlier views filled and the later ones unchanged,
                                        // and it is only logged.
                                        dialogLoading.dismiss();

                                        // Each getJSONObject or getString below throws if its key
                                        // is missing or has the wrong type, which jumps straight
                                        // to the catch and skips every remaining view.
                                        JSONObject j_data = jo.getJSONObject("data");
                                        txt_customer.setText(j_data.getJSONObject("customer").getString("customer_name"));
                                        Helper.ImagePiccaso(j_data.getJSONObject("customer").getString("customer_logo"), logo);
                                        String type_name = j_data.getJSONObject("intype").getString("intype_name");
                                        txt_item_name.setText(type_name);
                                        // Stored in the field as well as loaded into the
                                        // thumbnail, so the view-photo button can open the same
                                        // URL later.
                                        url_item = j_data.getString("unitrequest_photo");
                                        Helper.ImagePiccaso(url_item, item_photo);
                                        card_status.setCardBackgroundColor(Helper.status_unit_request(ActivityDetailUnitRequest.this, j_data.getString("unitrequest_status")));
                                        txt_status.setText(Helper.ucfirst(j_data.getString("unitrequest_status")));
                                        // Helper receives the whole "teknisi" object as JSON text
                                        // along with the key to read from it.
                                        txt_request_name.setText(Helper.parse_from_object("user_fname", j_data.getJSONObject("teknisi").toString()));
                                        txt_request_date.setText(Helper.date_format(j_data.getString("request_date"), "yyyy-MM-dd"));
                                        txt_date_install.setText(Helper.date_format(j_data.getString("installation_date"), "yyyy-MM-dd"));

                                        // Only a status other than "request" reveals the approval
                                        // block. Example: with status "approve" the block appears
                                        // with the Approved labels.
                                        if (!j_data.getString("unitrequest_status").equals("request")) {
                                            lyt_approve.setVisibility(View.VISIBLE);

                                            if (j_data.getString("unitrequest_status").equals("approve")) {
                                                txt_title_approve_name.setText("Approved By");
                                                txt_title_approve_date.setText("Approved Date");
                                            } else {
                                                // Any status that is neither "request" nor "approve"
                                                // uses the Rejected labels, not only an explicit
                                                // rejection value.
                                                txt_title_approve_name.setText("Rejected By");
                                                txt_title_approve_date.setText("Rejected Date");
                                            }

                                            // Both lookups are made for every non-request status,
                                            // so a rejected request still needs "approve" and
                                            // "approved_date" in the data.
                                            txt_approve_name.setText(Helper.parse_from_object("user_fname", j_data.getJSONObject("approve").toString()));
                                            txt_approve_date.setText(Helper.date_format(j_data.getString("approved_date"), "yyyy-MM-dd"));
                                        }

                                        // Shown as "-" when "unitrequest_desc" is missing or JSON
                                        // null, because isNull is true in both cases.
                                        String desc = "-";
                                        if (!j_data.isNull("unitrequest_desc")) {
                                            desc = j_data.getString("unitrequest_desc");
                                        }

                                        txt_desc.setText(desc);

                                    } catch (JSONException e) {
                                        Log.e("error", e.getMessage());
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            // With a 2xx code but success false, the server's "message" is shown
                            // in an error toast.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        dialogLoading.dismiss();
                                        Toasty.error(ActivityDetailUnitRequest.this, jo.getString("message"), Toast.LENGTH_SHORT, true).show();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    } else if (response.code() == 500) {
                        // A 500 is handled entirely on the main thread, and both of its paths
                        // dismiss the loading dialog first.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialogLoading.dismiss();
                                // A JSON body shows its messages; only a body that is not JSON
                                // gets the retry dialog.
                                if (Helper.isJSONValid(json)) {
                                    JSONObject message = null;
                                    try {
                                        // Expects "message" to be an object that maps keys to
                                        // arrays of strings. If it is a plain string,
                                        // getJSONObject throws, the exception is only printed, and
                                        // no toast appears.
                                        message = new JSONObject(json).getJSONObject("message");
                                        Iterator<String> iter = message.keys();
                                        while (iter.hasNext()) {
                                            String key = iter.next();
                                            // Every string in every array becomes its own toast.
                                            // Example: {"message":{"name":["a","b"],"sn":["c"]}}
                                            // shows three toasts: a, b, c.
                                            JSONArray jsonArray = message.getJSONArray(key);
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                String value = jsonArray.getString(i);
                                                Toasty.error(ActivityDetailUnitRequest.this, value, Toast.LENGTH_SHORT, true).show();
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // A 500 whose body is not valid JSON offers the same kind of
                                    // non-cancelable retry as a network failure, but with the
                                    // server-error text.
                                    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                            new ContextThemeWrapper(ActivityDetailUnitRequest.this, R.style.AlertDialogCustom));
                                    alertDialogBuilder.setTitle("Informasi");
                                    alertDialogBuilder.setMessage(R.string.msg_server_error);
                                    alertDialogBuilder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            get_data();
                                        }
                                    });
                                    AlertDialog alertDialog = alertDialogBuilder.create();
                                    alertDialog.setCancelable(false);
                                    alertDialog.show();
                                }
                            }
                        });
                    } else if (response.code() == 401) {
                        // Token expired: refresh it and retry, or log out if the refresh fails
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The refresh runs as its own asynchronous call, and its callbacks
                                // again hop to the main thread before touching dialogs or the
                                // session.
                                Connect.refreshToken(ActivityDetailUnitRequest.this).enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(ActivityDetailUnitRequest.this, R.style.AlertDialogCustom));
                                                alertDialogBuilder.setTitle("Informasi");
                                                alertDialogBuilder.setMessage(R.string.msg_no_internet);
                                                alertDialogBuilder.setPositiveButton(R.string.msg_try_again,new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface arg0, int arg1) {
                                                        get_data();
                                                    }
                                                });
                                                AlertDialog alertDialog = alertDialogBuilder.create();
                                                alertDialog.setCancelable(false);
                                                alertDialog.show();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        // The refresh response body is read once into a local that
                                        // shadows the outer json string.
                                        final String json = response.body().string();
                                        Log.d("TINDHA2", String.valueOf(response.code()));

                                        // Only a 2xx refresh response stores a new token. Any
                                        // other code, such as a rejected refresh, goes to the
                                        // logout branch.
                                        if (response.isSuccessful()) {

                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        JSONObject jsonObject = new JSONObject(json);
                                                        // The new access token is saved before get_data
                                                        // re-issues the original request, so the repeated
                                                        // call can use it. If the body lacks "token" or
                                                        // "access_token", the exception is only printed and
                                                        // no retry happens.
                                                        sessionManager.refresh_token(jsonObject.getJSONObject("token").getString("access_token"));
                                                        get_data();
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        } else {
                                            // A non-successful refresh logs the user out through
                                            // the session manager on the main thread.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    sessionManager.logoutUser(ActivityDetailUnitRequest.this);
                                                }
                                            });

                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        // For other status codes the body is expected to be a JSON object with a
                        // "message"; a non-JSON body throws here and lands in the outer catch,
                        // which offers a retry.
                        final JSONObject jo = new JSONObject(json);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    dialogLoading.dismiss();
                                    Toasty.error(ActivityDetailUnitRequest.this, jo.getString("message"), Toast.LENGTH_SHORT, true).show();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                } catch (Exception e) {
                    // Catches anything thrown while processing the response on the network thread,
                    // such as an unparsable body or a missing "success" key. Exceptions inside the
                    // posted runnables run later and are handled by their own try blocks instead.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialogLoading.dismiss();
                            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                    new ContextThemeWrapper(ActivityDetailUnitRequest.this, R.style.AlertDialogCustom));
                            alertDialogBuilder.setTitle("Informasi");
                            alertDialogBuilder.setMessage(R.string.msg_server_error);
                            alertDialogBuilder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    get_data();
                                }
                            });
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.setCancelable(false);
                            alertDialog.show();
                        }
                    });
                }
            }
        });
    }
}
