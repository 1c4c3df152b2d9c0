/*
 * Lets the user search the spare parts for one service record, tick them with a description each,
 * and hand the selection to the hosting ActivityFormService. The first argument becomes
 * servicere_id. onViewCreated wires the views, an empty shared data list and its adapter, then
 * calls get_sparepart, which also runs on every change of the search field. get_sparepart hides
 * the list, sends an authenticated request built by Connect, and its callback refills data in
 * place or reports the error. On a 401 it refreshes the token and searches again. Save checks the
 * adapter's checked rows before calling store_sparepart.
 */
package com.zaldetia.asis.bottomFragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zaldetia.asis.R;
import com.zaldetia.asis.activity.ActivityFormService;
import com.zaldetia.asis.adapter.AdapterSparepart;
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
import okhttp3.HttpUrl;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BottomFragmentSparepart extends BottomSheetDialogFragment {

    private ProgressBar progress_list;
    private TextView txt1,txt2;
    private EditText txt_search;
    RecyclerView list_sparepart;
    AdapterSparepart adapterSparepart;
    /**
     * This list is owned by the fragment and shared with adapterSparepart. Each successful reply
     * clears and refills it in place, so the adapter only needs notifyDataSetChanged rather than a
     * new list.
     */
    ArrayList<HashMap<String,String>> data;
    private RelativeLayout lyt_no_data;
    private Button btn_cancel,btn_save;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    /**
     * Holds the first fragment argument and is sent as the servicere_id query parameter on every
     * search.
     */
    private String servicere_id;
    private SessionManager sessionManager;
    private ActivityFormService activityFormService;


    public static BottomFragmentSparepart newInstance(String param1, String param2) {
        BottomFragmentSparepart fragment = new BottomFragmentSparepart();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
            servicere_id = mParam1;
        }
        // This runs in onCreate so the style is in place before the dialog is created.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme);

    }

    // Layout dari bottom sheet
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bottom_sparepart, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        list_sparepart = view.findViewById(R.id.list_sparepart);
        lyt_no_data = view.findViewById(R.id.lyt_no_data);
        // The two texts are looked up inside the no-data layout and get fixed wording. That layout
        // is shown only when a successful search returns an empty array.
        txt1 = lyt_no_data.findViewById(R.id.txt_1);
        txt2 = lyt_no_data.findViewById(R.id.txt_2);
        // Within this fragment the session manager is only used when a 401 reply makes
        // get_sparepart store a refreshed token or log the user out.
        sessionManager = new SessionManager(getActivity());
        // store_sparepart is called on this reference, so the host must be an ActivityFormService
        // or the cast throws.
        activityFormService = (ActivityFormService)getActivity();

        btn_cancel = view.findViewById(R.id.btn_cancel);
        btn_save = view.findViewById(R.id.btn_save);

        txt1.setText("Information");
        txt2.setText("Sparepart Not Found");
        progress_list = view.findViewById(R.id.progress_list);
        txt_search = view.findViewById(R.id.txt_search);

        // The list is created empty here and handed to the adapter before the first request, so
        // every callback fills the same instance the adapter draws from.
        data = new ArrayList<HashMap<String,String>>();
        adapterSparepart = new AdapterSparepart(getActivity(),data);
        list_sparepart.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        list_sparepart.setAdapter(adapterSparepart);

        // Every keystroke starts a new request with no debounce or cancellation, so replies can
        // arrive out of order; a list is shown only for the search text still in the field.
        txt_search.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) { }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                get_sparepart();
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Save requires at least one checked spare part. With none checked, a warning is
                // shown and the activity is not called.
                if(adapterSparepart.getCheckedData().size()<1){
                    Toasty.warning(getActivity(), "spare parts have not been added", Toast.LENGTH_SHORT).show();
                    return;
                }

                ArrayList<HashMap<String, String>> dtx = adapterSparepart.getCheckedData();
                for(int i = 0; i < dtx.size(); i++) {
                    // Every checked row needs a non-empty trsparepart_ket. Rows loaded with a JSON
                    // null description hold "" after parsing, so they block saving until that
                    // value is filled in.
                    if(dtx.get(i).get("trsparepart_ket").length()<1){
                        Toasty.warning(getActivity(), "form description cannot be null", Toast.LENGTH_SHORT).show();
                        return;

                    }
                }

                activityFormService.store_sparepart(adapterSparepart.getCheckedData());
            }
        });

        // The first load runs with an empty search field, so no sparepart_name filter is sent.
        get_sparepart();
    }

    /**
     * Each call resets the sheet to its loading state, builds the search URL from servicere_id and
     * the current field text, and enqueues the request. Every result path ends in the callback:
     * the list is filled, the no-data layout is shown, a toast or a retry dialog appears, or a
     * token refresh is followed by a new call to this method.
     */
    public void get_sparepart(){
        progress_list.setVisibility(View.VISIBLE);
        list_sparepart.setVisibility(View.GONE);
        lyt_no_data.setVisibility(View.GONE);

        // For example, an empty search gives only the servicere_id parameter, while typing
        // "filter" adds sparepart_name=filter through the builder below.
        String urlx = Connect.url + "/sparepart?servicere_id="+servicere_id;

        String sparepart_name = txt_search.getText().toString();

        HttpUrl.Builder urlBuilder = HttpUrl.parse(urlx).newBuilder();
        if(sparepart_name.length()>0){
            // encoded so the search text cannot alter other query parameters
            urlBuilder.addQueryParameter("sparepart_name", sparepart_name);
        }
        String url = urlBuilder.build().toString();

        // enqueue runs the call off the main thread, and OkHttp then invokes either onFailure or
        // onResponse for it.
        Call connectx = Connect.getDataToken(url,getActivity());
        connectx.enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                // Callbacks run on an OkHttp worker thread, so all UI work is posted to the main
                // thread through Helper.safeUi, which drops it once the sheet is detached.
                Helper.safeUi(BottomFragmentSparepart.this, new Runnable() {
                    public void run() {
                        // This dialog cannot be cancelled, so its only way out is the retry
                        // button, which runs the whole search again with the current field text.
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
                        alertDialogBuilder.setTitle("Informasi");
                        alertDialogBuilder.setMessage(R.string.msg_no_internet);
                        alertDialogBuilder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                get_sparepart();
                            }
                        });

                        AlertDialog alert = alertDialogBuilder.create();
                        alert.setCancelable(false);
                        alert.show();
                    }
                });
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                // The body can be read only once, so it is turned into a string here and that
                // string feeds every branch below. This read happens before the try block.
                String json = response.body().string();
                Log.d("kestrel",json);

                try {
                    // There are four branches: a 2xx reply with success true fills the list, a 2xx
                    // reply with success false shows the message, 500 is handled specially, 401
                    // refreshes the token, and any other code shows a message toast.
                    if (response.isSuccessful()) {
                        JSONObject jo = new JSONObject(json);
                        if (jo.getBoolean("success")) {
                            Helper.safeUi(BottomFragmentSparepart.this, new Runnable() {
                                public void run() {
                                    try {
                                        // sparepart_name is the text captured when this request
                                        // was built. If the field has changed since, this reply is
                                        // dropped and the progress bar stays visible for the newer
                                        // request.
                                        if (!sparepart_name.equals(txt_search.getText().toString())) return;
                                        progress_list.setVisibility(View.GONE);
                                        JSONArray j_data = jo.getJSONArray("data");
                                        // data is cleared even when the array is empty. In that
                                        // case the list stays hidden and the no-data layout is
                                        // shown, so the adapter is not notified.
                                        data.clear();
                                        if(j_data.length()>0){
                                            for(int i = 0; i < j_data.length(); i++) {
                                                JSONObject jo_data = j_data.getJSONObject(i);
                                                HashMap<String, String> map = new HashMap<>();
                                                // Each item must carry these four keys. A missing
                                                // one throws a JSONException, which is caught below
                                                // after earlier rows may already be in data, and the
                                                // list stays hidden because the visibility changes
                                                // come after the loop.
                                                map.put("sparepart_id",jo_data.getString("sparepart_id"));
                                                map.put("sparepart_name",jo_data.getString("sparepart_name"));
                                                map.put("sparepart_qty",jo_data.getString("sparepart_qty"));
                                                map.put("trsparepart_qty",jo_data.getString("trsparepart_qty"));
                                                String desc = "";
                                                // A JSON null description becomes "" here, so the
                                                // save check sees an empty string and asks the user
                                                // for a description.
                                                if (!jo_data.isNull("trsparepart_ket")) {
                                                    desc = jo_data.getString("trsparepart_ket");
                                                }
                                                map.put("trsparepart_ket",desc);
                                                data.add(map);
                                            }
                                            list_sparepart.setVisibility(View.VISIBLE);
                                            progress_list.setVisibility(View.GONE);
                                            lyt_no_data.setVisibility(View.GONE);
                                            adapterSparepart.notifyDataSetChanged();
                                        }else{
                                            list_sparepart.setVisibility(View.GONE);
                                            progress_list.setVisibility(View.GONE);
                                            lyt_no_data.setVisibility(View.VISIBLE);
                                        }
                                    } catch (JSONException e) {
                                        Log.e("error", e.getMessage());
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            // With success false the progress bar is hidden and only the server
                            // message is shown. The list and the no-data layout remain hidden from
                            // the start of get_sparepart.
                            Helper.safeUi(BottomFragmentSparepart.this, new Runnable() {
                                public void run() {
                                    try {
                                        progress_list.setVisibility(View.GONE);
                                        Toasty.error(getActivity(), jo.getString("message"), Toast.LENGTH_SHORT, true).show();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    } else {
                        if (response.code() == 500) {
                            Helper.safeUi(BottomFragmentSparepart.this, new Runnable() {
                                public void run() {
                                    progress_list.setVisibility(View.GONE);
                                    // The message is read as an object of string arrays, with one
                                    // toast per string. For example, {"message":{"qty":["a","b"]}}
                                    // shows two toasts, "a" then "b".
                                    if(Helper.isJSONValid(json)){
                                        try {
                                            JSONObject jo = new JSONObject(json);
                                            JSONObject message = jo.getJSONObject("message");
                                            Iterator<String> iter = message.keys();
                                            while (iter.hasNext()) {
                                                String key = iter.next();
                                                JSONArray jsonArray = message.getJSONArray(key);
                                                for (int i=0;i<jsonArray.length();i++) {
                                                    String value = jsonArray.getString(i);
                                                    Toasty.error(getActivity(), value, Toast.LENGTH_SHORT, true).show();
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }else{
                                        // A 500 reply whose body is not JSON gets the
                                        // non-cancellable server-error dialog with retry.
                                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),R.style.AlertDialogCustom));
                                        alertDialogBuilder.setTitle("Informasi");
                                        alertDialogBuilder.setMessage(R.string.msg_server_error);
                                        alertDialogBuilder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface arg0, int arg1) {
                                                get_sparepart();
                                            }
                                        });

                                        AlertDialog alert = alertDialogBuilder.create();
                                        alert.setCancelable(false);
                                        alert.show();
                                    }

                                }
                            });
                        } else if(response.code()==401){
                            // On 401 the token is refreshed and the search is repeated once the
                            // new access token is saved. If the refresh is rejected, the user is
                            // logged out; a network failure during the refresh offers a retry.
                            Helper.safeUi(BottomFragmentSparepart.this, new Runnable() {
                                public void run() {
                                    // The refresh is enqueued from within the posted runnable, and
                                    // its callbacks again post their UI work through
                                    // Helper.safeUi.
                                    Connect.refreshToken(getActivity()).enqueue(new Callback() {
                                        @Override
                                        public void onFailure(@NotNull Call call, @NotNull IOException e) {
                                            Helper.safeUi(BottomFragmentSparepart.this, new Runnable() {
                                                public void run() {
                                                    // Retry starts again from the search request, not
                                                    // from the refresh call.
                                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
                                                    alertDialogBuilder.setTitle("Informasi");
                                                    alertDialogBuilder.setMessage(R.string.msg_no_internet);
                                                    alertDialogBuilder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface arg0, int arg1) {
                                                            get_sparepart();
                                                        }
                                                    });

                                                    AlertDialog alert = alertDialogBuilder.create();
                                                    alert.setCancelable(false);
                                                    alert.show();
                                                }
                                            });
                                        }
                                        @Override
                                        public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                                            String json = response.body().string();
                                            Log.d("KESTREL2",String.valueOf(response.code()));
                                            if (response.isSuccessful()) {
                                                Helper.safeUi(BottomFragmentSparepart.this, new Runnable() {
                                                    public void run() {

                                                        try {
                                                            // The refresh reply is expected to hold
                                                            // token.access_token. Once it is saved,
                                                            // get_sparepart runs again with whatever text is
                                                            // then in the search field.
                                                            JSONObject jsonObject = new JSONObject(json);
                                                            sessionManager.refresh_token(
                                                                    jsonObject.getJSONObject("token").getString("access_token")
                                                            );
                                                            get_sparepart();
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }

                                                    }
                                                });
                                            } else {
                                                Helper.safeUi(BottomFragmentSparepart.this, new Runnable() {
                                                    public void run() {
                                                        sessionManager.logoutUser(getActivity());
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            });
                        }else{
                            // Other error codes are assumed to return JSON with a "message"
                            // string. A non-JSON body throws, and the outer catch offers a retry.
                            JSONObject jo = new JSONObject(json);
                            // The message was parsed on the worker thread, so only the toast and
                            // the progress bar change happen on the UI side.
                            Helper.safeUi(BottomFragmentSparepart.this, new Runnable() {
                                public void run() {
                                    try {
                                        progress_list.setVisibility(View.GONE);
                                        Toasty.error(getActivity(), jo.getString("message"), Toast.LENGTH_SHORT, true).show();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                }catch(Exception e){
                    // This catches failures that occur while the reply is being dispatched, such
                    // as a body that is not JSON or has no success field. Exceptions thrown later
                    // inside the posted runnables are handled by their own catch blocks.
                    Helper.safeUi(BottomFragmentSparepart.this, new Runnable() {
                        public void run() {
                            progress_list.setVisibility(View.GONE);
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),R.style.AlertDialogCustom));
                            alertDialogBuilder.setTitle("Informasi");
                            alertDialogBuilder.setMessage(R.string.msg_server_error);
                            alertDialogBuilder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    get_sparepart();
                                }
                            });

                            AlertDialog alert = alertDialogBuilder.create();
                            alert.setCancelable(false);
                            alert.show();
                        }
                    });
                }
            }
        });
    }

    private void set_dummy_data(){
        HashMap<String, String> sub;
        sub = new HashMap<>();
        sub.put("name","Diluent Prime");
        data.add(sub);

        sub = new HashMap<>();
        sub.put("name","Rinse Prime");
        data.add(sub);

        sub = new HashMap<>();
        sub.put("name","Lyse Prime");
        data.add(sub);

        sub = new HashMap<>();
        sub.put("name","Lyse Prime");
        data.add(sub);

        sub = new HashMap<>();
        sub.put("name","Zap Aperture");
        data.add(sub);

        sub = new HashMap<>();
        sub.put("name","Flush Aperture");
        data.add(sub);

        sub = new HashMap<>();
        sub.put("name","Probe Cleanser");
        data.add(sub);

        sub = new HashMap<>();
        sub.put("name","Cleaning Chamber WBC");
        data.add(sub);

        sub = new HashMap<>();
        sub.put("name","Cleaning Chamber RBC");
        data.add(sub);

        sub = new HashMap<>();
        sub.put("name","Cleaning Probe");
        data.add(sub);

        sub = new HashMap<>();
        sub.put("name","Probe Wipe");
        data.add(sub);

        sub = new HashMap<>();
        sub.put("name","Cek HGB Gain");
        data.add(sub);
        adapterSparepart.notifyDataSetChanged();
    }
}
