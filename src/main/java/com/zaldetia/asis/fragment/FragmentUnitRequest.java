/*
 * Lists unit requests in a single column, a page at a time, with a filter button that opens
 * BottomFragmentFilterUnitRequest. The sheet hands its result back through submitFilter, which
 * stores it in jsonSearch and reloads from page 1. get_data sends page plus every jsonSearch key
 * as query parameters, so scrolling to the last fully visible row loads the next page with the
 * same filter. Replies arrive on OkHttp's background thread and reach the views through
 * Helper.safeUi, where to_map turns each item into a row of data, the list given to the adapter. A
 * 401 refreshes the token and replays the load.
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zaldetia.asis.R;
import com.zaldetia.asis.adapter.AdapterUnitRequest;
import com.zaldetia.asis.dialogFilter.BottomFragmentFilterUnitRequest;
import com.zaldetia.asis.libs.Connect;
import com.zaldetia.asis.libs.Helper;
import com.zaldetia.asis.libs.SessionManager;
import com.zaldetia.asis.moduleInterface.InterfaceFilterList;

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

/**
 * The Unit request page: the unit requests from "/unit-request", narrowed by the filter sheet, page
 * by page; a row opens its detail.
 */
public class FragmentUnitRequest extends Fragment implements InterfaceFilterList {
    private LinearLayout btn_filter;
    private TextView txt1, txt2;
    private RecyclerView list_unit_request;
    private ProgressBar progress_list;
    private RelativeLayout lyt_no_data;
    private AdapterUnitRequest adapterUnitRequest;
    private SessionManager sessionManager;
    /**
     * The rows given to the adapter, one map per request built by to_map. They are cleared and
     * added to in place, never reassigned, and the adapter is told after each successful page.
     */
    private ArrayList<HashMap<String, String>> data = new ArrayList<>();
    /** The filter sheet's last answer, reopened with it. */
    private JSONObject jsonSearch = new JSONObject();
    /**
     * True only after a page came back with rows. The scroll listener requires it and clears it
     * before asking for the next page, so one scroll to the bottom starts one request. An empty
     * page leaves it false and stops paging until a non-empty reply.
     */
    private boolean isLoading = false;
    /**
     * Page number sent as the "page" query parameter. A fresh load or a new filter resets it to 1,
     * and each scroll-triggered load adds one.
     */
    int page = 1;

    public FragmentUnitRequest() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_unit_request, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        sessionManager = new SessionManager(getActivity());
        btn_filter = view.findViewById(R.id.btn_filter);
        list_unit_request = view.findViewById(R.id.list_unit_request);
        progress_list = view.findViewById(R.id.progress_list);
        lyt_no_data = view.findViewById(R.id.lyt_no_data);
        txt1 = lyt_no_data.findViewById(R.id.txt_1);
        txt2 = lyt_no_data.findViewById(R.id.txt_2);

        txt1.setText("Information");
        txt2.setText("Data not found");

        adapterUnitRequest = new AdapterUnitRequest(getActivity(), data);
        // One span gives a single column. GridLayoutManager is a LinearLayoutManager, which the
        // scroll listener relies on when it casts.
        list_unit_request.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        list_unit_request.setAdapter(adapterUnitRequest);

        btn_filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current filter goes to the sheet as JSON text, and this fragment is passed
                // as the InterfaceFilterList that receives the answer in submitFilter. Showing it
                // on the child fragment manager ties the sheet to this fragment.
                BottomFragmentFilterUnitRequest.newInstance(jsonSearch.toString(), "", FragmentUnitRequest.this)
                        .show(getChildFragmentManager(), "BottomFragmentFilterUnitRequest");
            }
        });

        list_unit_request.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // With 20 rows loaded, this holds once position 19 is fully visible while
                // isLoading is true. page then goes from 1 to 2 and the same jsonSearch is sent
                // again.
                if (isLoading && layoutManager != null && layoutManager.findLastCompletelyVisibleItemPosition() == data.size() - 1) {
                    isLoading = false;
                    page++;
                    get_data(false);
                }
            }
        });

        get_data(true);
    }

    @Override
    public void submitFilter(JSONObject filter) {
        jsonSearch = filter;
        get_data(true);
    }

    /** One request as the adapter reads it; nested objects stay JSON text. */
    private HashMap<String, String> to_map(JSONObject jsonObject) throws JSONException {
        HashMap<String, String> map = new HashMap<>();
        // getString throws when any of these six keys is missing. The caller's catch then stops
        // adding this page's rows at that item.
        map.put("unitrequest_id", jsonObject.getString("unitrequest_id"));
        map.put("unitrequest_status", jsonObject.getString("unitrequest_status"));
        map.put("request_date", jsonObject.getString("request_date"));
        map.put("customer", jsonObject.getString("customer"));
        map.put("intype", jsonObject.getString("intype"));
        map.put("teknisi", jsonObject.getString("teknisi"));
        return map;
    }

    /**
     * Loads one page of the unit requests; new_page starts again from page 1 and replaces the
     * rows, otherwise the page is appended.
     */
    public void get_data(boolean new_page) {
        // Only a fresh load hides the list and resets page. Both kinds of load show the progress
        // bar and hide the empty layout until the reply.
        if (new_page) {
            page = 1;
            list_unit_request.setVisibility(View.GONE);
        }
        progress_list.setVisibility(View.VISIBLE);
        lyt_no_data.setVisibility(View.GONE);

        // With page 2 and a filter {"status":"open"}, the URL is
        // "/unit-request?page=2&status=open". addQueryParameter encodes each value, so spaces or
        // "&" in a filter value stay inside that parameter.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(Connect.url + "/unit-request").newBuilder()
                .addQueryParameter("page", String.valueOf(page));
        // The filter sheet's fields go as they are (their "_name" labels too, unused there).
        for (Iterator<String> iter = jsonSearch.keys(); iter.hasNext(); ) {
            String key = iter.next();
            // optString sends numbers and booleans as their text, so the sheet's JSON values need
            // not be strings.
            urlBuilder.addQueryParameter(key, jsonSearch.optString(key));
        }
        String url = urlBuilder.build().toString();
        Call call = Connect.getDataToken(url, getActivity());
        // OkHttp runs these callbacks on a background thread, so each view change is wrapped in
        // Helper.safeUi with this fragment.
        call.enqueue(new Callback() {
            // No response at all: a dialog that cannot be cancelled, with one button that repeats
            // the same load and filter.
            @Override
            public void onFailure(Call call, IOException e) {
                Helper.safeUi(FragmentUnitRequest.this, new Runnable() {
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
                // Read once and kept, since an OkHttp body cannot be read twice and several
                // branches below need the text.
                final String json = response.body().string();
                Log.d("devlog", json);
                try {
                    // A 2xx reply with success true merges rows, and success false toasts
                    // "message". A 500 shows field errors or a retry dialog, a 401 refreshes the
                    // token, and other codes toast "message". Parsing done on this thread that
                    // fails lands in the final catch.
                    if (response.isSuccessful()) {
                        JSONObject jo = new JSONObject(json);
                        if (jo.getBoolean("success")) {
                            Helper.safeUi(FragmentUnitRequest.this, new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        JSONArray j_data = jo.getJSONArray("data");
                                        // Cleared only when the new page succeeded, so a failed
                                        // reload keeps the old rows on screen.
                                        if (new_page) {
                                            data.clear();
                                        }
                                        // Hidden before branching, so both a filled page and an
                                        // empty page end with the bar gone.
                                        progress_list.setVisibility(View.GONE);
                                        if (j_data.length() > 0) {
                                            isLoading = true;
                                            for (int i = 0; i < j_data.length(); i++) {
                                                // A JSONException from to_map skips the rest of this
                                                // page and the notifyDataSetChanged below. Rows
                                                // already added stay in data.
                                                data.add(to_map(j_data.getJSONObject(i)));
                                            }
                                            list_unit_request.setVisibility(View.VISIBLE);
                                        } else {
                                            // An empty page ends paging. Only a fresh load, such
                                            // as a filter with no matches, shows the empty layout;
                                            // a later empty page leaves the existing rows in
                                            // place.
                                            isLoading = false;
                                            if (new_page) {
                                                lyt_no_data.setVisibility(View.VISIBLE);
                                            }
                                        }
                                        // Called on both branches, so a fresh load that comes back
                                        // empty also clears the rows the adapter showed.
                                        adapterUnitRequest.notifyDataSetChanged();
                                    } catch (JSONException e) {
                                        Log.e("error", e.getMessage());
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            // success false with a 2xx status: the server's "message" becomes an
                            // error toast and the rows stay unchanged.
                            Helper.safeUi(FragmentUnitRequest.this, new Runnable() {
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
                        Helper.safeUi(FragmentUnitRequest.this, new Runnable() {
                            @Override
                            public void run() {
                                progress_list.setVisibility(View.GONE);
                                // A JSON body such as {"message":{"date":["x"]}} gives one toast
                                // per string, here one. Any other shape throws and only the stack
                                // trace is printed. A body that is not JSON opens a retry dialog
                                // instead.
                                if (Helper.isJSONValid(json)) {
                                    try {
                                        JSONObject message = new JSONObject(json).getJSONObject("message");
                                        for (Iterator<String> iter = message.keys(); iter.hasNext(); ) {
                                            JSONArray jsonArray = message.getJSONArray(iter.next());
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                Toasty.error(getActivity(), jsonArray.getString(i), Toast.LENGTH_SHORT, true).show();
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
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
                        Helper.safeUi(FragmentUnitRequest.this, new Runnable() {
                            @Override
                            public void run() {
                                // The refresh runs as its own call. Its failure and its replies
                                // are handled in the callbacks below, not by the outer catch.
                                Connect.refreshToken(getActivity()).enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        Helper.safeUi(FragmentUnitRequest.this, new Runnable() {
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
                                        String json = response.body().string();
                                        // Only a 2xx refresh reply is read as a token. Any other
                                        // status logs the user out.
                                        if (response.isSuccessful()) {
                                            Helper.safeUi(FragmentUnitRequest.this, new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        JSONObject jsonObject = new JSONObject(json);
                                                        // The new access token is stored before get_data
                                                        // runs again with the same new_page. A reply without
                                                        // token.access_token throws, and nothing is
                                                        // replayed.
                                                        sessionManager.refresh_token(jsonObject.getJSONObject("token").getString("access_token"));
                                                        get_data(new_page);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        } else {
                                            Helper.safeUi(FragmentUnitRequest.this, new Runnable() {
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
                        // Any other status: the body is parsed on this thread, so a body that is
                        // not JSON falls to the catch below. Otherwise its "message" is toasted.
                        JSONObject jo = new JSONObject(json);
                        Helper.safeUi(FragmentUnitRequest.this, new Runnable() {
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
                    // Any exception on the callback thread above ends here. The progress bar is
                    // hidden and the dialog's button repeats the same load, page and filter.
                    Helper.safeUi(FragmentUnitRequest.this, new Runnable() {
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
