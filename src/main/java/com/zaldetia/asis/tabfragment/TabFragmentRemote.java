/*
 * Shows a paged list of remote jobs and lets a teknisi check in to one of them. onViewCreated
 * binds the views and listeners, and onResume and submitFilter load the first page through
 * get_data(true). Scrolling to the last row calls get_data(false) to append the next page. The
 * fields data, page, isLoading and jsonSearch are shared between the scroll listener and the
 * network callbacks, which apply their results through Helper.safeUi, so changes run on the main
 * thread and only while the fragment is added. get_data and check_in each repeat themselves after
 * a token refresh or after a tap on the retry button, and a successful check_in reloads the list
 * from page 1.
 */
package com.zaldetia.asis.tabfragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zaldetia.asis.R;
import com.zaldetia.asis.adapter.AdapterRemote;
import com.zaldetia.asis.dialog.DialogLoading;
import com.zaldetia.asis.dialogFilter.BottomFragmentFilterRemote;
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
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Remote page: remote jobs from "/remote" (narrowed by the filter sheet, page by page). A
 * teknisi's tap on an open job comes back through check_in after AdapterRemote's confirm dialog.
 */
public class TabFragmentRemote extends Fragment implements InterfaceFilterList {
    /**
     * Shows the rows in data; hidden while a fresh first page is loading and shown again once a
     * page with rows arrives.
     */
    private RecyclerView list_remote;
    /**
     * Spinner shown at the start of every get_data call and hidden when the answer's rows or error
     * message are shown.
     */
    private ProgressBar progress_list;
    /**
     * Empty-state panel, shown only when a fresh first page (new_page) comes back with no rows.
     */
    private RelativeLayout lyt_no_data;
    private TextView txt1, txt2;
    private Button btn_filter;
    /**
     * Shares the data list with this fragment, so rows added to data appear only after
     * notifyDataSetChanged is called, as the success branch of get_data does.
     */
    private AdapterRemote adapterRemote;
    /**
     * Loading dialog used only by check_in: shown when the request starts and dismissed when its
     * answer is handled.
     */
    private DialogLoading dialogLoading;
    /**
     * Stores a new access token after a refresh (refresh_token) and ends the session with
     * logoutUser when the refresh is refused.
     */
    private SessionManager sessionManager;
    /**
     * One map per remote job, holding the seven fields copied in get_data; it is cleared only when
     * a fresh first page arrives, so later pages are appended in order.
     */
    private ArrayList<HashMap<String, String>> data = new ArrayList<>();
    /** The filter sheet's last answer, reopened with it. */
    private JSONObject jsonSearch = new JSONObject();
    /**
     * True here means the last page came back with rows, so another page may follow. The scroll
     * listener sets it false before it asks for the next page, so one scroll to the bottom sends
     * only one request, and an empty page leaves it false, which stops paging.
     */
    private boolean isLoading = false;
    /**
     * 1-based page number sent as the "page" query parameter; reset to 1 by get_data(true) and
     * raised by one for each load the scroll listener starts. Example: after the first page and
     * two scrolls to the bottom, page is 3.
     */
    int page = 1;

    /**
     * The system recreates fragments through a public no-argument constructor, so all state comes
     * from onViewCreated and the filter sheet, not from constructor arguments.
     */
    public TabFragmentRemote() {
        // Required empty public constructor
    }

    /**
     * Only inflates the layout; the views are looked up in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tab_remote, container, false);
    }

    /**
     * Binds the views, builds the adapter over data and attaches the filter and scroll listeners;
     * nothing is requested here, because onResume runs afterwards and loads the first page.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        sessionManager = new SessionManager(getActivity());
        dialogLoading = new DialogLoading(getActivity());
        list_remote = view.findViewById(R.id.list_remote);
        btn_filter = view.findViewById(R.id.btn_filter);
        progress_list = view.findViewById(R.id.progress_list);
        lyt_no_data = view.findViewById(R.id.lyt_no_data);
        // Both texts are looked up inside lyt_no_data, so only the copies in that panel are set.
        txt1 = lyt_no_data.findViewById(R.id.txt_1);
        txt2 = lyt_no_data.findViewById(R.id.txt_2);

        txt1.setText("Information");
        txt2.setText("Data not found");

        // The fragment itself is passed to the adapter as the target it calls back into; the
        // adapter holds the same data list that get_data fills.
        adapterRemote = new AdapterRemote(getActivity(), data, getChildFragmentManager(), TabFragmentRemote.this);
        // A grid with one column lays the rows out as a single vertical list; GridLayoutManager
        // extends LinearLayoutManager, which the cast in the scroll listener depends on.
        list_remote.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        list_remote.setAdapter(adapterRemote);

        btn_filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet opens with the current filter as JSON text, so its fields start at the
                // last submitted values; its answer comes back through submitFilter.
                BottomFragmentFilterRemote.newInstance(jsonSearch.toString(), "", TabFragmentRemote.this)
                        .show(getChildFragmentManager(), "BottomFragmentFilterRemote");
            }
        });

        // Loads the next page when the user scrolls to the end of the list.
        list_remote.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // The next page is asked for only when the last row is fully visible and the
                // previous page had rows. Example: with 20 rows, position 19 fully visible and
                // isLoading true asks for page 2; a further scroll before that answer finds
                // isLoading false and sends nothing.
                if (isLoading && layoutManager != null && layoutManager.findLastCompletelyVisibleItemPosition() == data.size() - 1) {
                    // Cleared before the request so that repeated onScrolled calls during the
                    // fetch do not raise page again.
                    isLoading = false;
                    page++;
                    get_data(false);
                }
            }
        });
    }

    /** The list at the first show and again back from a remote job's form. */
    @Override
    public void onResume() {
        super.onResume();
        // Passing true restarts at page 1, so coming back to the page drops the rows loaded by
        // scrolling and resets page.
        get_data(true);
    }

    @Override
    public void submitFilter(JSONObject filter) {
        // The new filter replaces the old one as a whole, and the list restarts at page 1 because
        // the pages loaded so far were fetched with the old query.
        jsonSearch = filter;
        get_data(true);
    }

    /**
     * Loads one page of remote jobs; new_page starts again from page 1 and replaces the rows,
     * otherwise the page is appended.
     */
    public void get_data(boolean new_page) {
        if (new_page) {
            // A fresh load resets page and hides the list; the list stays hidden until a page with
            // rows arrives, and the old rows are cleared only when the answer comes.
            page = 1;
            list_remote.setVisibility(View.GONE);
        }
        // The spinner is shown and the empty panel is hidden for both fresh and appended loads.
        progress_list.setVisibility(View.VISIBLE);
        lyt_no_data.setVisibility(View.GONE);

        // addQueryParameter percent-encodes each value, so filter text with spaces or "&" reaches
        // the server intact. Example: the second page with no filter asks for ".../remote?page=2".
        HttpUrl.Builder urlBuilder = HttpUrl.parse(Connect.url + "/remote").newBuilder()
                .addQueryParameter("page", String.valueOf(page));
        // The filter sheet's fields go as they are (their "_name" labels too, unused there).
        for (Iterator<String> iter = jsonSearch.keys(); iter.hasNext(); ) {
            String key = iter.next();
            // Each filter key is added as its own query parameter, with its value sent as text.
            urlBuilder.addQueryParameter(key, jsonSearch.optString(key));
        }
        // enqueue runs the request on OkHttp's background thread; every callback below goes back
        // through Helper.safeUi before it touches any view or data.
        Call call = Connect.getDataToken(urlBuilder.build().toString(), getActivity());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network failure: the dialog cannot be cancelled, so it stays until the user taps
                // retry, which repeats the same load with the same new_page.
                Helper.safeUi(TabFragmentRemote.this, new Runnable() {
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
                // A response body can be read only once, so its text is kept in json for every
                // branch below, including the UI runnables that capture it.
                final String json = response.body().string();
                Log.d("devlog", json);
                try {
                    // Branches: a 2xx status, 500, 401, and any other status, each handled
                    // differently below.
                    if (response.isSuccessful()) {
                        JSONObject jo = new JSONObject(json);
                        // A 2xx answer can still report a failure through "success": false, which
                        // shows its message instead of rows.
                        if (jo.getBoolean("success")) {
                            // The rows are parsed inside the UI runnable, so data is only changed
                            // on the main thread, the same thread the scroll listener reads it on.
                            Helper.safeUi(TabFragmentRemote.this, new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        JSONArray j_data = jo.getJSONArray("data");
                                        // Clearing here, when the answer arrives, rather than at
                                        // request time keeps data matching what the adapter last
                                        // showed until the update below.
                                        if (new_page) {
                                            data.clear();
                                        }
                                        progress_list.setVisibility(View.GONE);
                                        if (j_data.length() > 0) {
                                            // A page with rows means another page may follow, so
                                            // the scroll listener is allowed to ask for it.
                                            isLoading = true;
                                            for (int i = 0; i < j_data.length(); i++) {
                                                // What AdapterRemote reads; customer and teknisi stay JSON text.
                                                HashMap<String, String> map = new HashMap<>();
                                                for (String key : new String[]{"remote_id", "remote_title", "remote_desc", "remote_status",
                                                        "remote_created", "customer", "teknisi"}) {
                                                    // A missing key throws JSONException, which ends the
                                                    // handling of this answer in the catch below.
                                                    map.put(key, j_data.getJSONObject(i).getString(key));
                                                }
                                                data.add(map);
                                            }
                                            list_remote.setVisibility(View.VISIBLE);
                                        } else {
                                            // An empty page stops paging; the empty panel is shown
                                            // only for a fresh first page, so an empty later page
                                            // just leaves the rows already loaded.
                                            isLoading = false;
                                            if (new_page) {
                                                lyt_no_data.setVisibility(View.VISIBLE);
                                            }
                                        }
                                        // Notified in both cases, so a cleared list with no new
                                        // rows is redrawn empty.
                                        adapterRemote.notifyDataSetChanged();
                                    } catch (JSONException e) {
                                        Log.e("error", e.getMessage());
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            // "success": false: the server's message is shown and the rows are
                            // left as they were.
                            Helper.safeUi(TabFragmentRemote.this, new Runnable() {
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
                        // 500: a JSON body is read as "message" holding an object of arrays of
                        // texts, with one toast per text. Example: {"message":{"page":["a","b"]}}
                        // shows two toasts. A body that is not JSON, such as an HTML error page,
                        // gives the retry dialog instead.
                        Helper.safeUi(TabFragmentRemote.this, new Runnable() {
                            @Override
                            public void run() {
                                progress_list.setVisibility(View.GONE);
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
                        // 401: the token is refreshed and then the same load is repeated; a
                        // refused refresh logs the user out, and a network failure during the
                        // refresh offers a retry of the load.
                        Helper.safeUi(TabFragmentRemote.this, new Runnable() {
                            @Override
                            public void run() {
                                // The refresh call's own callbacks also come back off the main
                                // thread, hence the nested safeUi calls.
                                Connect.refreshToken(getActivity()).enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        Helper.safeUi(TabFragmentRemote.this, new Runnable() {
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
                                        if (response.isSuccessful()) {
                                            Helper.safeUi(TabFragmentRemote.this, new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        JSONObject jsonObject = new JSONObject(json);
                                                        // The new access token is stored first, then the
                                                        // load is repeated with the same new_page.
                                                        sessionManager.refresh_token(jsonObject.getJSONObject("token").getString("access_token"));
                                                        get_data(new_page);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        } else {
                                            Helper.safeUi(TabFragmentRemote.this, new Runnable() {
                                                @Override
                                                public void run() {
                                                    // A refused refresh ends the session.
                                                    sessionManager.logoutUser(getActivity());
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        // For any other status the body is parsed here, outside the UI runnable,
                        // so a body that is not JSON throws into the outer catch and shows the
                        // server-error dialog instead of a toast.
                        JSONObject jo = new JSONObject(json);
                        Helper.safeUi(TabFragmentRemote.this, new Runnable() {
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
                    // Catches what the branches above throw while reading the answer, for example
                    // a 2xx body that is not JSON or has no "success" field, and offers a retry of
                    // the same load.
                    Helper.safeUi(TabFragmentRemote.this, new Runnable() {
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

    /**
     * Checks the teknisi in to an open remote job (it is then on progress) and reloads the list;
     * 403 refreshes the token and sends it again, 422 and JSON 500 show the server's message, a
     * non-JSON 500 offers a retry, and any other status logs the user out.
     */
    public void check_in(String remote_id) {
        // Shown for the whole check-in; the branches below dismiss it when they handle the answer.
        dialogLoading.show();
        // The form carries only remote_id; the job is named by that id alone.
        RequestBody requestBody = new FormBody.Builder()
                .add("remote_id", remote_id)
                .build();
        // Posted to "/remote/check_in" through Connect.postDataToken; like get_data, the answer
        // comes back on a background thread.
        Call connectx = Connect.postDataToken(requestBody, "/remote/check_in", getActivity());
        connectx.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network failure: retry repeats the whole check-in with the same remote_id.
                Helper.safeUi(TabFragmentRemote.this, new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
                        builder.setTitle("Informasi");
                        builder.setMessage(R.string.msg_no_internet);
                        builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                check_in(remote_id);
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
                Log.d("devlog", json);
                try {
                    if (response.isSuccessful()) {
                        JSONObject jo = new JSONObject(json);
                        Helper.safeUi(TabFragmentRemote.this, new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    dialogLoading.dismiss();
                                    // On success the list is reloaded from page 1 so the job's new
                                    // status is shown; "success": false shows a warning and leaves
                                    // the list as it is.
                                    if (jo.getBoolean("success")) {
                                        Toasty.success(getActivity(), jo.getString("message"), Toasty.LENGTH_SHORT).show();
                                        get_data(true);
                                    } else {
                                        Toasty.warning(getActivity(), jo.getString("message"), Toasty.LENGTH_SHORT, true).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else if (response.code() == 500) {
                        Helper.safeUi(TabFragmentRemote.this, new Runnable() {
                            @Override
                            public void run() {
                                dialogLoading.dismiss();
                                // Unlike get_data, a JSON 500 here is read as a single "message"
                                // text rather than an object of field arrays.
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
                                            check_in(remote_id);
                                        }
                                    });
                                    AlertDialog dialog = builder.create();
                                    dialog.setCancelable(false);
                                    dialog.show();
                                }
                            }
                        });
                    } else if (response.code() == 403) {
                        // Here 403, not 401 as in get_data, starts the token refresh, after which
                        // check_in is repeated with the same remote_id.
                        Helper.safeUi(TabFragmentRemote.this, new Runnable() {
                            @Override
                            public void run() {
                                Connect.refreshToken(getActivity()).enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        Helper.safeUi(TabFragmentRemote.this, new Runnable() {
                                            @Override
                                            public void run() {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
                                                builder.setTitle("Informasi");
                                                builder.setMessage(R.string.msg_no_internet);
                                                builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        check_in(remote_id);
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
                                        if (response.isSuccessful()) {
                                            Helper.safeUi(TabFragmentRemote.this, new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The new token is stored before check_in is called
                                                    // again, so the repeated post follows the refresh.
                                                    try {
                                                        JSONObject jsonObject = new JSONObject(json);
                                                        sessionManager.refresh_token(jsonObject.getJSONObject("token").getString("access_token"));
                                                        check_in(remote_id);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        } else {
                                            Helper.safeUi(TabFragmentRemote.this, new Runnable() {
                                                @Override
                                                public void run() {
                                                    // A refused refresh ends the session.
                                                    sessionManager.logoutUser(getActivity());
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        });
                    } else if (response.code() == 422) {
                        // 422: the server's message is shown as a warning and the list is not
                        // reloaded.
                        Helper.safeUi(TabFragmentRemote.this, new Runnable() {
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
                        // This parse only checks that the body is JSON: a body that is not JSON
                        // throws into the catch below and shows the retry dialog, while a JSON
                        // body logs the user out.
                        new JSONObject(json);
                        Helper.safeUi(TabFragmentRemote.this, new Runnable() {
                            @Override
                            public void run() {
                                dialogLoading.dismiss();
                                sessionManager.logoutUser(getActivity());
                            }
                        });
                    }
                } catch (Exception e) {
                    // Catches any failure while reading the answer, such as a body that is not
                    // JSON, and offers to repeat the check-in with the same remote_id.
                    Helper.safeUi(TabFragmentRemote.this, new Runnable() {
                        @Override
                        public void run() {
                            dialogLoading.dismiss();
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
                            builder.setTitle("Informasi");
                            builder.setMessage(R.string.msg_server_error);
                            builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    check_in(remote_id);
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
