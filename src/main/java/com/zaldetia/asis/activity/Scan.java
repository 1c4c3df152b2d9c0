/*
 * Runs the scanner for one schedule. onCreate arms a single decode and asks for the camera, and
 * onResume and onPause start and stop the camera along with the activity. Each decoded code goes
 * to check_in, which posts the schedule and the code and then routes on the HTTP status and the
 * body. The outcome is one of these: open the service form and finish, show the server's message
 * and re-arm the scanner, offer a retry dialog that calls check_in again with the same code,
 * refresh the token and resend, or log out. Every UI step taken from the network callbacks is
 * posted back with runOnUiThread.
 */
package com.zaldetia.asis.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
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
 * Reads the equipment's code for the `schedule_id` schedule and checks in with it: the server
 * opens the service record when the code is the schedule's item, and ActivityFormService follows.
 */
public class Scan extends AppCompatActivity {
    private DecoratedBarcodeView barcode_view;
    private DialogLoading dialogLoading;
    private SessionManager sessionManager;
    /**
     * Set once from the launching intent, sent with every check-in try, and then passed on to
     * ActivityFormService.
     */
    private String schedule_id;

    /** One code a time: armed again after a refused check-in. */
    private final BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // result.getText() is the decoded content. decodeSingle stops after this one result,
            // so no second check-in starts from the scanner while this one is in flight.
            check_in(result.getText());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        schedule_id = getIntent().getStringExtra("schedule_id");
        sessionManager = new SessionManager(Scan.this);
        dialogLoading = new DialogLoading(Scan.this);
        barcode_view = findViewById(R.id.barcode_view);
        barcode_view.decodeSingle(callback);
        // The camera opens in onResume, once the user has allowed it.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 has no handler in this class. After the user answers, the activity
            // resumes, and onResume then opens the camera.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcode_view.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // pause releases the camera while the activity is hidden and resume reopens it, so the
        // preview follows the activity's visibility.
        barcode_view.pause();
    }

    /**
     * Posts the schedule and the code. Success opens the service form and closes the scanner, 403
     * refreshes the token and sends again, a refusal (422 or success false) and a JSON 500 show the
     * server's message and scan again, a non-JSON 500 offers a retry, any other status logs out.
     */
    private void check_in(String code) {
        // Shown for each try, including the resends from the retry dialogs and the resend after a
        // token refresh.
        dialogLoading.show();
        RequestBody requestBody = new FormBody.Builder()
                .add("schedule_id", schedule_id)
                .add("code", code)
                .build();

        // Connect.postDataToken gives the call for the /service/check_in path. OkHttp's enqueue
        // runs it off the main thread and calls the callbacks below off it as well, which is why
        // every UI step goes through runOnUiThread.
        Call connectx = Connect.postDataToken(requestBody, "/service/check_in", Scan.this);
        connectx.enqueue(new Callback() {
            // A transport failure, such as no connection or a timeout, gets a dialog that cannot
            // be cancelled. Its one button sends the same code again, so the user leaves it only
            // by retrying.
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialogLoading.dismiss();
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(Scan.this, R.style.AlertDialogCustom));
                        builder.setTitle("Informasi");
                        builder.setMessage(R.string.msg_no_internet);
                        builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                check_in(code);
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
                // The body is read here, on the callback thread, because OkHttp's string() reads
                // from the network and can be called only once. The runnables below use the
                // captured json.
                final String json = response.body().string();
                Log.d("devlog", json);
                try {
                    // && binds tighter than ||, so this reads as isSuccessful, or 422, or (500
                    // with a JSON body). For example, 200 or 422 with any body enters, while a 500
                    // with an HTML body falls to the next branch. A non-JSON body on 200 or 422
                    // makes the JSONObject below throw into the outer catch.
                    if (response.isSuccessful() || response.code() == 422 || response.code() == 500 && Helper.isJSONValid(json)) {
                        final JSONObject jo = new JSONObject(json);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    dialogLoading.dismiss();
                                    // Both must hold: a 2xx status and success true. isSuccessful
                                    // is tested first, so for a 422 or 500 the success field is
                                    // never read and the warning shows. A 2xx with success false
                                    // warns too.
                                    if (response.isSuccessful() && jo.getBoolean("success")) {
                                        Toasty.success(Scan.this, jo.getString("message"), Toast.LENGTH_SHORT).show();
                                        Intent intent = new Intent(Scan.this, ActivityFormService.class);
                                        intent.putExtra("schedule_id", schedule_id);
                                        // The schedule goes on to the form, and finish takes the
                                        // scanner off the back stack, so going back from the form
                                        // does not land here.
                                        startActivity(intent);
                                        finish();
                                    } else {
                                        Toasty.warning(Scan.this, jo.getString("message"), Toast.LENGTH_SHORT, true).show();
                                        // Re-arming lets the user try the next code without
                                        // reopening the screen.
                                        barcode_view.decodeSingle(callback);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else if (response.code() == 500) {
                        // Reached only for a 500 whose body is not valid JSON. The retry button
                        // resends the same code.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialogLoading.dismiss();
                                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(Scan.this, R.style.AlertDialogCustom));
                                builder.setTitle("Informasi");
                                builder.setMessage(R.string.msg_server_error);
                                builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        check_in(code);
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
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Connect.refreshToken(Scan.this).enqueue(new Callback() {
                                    // A failed refresh offers a retry that restarts from check_in
                                    // with the same code, not from the refresh.
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialogLoading.dismiss();
                                                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(Scan.this, R.style.AlertDialogCustom));
                                                builder.setTitle("Informasi");
                                                builder.setMessage(R.string.msg_no_internet);
                                                builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        check_in(code);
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
                                        // Read off the main thread for the same reason as the
                                        // check-in body.
                                        final String json = response.body().string();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    if (response.isSuccessful()) {
                                                        JSONObject jsonObject = new JSONObject(json);
                                                        // Only token.access_token from the refresh answer is
                                                        // stored. The same code is then posted again, and
                                                        // check_in shows dialogLoading once more.
                                                        sessionManager.refresh_token(jsonObject.getJSONObject("token").getString("access_token"));
                                                        check_in(code);
                                                    } else {
                                                        // Any non-2xx answer to the refresh ends the
                                                        // session.
                                                        sessionManager.logoutUser(Scan.this);
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    } else {
                        // Any other status, for example 401 or 404. The body is parsed only to
                        // test it. A JSON body leads to logout, while a non-JSON body throws into
                        // the catch below and gets the server-error retry dialog instead.
                        new JSONObject(json);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialogLoading.dismiss();
                                sessionManager.logoutUser(Scan.this);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Catches the JSON parse failures from the branches above and anything else
                    // thrown while reading, and always offers a retry with the same code.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialogLoading.dismiss();
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(Scan.this, R.style.AlertDialogCustom));
                            builder.setTitle("Informasi");
                            builder.setMessage(R.string.msg_server_error);
                            builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    check_in(code);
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
