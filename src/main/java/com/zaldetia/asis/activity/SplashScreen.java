/*
 * Shows the installed version name, waits briefly, then sends that version to the server's
 * version-check endpoint and acts on the reply. onCreate starts LongOperation, and its
 * onPostExecute calls cek_versi on the main thread. cek_versi enqueues an OkHttp request whose
 * callbacks run off the main thread, so every UI step is posted back through runOnUiThread. A
 * reply with success true passes control to the session manager's checkLogin, and success false
 * clears the session and opens dialogUpdate. Failures show a dialog that cannot be cancelled and
 * whose only button calls cek_versi again, so the check repeats until it gets an answer.
 */
package com.zaldetia.asis.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.zaldetia.asis.R;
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

public class SplashScreen extends AppCompatActivity {
    /**
     * Created in onCreate before the delayed check starts; UI-thread runnables later use it either
     * to call checkLogin or to destroy the session.
     */
    SessionManager sessionManager;
    TextView txt_version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        sessionManager = new SessionManager(this);
        txt_version = findViewById(R.id.txt_version);

        // The version name read here is only displayed; cek_versi reads it again for its own
        // request.
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String curVersionName = packageInfo.versionName;

        txt_version.setText(curVersionName);

        // short delay, then check the app version with the server
        new LongOperation().execute("");
    }

    /**
     * A background task used only as a delay: doInBackground sleeps off the main thread, then
     * onPostExecute runs on the main thread and starts the version check.
     */
    private class LongOperation extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // The loop runs exactly once, so the total wait is 200 ms.
            for (int i = 0; i < 1; i++) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // An interruption only ends the wait early; the task still returns, and the
                    // check still runs.
                    Thread.interrupted();
                }
            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            cek_versi();
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Posts the installed versionName as the form field versionCode to /auth/cek_versi and handles
     * every outcome. It is also the retry action of each error dialog, and each retry builds a
     * fresh request.
     */
    private void cek_versi() {
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String curVersionName = packageInfo.versionName;

        RequestBody formBody = new FormBody.Builder()
                .add("versionCode", curVersionName)
                .build();

        // enqueue returns at once and its callbacks arrive on an OkHttp worker thread, which is
        // why each branch below wraps dialogs, toasts and session calls in runOnUiThread.
        Call connect = Connect.postData(formBody, "/auth/cek_versi");
        connect.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                SplashScreen.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(SplashScreen.this, R.style.AlertDialogCustom));
                        builder.setTitle("Informasi");
                        builder.setMessage(R.string.msg_no_internet);
                        builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                cek_versi();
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
                // The body can be read only once, so it is kept in a final string that the later
                // runnables capture.
                final String json = response.body().string();
                Log.d("devtag", json);
                try {
                    // A 2xx reply must be a JSON object with a boolean success; a missing key or a
                    // non-JSON body throws here and lands in the outer catch's retry dialog.
                    if (response.isSuccessful()) {

                        final JSONObject jo = new JSONObject(json);

                        if (jo.getBoolean("success")) {
                            SplashScreen.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    sessionManager.checkLogin();
                                }
                            });
                        } else {
                            SplashScreen.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The session is destroyed first, then the reply's message
                                        // and url are passed to dialogUpdate; if either key is
                                        // missing, the JSONException is only printed, no dialog
                                        // appears, and the splash screen stays as it is.
                                        sessionManager.destroy();
                                        dialogUpdate(jo.getString("message"), jo.getString("url"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    } else {
                        // A 500 reply is shown either as per-field messages or, when the body is
                        // not JSON, as a retryable server-error dialog.
                        if (response.code() == 500) {
                            SplashScreen.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (Helper.isJSONValid(json)) {
                                        try {
                                            JSONObject jb = new JSONObject(json);
                                            JSONObject message = jb.getJSONObject("message");

                                            // Expects message to map each field name to an array
                                            // of strings and shows one toast per string, with no
                                            // retry offered. For example,
                                            // {"message":{"versionCode":["a","b"]}} produces two
                                            // toasts.
                                            Iterator<String> iter = message.keys();
                                            while (iter.hasNext()) {
                                                String key = iter.next();
                                                JSONArray jsonArray = message.getJSONArray(key);
                                                for (int i = 0; i < jsonArray.length(); i++) {
                                                    String value = jsonArray.getString(i);
                                                    Toasty.error(SplashScreen.this, value, Toast.LENGTH_SHORT, true).show();
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(SplashScreen.this, R.style.AlertDialogCustom));
                                        builder.setTitle("Informasi");
                                        builder.setMessage(R.string.msg_server_error);
                                        builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                cek_versi();
                                            }
                                        });
                                        AlertDialog dialog = builder.create();
                                        dialog.setCancelable(false);
                                        dialog.show();
                                    }
                                }
                            });
                        } else {
                            // Any other non-2xx response is expected to carry a top-level
                            // "message". If it is not JSON, the outer catch offers a retry.
                            final JSONObject jo = new JSONObject(json);
                            SplashScreen.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Toasty.error(SplashScreen.this, jo.getString("message"), Toast.LENGTH_SHORT, true).show();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    SplashScreen.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(SplashScreen.this, R.style.AlertDialogCustom));
                            builder.setTitle("Informasi");
                            builder.setMessage(R.string.msg_server_error);
                            builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    cek_versi();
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
     * Builds a custom dialog with no title that shows the server's message and two cards. The
     * negative card closes the dialog and finishes the activity. The positive card opens url with
     * ACTION_VIEW and only dismisses the dialog, leaving the splash screen open with no further
     * check.
     */
    private void dialogUpdate(String message, String url) {
        Dialog dialogEx = new Dialog(this);
        dialogEx.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touching outside dismisses the dialog without either action, so the activity stays open
        // with neither a version check nor a login check pending.
        dialogEx.setCanceledOnTouchOutside(true);
        dialogEx.setContentView(R.layout.dialog_update);
        // The window background is made transparent so that only the inflated layout's own
        // background is drawn.
        dialogEx.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TextView txt_message = dialogEx.findViewById(R.id.txt_message);
        txt_message.setText(message);

        CardView layNegative = dialogEx.findViewById(R.id.layNegative);
        layNegative.setOnClickListener(view -> {
            dialogEx.dismiss();
            finish();
        });

        CardView layPositive = dialogEx.findViewById(R.id.layPositive);
        layPositive.setOnClickListener(view -> {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(viewIntent);
            dialogEx.dismiss();
        });
        dialogEx.show();

    }

}
