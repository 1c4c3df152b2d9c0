/*
 * Runs the login screen: it checks that both fields are filled, posts the credentials as a form,
 * and turns the server reply into a stored session or an on-screen error. Clicking the button
 * calls login(), which shows the loading dialog and enqueues the request. OkHttp then calls back
 * on a background thread, so each branch posts its UI work through runOnUiThread and dismisses
 * that same dialog. The no-connection and server-error branches offer a non-cancelable retry
 * dialog that calls login() again, re-reading the fields.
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.onesignal.OneSignal;
import com.zaldetia.asis.R;
import com.zaldetia.asis.dialog.DialogLoading;
import com.zaldetia.asis.libs.Connect;
import com.zaldetia.asis.libs.Helper;
import com.zaldetia.asis.libs.SessionManager;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts email and password to /auth/login; on success stores the session and hands on to
 * SessionManager.checkLogin, which opens MainActivity.
 */
public class Login extends AppCompatActivity {
    /**
     * Read by login() at send time, so a retry sends whatever the fields hold at that moment.
     */
    EditText txt_email, txt_password;
    Button btn_login;
    /**
     * Shown once per login() call and dismissed in every UI branch of the callback.
     */
    private DialogLoading dialogLoading;
    private SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        sessionManager = new SessionManager(Login.this);
        dialogLoading = new DialogLoading(Login.this);
        txt_email = findViewById(R.id.txt_email);
        txt_password = findViewById(R.id.txt_password);
        btn_login = findViewById(R.id.btn_login);

        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email is trimmed before the check but the password is not, so an email of "
                // " is rejected while a password of "   " passes and is sent.
                if (txt_email.getText().toString().trim().length() < 1 || txt_password.getText().toString().length() < 1) {
                    Toasty.warning(Login.this, "Email and password cannot be empty", Toast.LENGTH_SHORT).show();
                } else {
                    login();
                }
            }
        });
    }

    /**
     * Also re-entered from each retry button, so every retry shows the loading dialog again and
     * sends a fresh request.
     */
    private void login() {
        dialogLoading.show();
        // Mirrors the validation: the trimmed email and the untrimmed password are what reach the
        // server.
        RequestBody formBody = new FormBody.Builder()
                .add("email", txt_email.getText().toString().trim())
                .add("password", txt_password.getText().toString())
                .build();

        Call connect = Connect.postData(formBody, "/auth/login");
        // Callbacks arrive off the main thread, so nothing below touches views except inside
        // runOnUiThread.
        connect.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Reached on I/O failures such as no connection, before any HTTP status exists.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialogLoading.dismiss();
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(Login.this, R.style.AlertDialogCustom));
                        builder.setTitle("Informasi");
                        builder.setMessage(R.string.msg_no_internet);
                        builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                login();
                            }
                        });
                        AlertDialog dialog = builder.create();
                        // With cancel disabled, the only way out is the retry button, which starts
                        // a new login() call.
                        dialog.setCancelable(false);
                        dialog.show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read once, here on the background thread, so every branch below can
                // reuse the same string.
                final String json = response.body().string();
                // Logs only the status code, not the body.
                Log.d("devtag", String.valueOf(response.code()));
                try {
                    if (response.isSuccessful()) {
                        // Parsed before switching threads, so malformed JSON on a 2xx throws into
                        // the outer catch and shows the server-error dialog.
                        final JSONObject jo = new JSONObject(json);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    dialogLoading.dismiss();
                                    // A 2xx status alone is not enough; the body's "success" flag
                                    // decides between storing the session and showing "message".
                                    if (jo.getBoolean("success")) {
                                        // data holds the "user" object SessionManager.get_data reads.
                                        JSONObject data = jo.getJSONObject("data");
                                        // Stores the user_type, the whole data object as a string
                                        // and the access token; this must run before get_data
                                        // below, which reads the stored data.
                                        sessionManager.set_login(data.getJSONObject("user").getString("user_type"), data.toString(),
                                                jo.getJSONObject("token").getString("access_token"));
                                        // SessionManager.logoutUser calls OneSignal.logout, so the push user is set here.
                                        OneSignal.login(sessionManager.get_data("user_id"));
                                        sessionManager.checkLogin();
                                        // Removes Login from the back stack once checkLogin has
                                        // moved on.
                                        finish();
                                    } else {
                                        Toasty.error(Login.this, jo.getString("message"), Toast.LENGTH_SHORT, true).show();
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
                                // A 500 body that is not JSON falls to the retry dialog instead of
                                // the field-error toasts.
                                if (Helper.isJSONValid(json)) {
                                    try {
                                        JSONObject message = new JSONObject(json).getJSONObject("message");
                                        Iterator<String> iter = message.keys();
                                        while (iter.hasNext()) {
                                            JSONArray jsonArray = message.getJSONArray(iter.next());
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                Toasty.error(Login.this, jsonArray.getString(i), Toast.LENGTH_SHORT, true).show();
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(Login.this, R.style.AlertDialogCustom));
                                    builder.setTitle("Informasi");
                                    builder.setMessage(R.string.msg_server_error);
                                    builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            login();
                                        }
                                    });
                                    AlertDialog dialog = builder.create();
                                    dialog.setCancelable(false);
                                    dialog.show();
                                }
                            }
                        });
                    } else {
                        // Any other status is expected to carry {"message": "..."}; a body that is
                        // not JSON throws into the outer catch.
                        final JSONObject jo = new JSONObject(json);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    dialogLoading.dismiss();
                                    // If "message" is missing, the JSONException is printed and
                                    // the user sees only the dialog closing.
                                    Toasty.error(Login.this, jo.getString("message"), Toast.LENGTH_SHORT, true).show();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialogLoading.dismiss();
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(Login.this, R.style.AlertDialogCustom));
                            builder.setTitle("Informasi");
                            builder.setMessage(R.string.msg_server_error);
                            builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    login();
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
