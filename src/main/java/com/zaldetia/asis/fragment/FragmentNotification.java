/*
 * Shows the notifications in a one-column list that grows a page at a time from the server.
 * onViewCreated binds the views, builds the adapter over data, adds a scroll listener and calls
 * get_data(true) for page 1. When the last row is fully visible, the listener raises page and
 * calls get_data(false). get_data enqueues an authenticated OkHttp call, and each outcome reaches
 * the views through Helper.safeUi: rows are merged into data, errors become toasts or retry
 * dialogs, and a 401 refreshes the token and replays the load. data, page and isLoading are the
 * state shared by the listener and these callbacks.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zaldetia.asis.R;
import com.zaldetia.asis.adapter.AdapterNotification;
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

/**
 * The user's notifications from "/notification/list", page by page, newest first; tapping one
 * is handled by AdapterNotification.
 */
public class FragmentNotification extends Fragment {
    private RecyclerView list_notif;
    private ProgressBar progress_list;
    private RelativeLayout lyt_no_data;
    private AdapterNotification adapterNotification;
    private DialogLoading dialogLoading;
    private SessionManager sessionManager;
    private TextView txt1, txt2;
    /**
     * The rows given to the adapter, one map per notification keyed by the server's field names.
     * After the adapter is built they are only cleared and added to in place, never reassigned.
     */
    private ArrayList<HashMap<String, String>> data = new ArrayList<>();
    /**
     * True only after a page came back with at least one row. The scroll listener needs it before
     * requesting another page and clears it first, so one scroll to the bottom starts at most one
     * request while that request is in flight. An empty page leaves it false, which stops paging
     * until a later non-empty reply sets it again.
     */
    private boolean isLoading = false;
    /**
     * Page number sent in the query string. get_data(true) resets it to 1, and each
     * scroll-triggered load raises it by one.
     */
    int page = 1;

    public FragmentNotification() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_notification, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        list_notif = view.findViewById(R.id.list_notif);
        // Reassigned before the adapter is created, so the adapter is built over this list and not
        // over the field initializer's list.
        data = new ArrayList<>();

        sessionManager = new SessionManager(getActivity());
        progress_list = view.findViewById(R.id.progress_list);
        lyt_no_data = view.findViewById(R.id.lyt_no_data);
        txt1 = lyt_no_data.findViewById(R.id.txt_1);
        txt2 = lyt_no_data.findViewById(R.id.txt_2);
        dialogLoading = new DialogLoading(getActivity());

        txt1.setText("Information");
        txt2.setText("No notification yet");

        adapterNotification = new AdapterNotification(getActivity(), data);
        // A grid of one span lays the rows out as a single column. GridLayoutManager extends
        // LinearLayoutManager, which is what lets the scroll listener cast it.
        list_notif.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        list_notif.setAdapter(adapterNotification);

        list_notif.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // With 10 rows loaded, this holds once position 9 is fully visible and isLoading
                // is true. The flag is cleared before the call, and page goes from 1 to 2.
                if (isLoading && layoutManager != null && layoutManager.findLastCompletelyVisibleItemPosition() == data.size() - 1) {
                    //bottom of list!
                    isLoading = false;
                    page++;
                    get_data(false);
                }
            }
        });

        // First load: page 1, with the list hidden behind the progress bar.
        get_data(true);
    }

    /**
     * Requests one page and merges it into data. With new_page true it restarts from page 1 and
     * the rows are replaced when the reply arrives; with false, the page's rows are appended.
     * Every callback below captures new_page, so each retry button and the replay after a token
     * refresh repeat the same kind of load, with page as it stands at that moment.
     */
    public void get_data(boolean new_page) {

        if (new_page) {
            page = 1;
            // A fresh load hides the list until rows arrive. A next-page load keeps the list
            // shown, with the progress bar alongside it.
            list_notif.setVisibility(View.GONE);
            progress_list.setVisibility(View.VISIBLE);
            lyt_no_data.setVisibility(View.GONE);
        } else {
            list_notif.setVisibility(View.VISIBLE);
            progress_list.setVisibility(View.VISIBLE);
            lyt_no_data.setVisibility(View.GONE);
        }

        // Only the page number is sent; for page 3 the URL ends in "/notification/list?page=3".
        HttpUrl.Builder urlBuilder = HttpUrl.parse(Connect.url + "/notification/list?page=" + page).newBuilder();
        String url = urlBuilder.build().toString();
        Call call = Connect.getDataToken(url, getActivity());
        // OkHttp delivers enqueue callbacks on a background thread, so all view work below is
        // wrapped in Helper.safeUi with this fragment.
        call.enqueue(new Callback() {
            // No response at all: a dialog that cannot be cancelled, whose only button repeats the
            // same load. The progress bar stays as it was.
            @Override
            public void onFailure(Call call, IOException e) {
                Helper.safeUi(FragmentNotification.this, new Runnable() {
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
                // An OkHttp body can be read only once, so it is read here and kept as text for
                // every branch below, including the 500 branch that parses it again.
                final String json = response.body().string();
                Log.d("devlog", json);
                try {
                    // Branches on the HTTP status. A 2xx reply with success true fills the list,
                    // and a 2xx reply with success false toasts the server's message. A 500 toasts
                    // field errors or offers a retry, a 401 refreshes the token, and any other
                    // code toasts "message". An exception from parsing on this thread, such as a
                    // body that is not JSON or lacks "success", falls to the final catch.
                    if (response.isSuccessful()) {
                        JSONObject jo = new JSONObject(json);
                        if (jo.getBoolean("success")) {
                            Helper.safeUi(FragmentNotification.this, new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        JSONArray j_data = jo.getJSONArray("data");

                                        // Cleared only once a successful page is in hand, so a
                                        // failed fresh load leaves the previous rows in place.
                                        if (new_page) {
                                            data.clear();
                                        }

                                        // A non-empty page turns paging back on and shows the
                                        // list. The rows are appended in the order the server sent
                                        // them.
                                        if (j_data.length() > 0) {
                                            isLoading = true;

                                            for (int i = 0; i < j_data.length(); i++) {
                                                JSONObject jsonObject = j_data.getJSONObject(i);
                                                HashMap<String, String> map = new HashMap<>();
                                                // Each field is read with getString, so an item
                                                // lacking any of these five keys throws. The catch
                                                // below then logs it, the items before it on this
                                                // page stay in data, and the adapter is not
                                                // notified.
                                                map.put("notification_id", jsonObject.getString("notification_id"));
                                                map.put("notification_title", jsonObject.getString("notification_title"));
                                                map.put("notification_message", jsonObject.getString("notification_message"));
                                                map.put("notification_read", jsonObject.getString("notification_read"));
                                                map.put("notification_created", jsonObject.getString("notification_created"));

                                                data.add(map);
                                            }

                                            progress_list.setVisibility(View.GONE);
                                            list_notif.setVisibility(View.VISIBLE);

                                            adapterNotification.notifyDataSetChanged();
                                        } else {
                                            // An empty page ends paging. On a fresh load it means
                                            // there are no notifications, so the empty layout is
                                            // shown. On a later page the list keeps its rows and
                                            // only the progress bar is hidden.
                                            isLoading = false;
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
                            // success false with a 2xx status: the server's "message" is shown as
                            // an error toast, and data and the list are left as they were.
                            Helper.safeUi(FragmentNotification.this, new Runnable() {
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
                        Helper.safeUi(FragmentNotification.this, new Runnable() {
                            @Override
                            public void run() {
                                progress_list.setVisibility(View.GONE);
                                // A JSON body holds "message" as an object of arrays of strings,
                                // each one a toast; a body that is not JSON gets a retry dialog.
                                if (Helper.isJSONValid(json)) {
                                    try {
                                        // For a body like {"message":{"page":["a","b"]}}, this
                                        // shows two toasts, "a" then "b". A "message" that is not
                                        // an object of arrays throws, and only the stack trace is
                                        // printed.
                                        JSONObject message = new JSONObject(json).getJSONObject("message");
                                        for (Iterator<String> iter = message.keys(); iter.hasNext(); ) {
                                            String key = iter.next();
                                            JSONArray jsonArray = message.getJSONArray(key);
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                String value = jsonArray.getString(i);
                                                Toasty.error(getActivity(), value, Toast.LENGTH_SHORT, true).show();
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
                        Helper.safeUi(FragmentNotification.this, new Runnable() {
                            @Override
                            public void run() {
                                // Refreshes the token and replays the request; a refused refresh
                                // logs the user out.
                                Call call = Connect.refreshToken(getActivity());
                                call.enqueue(new Callback() {
                                    // The refresh call failing is shown like any network failure.
                                    // Its retry repeats the original load, which can meet a 401
                                    // again and refresh once more.
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        Helper.safeUi(FragmentNotification.this, new Runnable() {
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

                                        // Only a 2xx refresh reply is read as a new token. Any
                                        // other status logs the user out instead of retrying.
                                        if (response.isSuccessful()) {
                                            Helper.safeUi(FragmentNotification.this, new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        JSONObject jsonObject = new JSONObject(json);
                                                        // The new access token is stored before get_data
                                                        // runs again, so the replay starts after the session
                                                        // holds it. A reply without token.access_token
                                                        // throws here, and the load is not replayed.
                                                        sessionManager.refresh_token(jsonObject.getJSONObject("token").getString("access_token"));
                                                        get_data(new_page);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        } else {
                                            Helper.safeUi(FragmentNotification.this, new Runnable() {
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
                        // Any other status: the body must be JSON with a "message" string. Because
                        // it is parsed on this thread, a body that is not JSON goes to the catch
                        // below and its retry dialog.
                        JSONObject jo = new JSONObject(json);
                        Helper.safeUi(FragmentNotification.this, new Runnable() {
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
                    // Reached by any exception raised on the callback thread above. The progress
                    // bar is hidden, and the dialog's button repeats the same load with the same
                    // page.
                    Helper.safeUi(FragmentNotification.this, new Runnable() {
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
