/*
 * Lists the spare parts returned by the server's /sparepart endpoint in a single-column
 * RecyclerView, switching between a progress bar, the list and a "Data not found" panel.
 * onViewCreated binds the views, builds the adapter over the data list and starts get_data(true).
 * get_data sends an asynchronous OkHttp request. Depending on the response, it fills the list,
 * shows the server's error messages, or refreshes the access token on 401 and then runs again. On
 * failure it offers a retry dialog that calls get_data again with the same new_page flag. Every UI
 * change from a callback goes through Helper.safeUi.
 */
package com.zaldetia.asis.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zaldetia.asis.R;
import com.zaldetia.asis.adapter.AdapterListSparepart;
import com.zaldetia.asis.dialog.DialogAddSparepart;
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
import okhttp3.HttpUrl;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSparepart extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private RecyclerView list_sparepart;
    private ProgressBar progress_list;
    private RelativeLayout lyt_no_data;
    private AdapterListSparepart adapterListSparepart;
    private DialogAddSparepart dialogAddSparepart;
    private FloatingActionButton btn_add;
    private DialogLoading dialogLoading;
    private SessionManager sessionManager;
    private TextView txt1, txt2;
    /**
     * Rows for the list, one map per spare part, keyed by the JSON field names. onViewCreated
     * replaces the list; get_data clears it or appends to it.
     */
    private ArrayList<HashMap<String, String>> data = new ArrayList<>();
    /**
     * Set true when a response contained rows, and false when it came back empty.
     */
    private boolean isLoading = false;
    /**
     * Becomes true once a response with success true has been applied.
     */
    private boolean isOpen = false;

    public FragmentSparepart() {
        // Required empty public constructor
    }

    public static FragmentSparepart newInstance(String param1, String param2) {
        FragmentSparepart fragment = new FragmentSparepart();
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
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_sparepart, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        list_sparepart = view.findViewById(R.id.list_sparepart);
        btn_add = view.findViewById(R.id.btn_add);
        // Recreated before the adapter is built, so each new view starts empty and the adapter is
        // given this same instance.
        data = new ArrayList<>();

        sessionManager = new SessionManager(getActivity());
        progress_list = view.findViewById(R.id.progress_list);
        lyt_no_data = view.findViewById(R.id.lyt_no_data);
        txt1 = lyt_no_data.findViewById(R.id.txt_1);
        txt2 = lyt_no_data.findViewById(R.id.txt_2);
        dialogLoading = new DialogLoading(getActivity());

        // set layout no
        // data
        txt1.setText("Information");
        txt2.setText("Data not found");

        adapterListSparepart = new AdapterListSparepart(getActivity(), data, FragmentSparepart.this);
        // A grid with a single span lays the rows out as a plain vertical list.
        list_sparepart.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        list_sparepart.setAdapter(adapterListSparepart);

        // The add button is hidden, so the click listener below fires only if the button is made
        // visible again.
        btn_add.setVisibility(View.GONE);

        btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogAddSparepart = new DialogAddSparepart(getActivity(), FragmentSparepart.this);
                dialogAddSparepart.show();
            }
        });

        // The first load counts as a new page: the list is hidden and the progress bar shows until
        // a callback arrives.
        get_data(true);
    }

    /**
     * new_page true starts over: the list is hidden while loading and data is cleared before new
     * rows go in. false keeps the current rows on screen and appends the response to them. The
     * flag is passed into every retry and into the call after a token refresh, so the repeat
     * behaves like the first request.
     */
    public void get_data(boolean new_page) {

        if (new_page) {
            list_sparepart.setVisibility(View.GONE);
            progress_list.setVisibility(View.VISIBLE);
            lyt_no_data.setVisibility(View.GONE);
        } else {
            list_sparepart.setVisibility(View.VISIBLE);
            progress_list.setVisibility(View.VISIBLE);
            lyt_no_data.setVisibility(View.GONE);
        }

        // HttpUrl.parse returns null unless Connect.url plus "/sparepart" forms a valid http or
        // https URL, and newBuilder would then throw a NullPointerException.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(Connect.url + "/sparepart").newBuilder();
        String url = urlBuilder.build().toString();
        Call call = Connect.getDataToken(url,getActivity());
        // enqueue returns at once. The outcome comes back through exactly one of onFailure or
        // onResponse.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp callbacks run on a background thread, so every UI change is posted with
                // Helper.safeUi, which drops it once the fragment is detached.
                Helper.safeUi(FragmentSparepart.this, new Runnable() {
                    @Override
                    public void run() {
                        // A network failure shows a dialog that cannot be cancelled. Its only
                        // button repeats the request with the same new_page value.
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
                        builder.setTitle("Informasi");
                        builder.setMessage(R.string.msg_no_internet);
                        builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                get_data(new_page);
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
                // The body is read once here, on the callback thread, and kept in json, because
                // OkHttp lets a response body be consumed only once.
                final String json = response.body().string();
                Log.d("devlog", json);
                try {
                    // The checks run in order: any 2xx first, then 500, then 401, then every other
                    // code.
                    if (response.isSuccessful()) {
                        JSONObject jo = new JSONObject(json);
                        // A 2xx body must hold a boolean "success". If that key is missing or the
                        // body is not JSON, the exception reaches the outer catch and the server
                        // error dialog appears.
                        if (jo.getBoolean("success")) {
                            Helper.safeUi(FragmentSparepart.this, new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        isOpen = true;

                                        // Parsing runs inside the Runnable on the UI thread. A
                                        // JSONException here is only logged, so rows added before
                                        // the failure stay in data and the progress bar stays
                                        // visible.
                                        JSONArray j_data = jo.getJSONArray("data");

                                        // clear data if new page
                                        if (new_page) {
                                            // Clearing happens only after a successful reply, so
                                            // the old rows survive a failed or retried request
                                            // until new data is in hand.
                                            data.clear();
                                        }

                                        if (j_data.length() > 0) {
                                            isLoading = true;

                                            // Each element must carry all five string fields. If
                                            // the third element lacks sparepart_qty, the first two
                                            // are added and the loop stops there.
                                            for (int i = 0; i < j_data.length(); i++) {
                                                JSONObject jsonObject = j_data.getJSONObject(i);
                                                HashMap<String, String> map = new HashMap<>();
                                                map.put("usparepart_id", jsonObject.getString("usparepart_id"));
                                                map.put("sparepart_id", jsonObject.getString("sparepart_id"));
                                                map.put("sparepart_name", jsonObject.getString("sparepart_name"));
                                                map.put("sparepart_desc", jsonObject.getString("sparepart_desc"));
                                                map.put("sparepart_qty", jsonObject.getString("sparepart_qty"));

                                                data.add(map);
                                            }

                                            progress_list.setVisibility(View.GONE);
                                            list_sparepart.setVisibility(View.VISIBLE);

                                            // notifyDataSetChanged redraws every row, which covers
                                            // both a cleared-and-refilled list and an appended
                                            // one.
                                            adapterListSparepart.notifyDataSetChanged();
                                        } else {
                                            isLoading = false;
                                            // An empty reply on a new page shows the no-data
                                            // panel. On a later page the existing rows stay, and
                                            // only the progress bar is hidden.
                                            if (new_page) {
                                                progress_list.setVisibility(View.GONE);
                                                lyt_no_data.setVisibility(View.VISIBLE);
                                            } else {
                                                progress_list.setVisibility(View.GONE);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        Log.e("error", e.getMessage());
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            // With success false, the server's "message" is shown as an error
                            // toast. The list and the no-data panel are left as they were.
                            Helper.safeUi(FragmentSparepart.this, new Runnable() {
                                @Override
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
                    } else if (response.code() == 500) {
                        Helper.safeUi(FragmentSparepart.this, new Runnable() {
                            @Override
                            public void run() {
                                progress_list.setVisibility(View.GONE);
                                // A 500 with a JSON body is read as field errors. "message" must
                                // be an object mapping each field to an array of strings, and
                                // every string becomes its own toast, so
                                // {"message":{"qty":["a","b"]}} gives two toasts.
                                if (Helper.isJSONValid(json)) {
                                    try {
                                        JSONObject message = new JSONObject(json).getJSONObject("message");
                                        // Iterate JSON Object
                                        for (Iterator<String> iter = message.keys(); iter.hasNext(); ) {
                                            String key = iter.next();
                                            JSONArray jsonArray = message.getJSONArray(key);
                                            // Iterate JSON Array
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                String value = jsonArray.getString(i);
                                                Toasty.error(getActivity(), value, Toast.LENGTH_SHORT, true).show();
                                            }
                                        }
                                    } catch (JSONException e) {
                                        // A JSON body without that shape is only logged, and no
                                        // dialog or toast appears.
                                        e.printStackTrace();
                                    }
                                } else {
                                    // A 500 whose body is not JSON gets the server error dialog
                                    // with a retry button.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
                                    builder.setTitle("Informasi");
                                    builder.setMessage(R.string.msg_server_error);
                                    builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            get_data(new_page);
                                        }
                                    });

                                    AlertDialog dialog = builder.create();
                                    dialog.setCancelable(false);
                                    dialog.show();
                                }
                            }
                        });
                    } else if (response.code() == 401) {
                        Helper.safeUi(FragmentSparepart.this, new Runnable() {
                            @Override
                            public void run() {
                                // A 401 triggers a token refresh. On success, the new access token
                                // is saved and the original request is retried once through
                                // get_data. If the refresh is rejected, the user is logged out. A
                                // network failure during the refresh offers a retry.
                                Call call = Connect.refreshToken(getActivity());
                                call.enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        Helper.safeUi(FragmentSparepart.this, new Runnable() {
                                            @Override
                                            public void run() {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
                                                builder.setTitle("Informasi");
                                                builder.setMessage(R.string.msg_no_internet);
                                                builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        get_data(new_page);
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
                                        // As with the first response, the refresh body is read on
                                        // the callback thread before anything is posted to the UI.
                                        String json = response.body().string();

                                        if (response.isSuccessful()) {
                                            Helper.safeUi(FragmentSparepart.this, new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        JSONObject jsonObject = new JSONObject(json);
                                                        // The new token is read from token.access_token and
                                                        // saved before get_data runs again. A body without
                                                        // that path throws here; the exception is only
                                                        // printed and the request is not repeated.
                                                        sessionManager.refresh_token(jsonObject.getJSONObject("token").getString("access_token"));
                                                        get_data(new_page);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        } else {
                                            Helper.safeUi(FragmentSparepart.this, new Runnable() {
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
                    } else {
                        // Any other status is expected to carry a JSON "message". If the body is
                        // not JSON, the outer catch offers a retry.
                        JSONObject jo = new JSONObject(json);
                        // Only the toast is posted. The JSON was already parsed above, so a parse
                        // failure never reaches this Runnable.
                        Helper.safeUi(FragmentSparepart.this, new Runnable() {
                            @Override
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

                } catch (Exception e) {
                    // Catches failures that happen outside the Runnables, such as a 2xx or
                    // other-status body that is not JSON or lacks "success". It then hides the
                    // progress bar and offers the server error dialog with a retry using the same
                    // new_page.
                    Helper.safeUi(FragmentSparepart.this, new Runnable() {
                        @Override
                        public void run() {
                            progress_list.setVisibility(View.GONE);
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
                            builder.setTitle("Informasi");
                            builder.setMessage(R.string.msg_server_error);
                            builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    get_data(new_page);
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
