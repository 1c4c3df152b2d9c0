/*
 * Shows one scheduled visit in a bottom sheet and lets the user act on it: open a map at the
 * customer's coordinates, start the Scan activity with the schedule_id, reschedule, or cancel. The
 * visit arrives as a string map through newInstance and the arguments bundle, and onViewCreated
 * reads it to fill in the name and wire up the four buttons. Cancel runs through DialogConfirm to
 * confirm_close and actionCancel. Reschedule runs through DialogReschedule to submit_reschedule
 * and actionReschedule. Both post a form, branch on the HTTP status and touch the UI only through
 * safeUi.
 */
package com.zaldetia.asis.bottomFragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zaldetia.asis.R;
import com.zaldetia.asis.activity.Scan;
import com.zaldetia.asis.adapter.AdapterOnTheSpot;
import com.zaldetia.asis.dialog.DialogConfirm;
import com.zaldetia.asis.dialog.DialogLoading;
import com.zaldetia.asis.dialog.DialogReschedule;
import com.zaldetia.asis.libs.Connect;
import com.zaldetia.asis.libs.Helper;
import com.zaldetia.asis.libs.SessionManager;
import com.zaldetia.asis.moduleInterface.InterfaceConfirm;
import com.zaldetia.asis.moduleInterface.InterfaceReload;
import com.zaldetia.asis.moduleInterface.InterfaceReschedule;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements InterfaceConfirm and InterfaceReschedule so the two dialogs built in onViewCreated
 * can call back into this sheet. confirm_close and submit_reschedule are the entry points that
 * start the network requests.
 */
public class BottomFragmentHome extends BottomSheetDialogFragment implements InterfaceConfirm, InterfaceReschedule {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;

    /**
     * The list adapter whose reload_data runs after a successful cancel or reschedule, before the
     * sheet closes. When it is null, the parent fragment is reloaded instead.
     */
    AdapterOnTheSpot adapterOnTheSpot;
    private static final String ARG_DATA = "arg_data";
    /**
     * The visit's fields as strings, read from the arguments in onCreate. Two keys are used:
     * "schedule_id", which is sent with every request and passed to Scan, and "customer", a string
     * from which Helper.parse_from_object pulls customer_name, customer_lat and customer_lng. It
     * must be non-null by onViewCreated, so the sheet has to be created with arguments that hold
     * ARG_DATA.
     */
    private HashMap<String ,String> data;
    /**
     * Created in onViewCreated and shared by both requests. It is shown at the start of
     * actionCancel and actionReschedule and dismissed from the runnables that handle their
     * replies.
     */
    DialogLoading dialogLoading;
    /**
     * Built once per view and reused for every tap on the cancel button, so repeated taps show the
     * same dialog instance.
     */
    DialogConfirm dialogConfirm;

    /**
     * Can be called after newInstance to replace the adapter. Whichever adapter was set last is
     * the one reloaded on success.
     */
    public void setAdapter(AdapterOnTheSpot adapterOnTheSpot) {
        this.adapterOnTheSpot = adapterOnTheSpot;
    }

    /**
     * Holds the saved login. The 403 path writes a new access token into it, and several error
     * paths call its logoutUser.
     */
    SessionManager sessionManager;

    /**
     * Stores data in the arguments bundle as a Serializable, which a HashMap is, so the map is
     * restored with the fragment after re-creation. The adapter is handed over directly through
     * setAdapter rather than through the bundle.
     */
    public static BottomFragmentHome newInstance(HashMap<String, String> data, AdapterOnTheSpot adapterOnTheSpot) {
        BottomFragmentHome fragment = new BottomFragmentHome();
        Bundle args = new Bundle();
        args.putSerializable(ARG_DATA, data);
        fragment.setArguments(args);
        fragment.setAdapter(adapterOnTheSpot);
        return fragment;
    }

    private TextView txt_name;
    private MaterialRippleLayout btn_navigate, btn_scan, btn_reschedule, btn_cancel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null only when the fragment was constructed without newInstance. In that
        // case data stays null, which onViewCreated does not allow, since it calls data.get right
        // away.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
            data = (HashMap<String, String>) getArguments().getSerializable(ARG_DATA);
        }
        // setStyle has to run here, before the dialog is created, for the custom bottom sheet
        // theme to apply to it.
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the dialog fragment adds the returned view to its own
        // window.
        View view = inflater.inflate(R.layout.fragment_bottom_home, container, false);
        return view;
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each new view gets its own loading dialog and session helper, both bound to the host
        // activity returned by getActivity().
        dialogLoading = new DialogLoading(getActivity());
        sessionManager = new SessionManager(getActivity());
        txt_name = view.findViewById(R.id.txt_name);
        btn_navigate = view.findViewById(R.id.btn_navigate);
        btn_scan = view.findViewById(R.id.btn_scan);
        btn_reschedule = view.findViewById(R.id.btn_reschedule);
        btn_cancel = view.findViewById(R.id.btn_cancel);
        // This sheet is passed as the InterfaceConfirm listener, whose confirm_close runs
        // actionCancel. The text is the question the dialog shows before a cancel is sent.
        dialogConfirm = new DialogConfirm(getActivity(),this,"Apakah anda yakin ingin membatalkan tiket ini ?");

        // data.get("customer") holds the customer object as a string. Helper.parse_from_object
        // reads one named field from it and returns that field as text for the label.
        txt_name.setText(Helper.parse_from_object("customer_name", data.get("customer")));

        String latitude = Helper.parse_from_object("customer_lat", data.get("customer"));
        String longitude = Helper.parse_from_object("customer_lng", data.get("customer"));

        // If either coordinate reads as the text "null", the navigate button is hidden, so a map
        // link with a missing point can't be opened. Both values are compared with equals, so
        // parse_from_object must not return a null reference here.
        if(latitude.equals("null") || longitude.equals("null")){
            btn_navigate.setVisibility(View.GONE);
        }

        btn_navigate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // latitude and longitude are captured from onViewCreated. With latitude -6.2 and
                // longitude 106.8, the query becomes q=-6.2,106.8, and ACTION_VIEW hands that
                // address to whichever app handles it.
                Uri mapUri = Uri.parse("https://www.google.com/maps?q="+latitude+","+longitude);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, mapUri);
                startActivity(browserIntent);
            }
        });

        btn_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(),Scan.class);
                // Scan receives only the schedule_id, under the extra key "schedule_id". The sheet
                // stays open while Scan runs, because nothing here dismisses it.
                intent.putExtra("schedule_id",data.get("schedule_id"));
                startActivity(intent);
            }
        });

        btn_reschedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new DialogReschedule is built for each tap, with this sheet as its
                // InterfaceReschedule, so submit_reschedule below is the method it can call back.
                DialogReschedule dialogReschedule = new DialogReschedule(getActivity(),BottomFragmentHome.this);
                dialogReschedule.show();
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No request is sent on this tap. The cancel goes out only from confirm_close,
                // after the confirmation dialog.
                dialogConfirm.show();
            }
        });


    }

    /**
     * The InterfaceConfirm callback. Apart from actionCancel's own retry buttons and token-refresh
     * path, it is the only caller of actionCancel.
     */
    @Override
    public void confirm_close() {
        actionCancel();
    }

    /**
     * Sends a cancel request for this sheet's schedule_id using the saved token. The loading
     * dialog is shown first, and each result branch closes it, except the 403 refresh path.
     * FormBody.Builder.add throws if schedule_id is null.
     */
    public void actionCancel(){
        // The loading dialog is shown again on every call, including each retry. Every caller runs
        // on the main thread: the confirm callback, the retry buttons and the refresh runnable.
        dialogLoading.show();
        RequestBody requestBody = new FormBody.Builder()
                .add("schedule_id", data.get("schedule_id"))
                .build();

        // enqueue runs the call asynchronously, and OkHttp invokes the callbacks on a background
        // thread, so every UI step below goes through safeUi.
        Call connectx = Connect.postDataToken(requestBody,"/schedule/request_cancel",getActivity());
        connectx.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // onFailure covers the case where no response arrives at all, such as no network
                // or a timeout. The alert can't be closed with back or an outside tap. Its only
                // button calls actionCancel again, which builds a fresh request from the same
                // schedule_id.
                safeUi(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
                        builder.setTitle("Informasi");
                        builder.setMessage(R.string.msg_no_internet);
                        builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                actionCancel();
                            }
                        });
                        AlertDialog alert1 = builder.create();
                        alert1.setCancelable(false);
                        alert1.show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once, so it is read here, and the string is shared by
                // every branch below. An IOException while reading leaves onResponse before the
                // try, so the catch below doesn't handle it.
                String json = response.body().string();
                Log.d("devlog", json);
                try {
                    if (response.isSuccessful()) {
                        Log.d("asis", "MASUK 1");
                        // Parsing happens here, off the main thread, so a body that isn't JSON
                        // throws straight into the outer catch rather than inside a runnable.
                        JSONObject jo = new JSONObject(json);
                        // A 2xx status alone does not mean the cancel worked. The JSON success
                        // flag decides whether a success or a warning toast is shown. If the flag
                        // is missing, getBoolean throws, and the outer catch closes the loading
                        // dialog and offers a retry.
                        if (jo.getBoolean("success")) {
                            Log.d("asis", "MASUK 2");
                            safeUi(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        dialogLoading.dismiss();
                                        Toasty.success(getActivity(), jo.getString("message"),Toasty.LENGTH_SHORT).show();
                                        // The list adapter is reloaded before this sheet is
                                        // dismissed, so the list no longer shows the cancelled
                                        // schedule. adapterOnTheSpot is set only through
                                        // newInstance or setAdapter. It is not kept in the
                                        // arguments bundle, so after the fragment is re-created
                                        // the page that showed it, its parent, reloads instead.
                                        if (adapterOnTheSpot != null) {
                                            adapterOnTheSpot.reload_data();
                                        } else {
                                            ((InterfaceReload) getParentFragment()).reload_data();
                                        }
                                        dismiss();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                        } else {
                            // When success is false, only the loading dialog closes. The sheet
                            // stays open with a warning toast, so the user can try again.
                            safeUi(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Log.d("asis", "MASUK 3");
                                        dialogLoading.dismiss();
                                        Toasty.warning(getActivity(), jo.getString("message"), Toasty.LENGTH_SHORT, true).show();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    } else if (response.code() == 500) {
                        // A 500 reply may carry a message or an error page. When
                        // Helper.isJSONValid accepts the body, its message is shown as a warning
                        // toast. Otherwise the server-error alert offers to send the cancel again.
                        safeUi(new Runnable() {
                            @Override
                            public void run() {
                                dialogLoading.dismiss();
                                if (Helper.isJSONValid(json)) {
                                    try {
                                        JSONObject jo = new JSONObject(json);
                                        Toasty.warning(getActivity(), jo.getString("message"), Toasty.LENGTH_SHORT).show();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
                                    builder.setTitle("Informasi");
                                    builder.setMessage(R.string.msg_server_error);
                                    builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            actionCancel();
                                        }
                                    });
                                    AlertDialog alert1 = builder.create();
                                    alert1.setCancelable(false);
                                    alert1.show();
                                }
                            }
                        });
                    } else if (response.code() == 403) {
                        // Each 403 starts a token refresh. A successful refresh stores the new
                        // access token and sends the cancel again, and a failed connection offers
                        // to retry the whole cancel. The refresh call is enqueued from inside a
                        // safeUi runnable, so its callbacks also run off the main thread and use
                        // safeUi again.
                        safeUi(new Runnable() {
                            @Override
                            public void run() {
                                Connect.refreshToken(getActivity()).enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        safeUi(new Runnable() {
                                            @Override
                                            public void run() {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
                                                builder.setTitle("Informasi");
                                                builder.setMessage(R.string.msg_no_internet);
                                                builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        actionCancel();
                                                    }
                                                });
                                                AlertDialog alert1 = builder.create();
                                                alert1.setCancelable(false);
                                                alert1.show();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        // Only isSuccessful decides the refresh outcome. The body
                                        // is read before that check but parsed only in the success
                                        // branch.
                                        String json = response.body().string();
                                        Log.d("DEVLOG2", "refresh token response code: " + response.code());
                                        if (response.isSuccessful()) {
                                            safeUi(new Runnable() {
                                                @Override
                                                public void run() {

                                                    try {
                                                        JSONObject jsonObject = new JSONObject(json);
                                                        // The refresh reply is read as
                                                        // {"token":{"access_token":...}}, and only
                                                        // access_token is saved. The token is saved before
                                                        // actionCancel runs again, so the resent request
                                                        // goes out with the new one.
                                                        sessionManager.refresh_token(jsonObject.getJSONObject("token").getString("access_token"));
                                                        actionCancel();
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        } else {
                                            // Any non-2xx reply to the refresh logs the user out
                                            // rather than resending the cancel.
                                            safeUi(new Runnable() {
                                                @Override
                                                public void run() {
                                                    sessionManager.logoutUser(getActivity());
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        });
                    } else if (response.code() == 422) {
                        // A 422 reply's message is shown as a warning toast, and no retry is
                        // offered.
                        safeUi(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject jo = new JSONObject(json);
                                    dialogLoading.dismiss();
                                    Toasty.warning(getActivity(), jo.getString("message"), Toasty.LENGTH_SHORT, true).show();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        // Every other status, such as 401 or 404, logs the user out. The body is
                        // parsed first, and the result isn't used. A body that isn't JSON throws
                        // here and goes to the catch below, so that case gets the retry alert
                        // instead of a logout.
                        JSONObject jo = new JSONObject(json);
                        safeUi(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    dialogLoading.dismiss();
                                    sessionManager.logoutUser(getActivity());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // Reached when a 2xx body isn't JSON or lacks success, or when the last branch
                    // can't parse its body. The loading dialog closes, and the user may resend the
                    // cancel.
                    e.printStackTrace();
                    safeUi(new Runnable() {
                        @Override
                        public void run() {
                            dialogLoading.dismiss();
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
                            builder.setTitle("Informasi");
                            builder.setMessage(R.string.msg_server_error);
                            builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    actionCancel();
                                }
                            });
                            AlertDialog alert1 = builder.create();
                            alert1.setCancelable(false);
                            alert1.show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Same flow as actionCancel, for the reschedule endpoint. It shows the loading dialog, posts
     * schedule_id with the chosen date and reason, and handles the reply by status. schedule_date
     * and reason are sent as given, with no format check here. Like schedule_id, none of the three
     * may be null, because FormBody.Builder.add rejects null.
     */
    public void actionReschedule(String schedule_date, String reason){
        dialogLoading.show();
        RequestBody requestBody = new FormBody.Builder()
                .add("schedule_id", data.get("schedule_id"))
                .add("schedule_date", schedule_date)
                .add("reason", reason)
                .build();

        Call connectx = Connect.postDataToken(requestBody,"/schedule/reschedule",getActivity());
        connectx.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                safeUi(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
                        builder.setTitle("Informasi");
                        builder.setMessage(R.string.msg_no_internet);
                        builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The retry reuses the date and reason captured from the first
                                // call, so the user isn't asked for them again.
                                actionReschedule(schedule_date, reason);
                            }
                        });
                        AlertDialog alert1 = builder.create();
                        alert1.setCancelable(false);
                        alert1.show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                Log.d("devlog", json);
                try {
                    if (response.isSuccessful()) {
                        Log.d("asis", "MASUK 1");
                        JSONObject jo = new JSONObject(json);
                        // As with cancel, the JSON success flag, not the status alone, decides
                        // between closing the sheet and a warning toast that leaves it open.
                        if (jo.getBoolean("success")) {
                            Log.d("asis", "MASUK 2");
                            safeUi(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        dialogLoading.dismiss();
                                        Toasty.success(getActivity(), jo.getString("message"),Toasty.LENGTH_SHORT).show();
                                        // The same adapter-or-parent rule as in actionCancel picks
                                        // what reloads, and only after that is the sheet
                                        // dismissed.
                                        if (adapterOnTheSpot != null) {
                                            adapterOnTheSpot.reload_data();
                                        } else {
                                            ((InterfaceReload) getParentFragment()).reload_data();
                                        }
                                        dismiss();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                        } else {
                            safeUi(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Log.d("asis", "MASUK 3");
                                        dialogLoading.dismiss();
                                        Toasty.warning(getActivity(), jo.getString("message"), Toasty.LENGTH_SHORT, true).show();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    } else if (response.code() == 500) {
                        safeUi(new Runnable() {
                            @Override
                            public void run() {
                                dialogLoading.dismiss();
                                // Same 500 handling as in actionCancel. The retry alert resends
                                // the same date and reason.
                                if (Helper.isJSONValid(json)) {
                                    try {
                                        JSONObject jo = new JSONObject(json);
                                        Toasty.warning(getActivity(), jo.getString("message"), Toasty.LENGTH_SHORT).show();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
                                    builder.setTitle("Informasi");
                                    builder.setMessage(R.string.msg_server_error);
                                    builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            actionReschedule(schedule_date, reason);
                                        }
                                    });
                                    AlertDialog alert1 = builder.create();
                                    alert1.setCancelable(false);
                                    alert1.show();
                                }
                            }
                        });
                    } else if (response.code() == 403) {
                        safeUi(new Runnable() {
                            @Override
                            public void run() {
                                // After a successful refresh, the saved token is replaced and
                                // actionReschedule runs again with the original date and reason. A
                                // refused refresh logs the user out, and a failed connection
                                // offers a retry.
                                Connect.refreshToken(getActivity()).enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        safeUi(new Runnable() {
                                            @Override
                                            public void run() {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
                                                builder.setTitle("Informasi");
                                                builder.setMessage(R.string.msg_no_internet);
                                                builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        actionReschedule(schedule_date, reason);
                                                    }
                                                });
                                                AlertDialog alert1 = builder.create();
                                                alert1.setCancelable(false);
                                                alert1.show();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        String json = response.body().string();
                                        Log.d("DEVLOG2", "refresh token response code: " + response.code());
                                        if (response.isSuccessful()) {
                                            safeUi(new Runnable() {
                                                @Override
                                                public void run() {

                                                    try {
                                                        JSONObject jsonObject = new JSONObject(json);
                                                        sessionManager.refresh_token(jsonObject.getJSONObject("token").getString("access_token"));
                                                        actionReschedule(schedule_date, reason);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        } else {
                                            safeUi(new Runnable() {
                                                @Override
                                                public void run() {
                                                    sessionManager.logoutUser(getActivity());
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        });
                    } else if (response.code() == 422) {
                        safeUi(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject jo = new JSONObject(json);
                                    dialogLoading.dismiss();
                                    Toasty.warning(getActivity(), jo.getString("message"), Toasty.LENGTH_SHORT, true).show();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        // As in actionCancel, any other status logs the user out only if its body
                        // parses as JSON. Otherwise the catch below offers a retry.
                        JSONObject jo = new JSONObject(json);
                        safeUi(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    dialogLoading.dismiss();
                                    sessionManager.logoutUser(getActivity());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // Same fallback as in actionCancel: the loading dialog closes, and the user
                    // may resend the same reschedule.
                    e.printStackTrace();
                    safeUi(new Runnable() {
                        @Override
                        public void run() {
                            dialogLoading.dismiss();
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
                            builder.setTitle("Informasi");
                            builder.setMessage(R.string.msg_server_error);
                            builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    actionReschedule(schedule_date, reason);
                                }
                            });
                            AlertDialog alert1 = builder.create();
                            alert1.setCancelable(false);
                            alert1.show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs r on the main thread only while the fragment is attached. It checks isAdded twice: once
     * on the calling thread and again when the posted task runs, because the sheet may be
     * dismissed in between. If either check fails, r is dropped without running, so none of its
     * dialogs, toasts or retries happen.
     */
    private void safeUi(Runnable r) {
        if (!isAdded()) {
            // fragment sudah di-destroy, jangan jalan
            return;
        }

        // A new Handler on the main Looper is made for each call. Posting queues r behind any UI
        // work already pending, even when safeUi is called from the main thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!isAdded()) {
                return;
            }
            r.run();
        });
    }

    /**
     * InterfaceReschedule callback. It passes the date and reason straight to actionReschedule,
     * which sends them unchanged.
     */
    @Override
    public void submit_reschedule(String schedule_date,String reason) {
        actionReschedule(schedule_date, reason);
    }
}
