/*
 * Shows a month's schedules in a paged list and today's agenda in a second list, both fetched over
 * OkHttp through Connect.getDataToken. onViewCreated binds the views, sets month and year from the
 * current date, and wires the chooser buttons and the scroll listener. onResume then calls
 * reload_data, which runs get_data(true) and get_jadwal. Each chooser answers through one of the
 * submit methods, which stores the choice in a field and calls get_data(true), so month_selected,
 * year_selected, schedule_status, schedule_type and jsonSearch together make up the query. Both
 * loaders handle failures alike: a retry dialog for network or unreadable errors, toasts for
 * server messages, and on a 401 a token refresh followed by the same call again or a logout.
 */
package com.zaldetia.asis.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zaldetia.asis.R;
import com.zaldetia.asis.activity.ActivityFormSchedule;
import com.zaldetia.asis.adapter.AdapterJadwal;
import com.zaldetia.asis.adapter.AdapterOnTheSpot;
import com.zaldetia.asis.bottomFragment.BottomFragmentHome;
import com.zaldetia.asis.dialog.DialogChoiceMonth;
import com.zaldetia.asis.dialog.DialogChoiceScheduleStatus;
import com.zaldetia.asis.dialog.DialogChoiceScheduleType;
import com.zaldetia.asis.dialog.DialogChoiceYear;
import com.zaldetia.asis.dialogFilter.BottomFragmentFilterOnTheSpot;
import com.zaldetia.asis.libs.Connect;
import com.zaldetia.asis.libs.Helper;
import com.zaldetia.asis.libs.SessionManager;
import com.zaldetia.asis.moduleInterface.InterfaceChoiceMonthYear;
import com.zaldetia.asis.moduleInterface.InterfaceChoiceScheduleStatus;
import com.zaldetia.asis.moduleInterface.InterfaceChoiceScheduleType;
import com.zaldetia.asis.moduleInterface.InterfaceFilterList;
import com.zaldetia.asis.moduleInterface.InterfaceReload;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Home page: the chosen month's schedules from "/schedule" (narrowed by the status and type
 * choosers and the filter sheet, page by page), today's agenda from "/schedule/agenda", and
 * btn_add to a new schedule. The schedule sheet reloads both lists through reload_data.
 */
public class FragmentHome extends Fragment implements InterfaceChoiceMonthYear, InterfaceChoiceScheduleStatus,
        InterfaceChoiceScheduleType, InterfaceFilterList, InterfaceReload {
    private LinearLayout btn_month, btn_year, btn_filter_status, btn_filter, btn_search;
    private TextView month_text, year_text, filter_text_status, filter_text, txt1, txt2;
    private RecyclerView list_handle_request, list_jadwal;
    private ProgressBar progress_list;
    private RelativeLayout lyt_no_data;
    private FloatingActionButton btn_add;
    private AdapterOnTheSpot adapterOnTheSpot;
    private AdapterJadwal adapterJadwal;
    private BottomFragmentHome bottomFragmentHome;
    private SessionManager sessionManager;
    /**
     * Rows of the schedule list, handed to AdapterOnTheSpot at creation and read by the scroll
     * listener to find the last row; get_data clears it for a first page only once that page's
     * answer arrives.
     */
    private ArrayList<HashMap<String, String>> data = new ArrayList<>();
    /**
     * Rows of the agenda list, handed to AdapterJadwal; get_jadwal clears and refills it whole on
     * each successful answer, since the agenda has no pages.
     */
    private ArrayList<HashMap<String, String>> data_jadwal = new ArrayList<>();
    /** month_selected is zero-based as DialogChoiceMonth hands it; the server takes 1 to 12. */
    private int month_selected, year_selected;
    /** The choosers' values in the form they preselect by ("All", "request-cancel"); "All" until one is chosen. */
    private String schedule_status = "All", schedule_type = "All";
    /** The filter sheet's last answer, reopened with it. */
    private JSONObject jsonSearch = new JSONObject();
    /**
     * True after a page came back with rows, meaning the next page may hold more. The scroll
     * listener clears it before asking, so one scroll to the end sends one request, and an empty
     * page leaves it false so paging stops.
     */
    private boolean isLoading = false;
    /**
     * Page number sent with the next /schedule request; get_data(true) resets it to 1 and the
     * scroll listener raises it by one before each further page. A retry reuses the current value,
     * so a failed page is asked for again rather than skipped.
     */
    int page = 1;

    public FragmentHome() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates; the views are looked up in onViewCreated, once the view exists.
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The 401 handlers need the session, to store a refreshed token or to log the user out
        // through it.
        sessionManager = new SessionManager(getActivity());
        btn_month = view.findViewById(R.id.btn_month);
        btn_year = view.findViewById(R.id.btn_year);
        btn_filter_status = view.findViewById(R.id.btn_filter_status);
        btn_filter = view.findViewById(R.id.btn_filter);
        btn_search = view.findViewById(R.id.btn_search);
        month_text = view.findViewById(R.id.month_text);
        year_text = view.findViewById(R.id.year_text);
        filter_text_status = view.findViewById(R.id.filter_text_status);
        filter_text = view.findViewById(R.id.filter_text);
        list_handle_request = view.findViewById(R.id.list_handle_request);
        list_jadwal = view.findViewById(R.id.list_jadwal);
        progress_list = view.findViewById(R.id.progress_list);
        lyt_no_data = view.findViewById(R.id.lyt_no_data);
        // The two texts belong to the empty-state layout and are looked up inside it, not in the
        // whole view.
        txt1 = lyt_no_data.findViewById(R.id.txt_1);
        txt2 = lyt_no_data.findViewById(R.id.txt_2);
        btn_add = view.findViewById(R.id.btn_add);

        txt1.setText("Information");
        txt2.setText("Data not found");

        // Starts on the current month and year; Calendar.MONTH is zero-based, so March gives 2.
        Calendar calendar = Calendar.getInstance();
        month_selected = calendar.get(Calendar.MONTH);
        year_selected = calendar.get(Calendar.YEAR);
        show_month_year();

        adapterOnTheSpot = new AdapterOnTheSpot(getActivity(), data, getChildFragmentManager(), FragmentHome.this);
        // One column in a GridLayoutManager, which extends LinearLayoutManager, so the scroll
        // listener's cast to LinearLayoutManager holds.
        list_handle_request.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        list_handle_request.setAdapter(adapterOnTheSpot);

        // One sheet for every agenda row, reloading through the list's adapter like its own.
        bottomFragmentHome = BottomFragmentHome.newInstance(new HashMap<>(), adapterOnTheSpot);
        adapterJadwal = new AdapterJadwal(getActivity(), data_jadwal, bottomFragmentHome, getChildFragmentManager());
        list_jadwal.setLayoutManager(new LinearLayoutManager(getActivity()));
        list_jadwal.setAdapter(adapterJadwal);

        btn_month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the month and the year go to the dialog; its answer arrives in
                // submitMonthYear, the one method of the InterfaceChoiceMonthYear this fragment is
                // passed as, and btn_year's dialog below answers through the same method.
                new DialogChoiceMonth(getActivity(), month_selected, year_selected, FragmentHome.this).show();
            }
        });
        btn_year.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DialogChoiceYear(getActivity(), month_selected, year_selected, FragmentHome.this).show();
            }
        });
        btn_filter_status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is given the stored form of the status, so after a "Request Cancel"
                // choice it receives "request-cancel", not the label.
                new DialogChoiceScheduleStatus(getActivity(), schedule_status, FragmentHome.this).show();
            }
        });
        btn_filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // btn_filter picks the schedule type; the filter sheet is behind btn_search.
                new DialogChoiceScheduleType(getActivity(), schedule_type, FragmentHome.this).show();
            }
        });
        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet is reopened with jsonSearch as text, and its answer comes back through
                // submitFilter; the empty second argument is passed as it stands.
                BottomFragmentFilterOnTheSpot.newInstance(jsonSearch.toString(), "", FragmentHome.this)
                        .show(getChildFragmentManager(), "BottomFragmentFilterOnTheSpot");
            }
        });
        btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The form is started with today's date as yyyy-MM-dd; whatever it saves shows up
                // here because onResume reloads both lists on return.
                Intent intent = new Intent(getActivity(), ActivityFormSchedule.class);
                intent.putExtra("schedule_date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
                startActivity(intent);
            }
        });

        list_handle_request.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only the schedule list pages; the agenda list has no scroll listener.
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Three conditions: a page with rows came back (isLoading), a layout manager is
                // set, and the last row of data is wholly on screen. With 20 rows loaded, position
                // 19 must be fully visible; a half-shown last row does not trigger a load.
                if (isLoading && layoutManager != null && layoutManager.findLastCompletelyVisibleItemPosition() == data.size() - 1) {
                    // Cleared before the request so further scroll events while it is in flight
                    // don't ask for the same page again; a non-empty answer sets it back.
                    isLoading = false;
                    page++;
                    // false keeps the loaded rows and appends the new page below them.
                    get_data(false);
                }
            }
        });
    }

    /** Both lists at the first show and again back from a form (a check-in, a finish, a new schedule). */
    @Override
    public void onResume() {
        super.onResume();
        // Both loads go out at once and neither waits for the other; since onViewCreated ran
        // first, fields, adapters and views are set before the first request.
        reload_data();
    }

    /**
     * Reads only month_selected and year_selected, so callers set those before calling it.
     */
    private void show_month_year() {
        Calendar calendar = Calendar.getInstance();
        // Day 1 first so the month change cannot roll over: on the 31st, setting the month to
        // February without this would land in March and show the wrong name.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, month_selected);
        // The name comes in the device's language, for example "January" in English.
        month_text.setText(calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()));
        year_text.setText(String.valueOf(year_selected));
    }

    @Override
    public void submitMonthYear(int month, int year) {
        // Any change of month or year starts from page 1 again, since the old pages belong to
        // another month.
        month_selected = month;
        year_selected = year;
        show_month_year();
        get_data(true);
    }

    @Override
    public void submitScheduleStatus(String status) {
        // Every label starting with "All" becomes "All", "Request Cancel" becomes
        // "request-cancel", and any other label, such as "open", goes as it stands. The button
        // still shows the label itself.
        schedule_status = status.startsWith("All") ? "All" : status.equals("Request Cancel") ? "request-cancel" : status;
        filter_text_status.setText(status);
        get_data(true);
    }

    @Override
    public void submitScheduleType(String type) {
        // Same reduction as for status with no other renaming: a label such as "All types" becomes
        // "All", any other is sent as is.
        schedule_type = type.startsWith("All") ? "All" : type;
        filter_text.setText(type);
        get_data(true);
    }

    @Override
    public void submitFilter(JSONObject filter) {
        // Replaced whole, so keys missing from the new answer drop out of the query as well.
        jsonSearch = filter;
        get_data(true);
    }

    /** Called through AdapterOnTheSpot after the schedule sheet acted: both lists again. */
    @Override
    public void reload_data() {
        // The list is asked for again from page 1, so paging restarts after each reload.
        get_data(true);
        get_jadwal();
    }

    /** One schedule as the adapters and the sheet read it; nested objects stay JSON text. */
    private HashMap<String, String> to_map(JSONObject jsonObject) throws JSONException {
        // Keys match the JSON names; get_jadwal adds status, name and time to the same map
        // afterwards.
        HashMap<String, String> map = new HashMap<>();
        // getString throws JSONException for a missing key, so one field lacking in any row ends
        // the caller's loop in its catch.
        map.put("schedule_id", jsonObject.getString("schedule_id"));
        map.put("item_id", jsonObject.getString("item_id"));
        map.put("schedule_date", jsonObject.getString("schedule_date"));
        map.put("actual_schedule_date", jsonObject.getString("actual_schedule_date"));
        map.put("schedule_status", jsonObject.getString("schedule_status"));
        map.put("schedule_type", jsonObject.getString("schedule_type"));
        map.put("schedule_priority", jsonObject.getString("schedule_priority"));
        map.put("schedule_delay", jsonObject.getString("schedule_delay"));
        map.put("customer", jsonObject.getString("customer"));
        map.put("item", jsonObject.getString("item"));
        map.put("user", jsonObject.getString("user"));
        // AdapterOnTheSpot takes any non-empty service as started, so none is "".
        map.put("service", jsonObject.isNull("service") ? "" : jsonObject.getString("service"));
        return map;
    }

    /**
     * Loads one page of the chosen month's schedules; new_page starts again from page 1 and
     * replaces the rows, otherwise the page is appended.
     */
    public void get_data(boolean new_page) {
        // A first page: the counter goes back to 1 and the list is hidden while it loads; the rows
        // themselves are cleared only when the answer arrives.
        if (new_page) {
            page = 1;
            list_handle_request.setVisibility(View.GONE);
        }
        // The spinner shows for appends as well, and the answer branches hide it again; the 401
        // branch leaves it up until the repeated call answers.
        progress_list.setVisibility(View.VISIBLE);
        lyt_no_data.setVisibility(View.GONE);

        // Month goes as month_selected + 1, so the zero-based 0 for January is sent as "1". Status
        // and type go as stored, "All" included.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(Connect.url + "/schedule").newBuilder()
                .addQueryParameter("page", String.valueOf(page))
                .addQueryParameter("month", String.valueOf(month_selected + 1))
                .addQueryParameter("year", String.valueOf(year_selected))
                .addQueryParameter("status", schedule_status)
                .addQueryParameter("type", schedule_type);
        // The filter sheet's fields go as they are (their "_name" labels too, unused there).
        for (Iterator<String> iter = jsonSearch.keys(); iter.hasNext(); ) {
            String key = iter.next();
            // optString turns every value into text; addQueryParameter appends, so a key equal to
            // one set above is added a second time, not replaced.
            urlBuilder.addQueryParameter(key, jsonSearch.optString(key));
        }
        String url = urlBuilder.build().toString();
        Call call = Connect.getDataToken(url, getActivity());
        // enqueue returns at once; the callbacks below run on an OkHttp worker thread, and every
        // view change inside them goes through Helper.safeUi.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // No connection or a timeout: a dialog that can't be cancelled, whose button
                // repeats the same request with the same new_page and page.
                Helper.safeUi(FragmentHome.this, new Runnable() {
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
                // The body can be read only once, so it is kept in json for every branch below,
                // including the 500 one that parses it again.
                final String json = response.body().string();
                Log.d("devlog", json);
                try {
                    // A 2xx status alone isn't enough; the body's success flag decides between
                    // rows and an error toast.
                    if (response.isSuccessful()) {
                        JSONObject jo = new JSONObject(json);
                        if (jo.getBoolean("success")) {
                            Helper.safeUi(FragmentHome.this, new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        JSONArray j_data = jo.getJSONArray("data");
                                        // Cleared here rather than in get_data so the old rows
                                        // stay in data until the new first page has arrived.
                                        if (new_page) {
                                            data.clear();
                                        }
                                        progress_list.setVisibility(View.GONE);
                                        // A non-empty page re-arms paging; an empty one stops it,
                                        // and shows the no-data layout only when it was the first
                                        // page, so running out of pages leaves the list as it is.
                                        if (j_data.length() > 0) {
                                            isLoading = true;
                                            for (int i = 0; i < j_data.length(); i++) {
                                                data.add(to_map(j_data.getJSONObject(i)));
                                            }
                                            list_handle_request.setVisibility(View.VISIBLE);
                                        } else {
                                            isLoading = false;
                                            if (new_page) {
                                                lyt_no_data.setVisibility(View.VISIBLE);
                                            }
                                        }
                                        // Called in both cases so a first page that came back
                                        // empty also clears the rows the adapter showed.
                                        adapterOnTheSpot.notifyDataSetChanged();
                                    } catch (JSONException e) {
                                        // A bad row stops the loop; rows added before it stay in
                                        // data but the adapter is not notified, and the spinner is
                                        // already hidden.
                                        Log.e("error", e.getMessage());
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            // success false: the server's message is shown as a toast and the rows
                            // are left unchanged.
                            Helper.safeUi(FragmentHome.this, new Runnable() {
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
                        // A 500 with a JSON body is read as a "message" object whose every value
                        // is an array of texts, each shown as its own toast;
                        // {"message":{"date":["a","b"]}} gives two toasts. A body that isn't JSON
                        // gets the retry dialog instead.
                        Helper.safeUi(FragmentHome.this, new Runnable() {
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
                        Helper.safeUi(FragmentHome.this, new Runnable() {
                            @Override
                            public void run() {
                                // A 401 refreshes the token first; on success the new access token
                                // is stored and the same get_data call runs again, and on any
                                // other answer the user is logged out.
                                Connect.refreshToken(getActivity()).enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        // A network failure during the refresh offers to retry
                                        // get_data itself, which may meet the 401 again and start
                                        // a fresh refresh.
                                        Helper.safeUi(FragmentHome.this, new Runnable() {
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
                                        // The refresh body is read whole before the status check,
                                        // as with the main request.
                                        String json = response.body().string();
                                        if (response.isSuccessful()) {
                                            Helper.safeUi(FragmentHome.this, new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        JSONObject jsonObject = new JSONObject(json);
                                                        // Stored first so it is in the session before the
                                                        // repeated request is built.
                                                        sessionManager.refresh_token(jsonObject.getJSONObject("token").getString("access_token"));
                                                        get_data(new_page);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        } else {
                                            Helper.safeUi(FragmentHome.this, new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Any unsuccessful refresh, whatever its status,
                                                    // ends the session.
                                                    sessionManager.logoutUser(getActivity());
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        // Other statuses, such as 404 or 422, are expected to carry a JSON body
                        // with a "message"; a body that isn't JSON throws here, on this thread,
                        // and falls to the catch below.
                        JSONObject jo = new JSONObject(json);
                        Helper.safeUi(FragmentHome.this, new Runnable() {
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
                    // Takes parsing errors raised on this thread: a body that isn't JSON, a
                    // missing "success" flag, or the case above, each ending in the retry dialog.
                    Helper.safeUi(FragmentHome.this, new Runnable() {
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
     * Loads today's agenda. Each row keeps its schedule for the sheet, plus what AdapterJadwal
     * shows: the customer's name, the visit's time and the status as AdapterOnTheSpot shows it.
     */
    public void get_jadwal() {
        // The agenda takes no query: no month, page or filters, so none of the choosers change it.
        Call call = Connect.getDataToken(Connect.url + "/schedule/agenda", getActivity());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Helper.safeUi(FragmentHome.this, new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
                        builder.setTitle("Informasi");
                        builder.setMessage(R.string.msg_no_internet);
                        builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Retries repeat only the agenda call; the schedule list is not
                                // touched.
                                get_jadwal();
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
                final String json = response.body().string();
                Log.d("devlog", json);
                try {
                    if (response.isSuccessful()) {
                        JSONObject jo = new JSONObject(json);
                        if (jo.getBoolean("success")) {
                            Helper.safeUi(FragmentHome.this, new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        JSONArray j_data = jo.getJSONArray("data");
                                        // Always cleared: the agenda comes in one piece, and an
                                        // empty answer empties the list without showing the
                                        // no-data layout.
                                        data_jadwal.clear();
                                        for (int i = 0; i < j_data.length(); i++) {
                                            HashMap<String, String> map = to_map(j_data.getJSONObject(i));
                                            String status = map.get("schedule_status");
                                            // An open schedule whose service is non-empty is shown
                                            // as "on-progress"; any other status goes as it
                                            // stands. Since to_map turns a null service into "",
                                            // an open schedule without one stays "open".
                                            if (status.equals("open") && map.get("service").length() > 0) {
                                                status = "on-progress";
                                            }
                                            map.put("status", status);
                                            // The customer field holds JSON text, so the name is
                                            // taken out of it by key through
                                            // Helper.parse_from_object.
                                            map.put("name", Helper.parse_from_object("customer_name", map.get("customer")));
                                            // Expects at least 16 characters shaped like
                                            // "yyyy-MM-dd HH:mm:ss"; characters 11 to 15 are the
                                            // "HH:mm" part, so half past two in the afternoon
                                            // shows as "14:30".
                                            map.put("time", map.get("actual_schedule_date").substring(11, 16));
                                            data_jadwal.add(map);
                                        }
                                        adapterJadwal.notifyDataSetChanged();
                                    } catch (JSONException e) {
                                        Log.e("error", e.getMessage());
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            Helper.safeUi(FragmentHome.this, new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Toasty.error(getActivity(), jo.getString("message"), Toast.LENGTH_SHORT, true).show();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    } else if (response.code() == 500) {
                        // Same 500 handling as the schedule list, minus the spinner, which this
                        // list doesn't use.
                        Helper.safeUi(FragmentHome.this, new Runnable() {
                            @Override
                            public void run() {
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
                                            get_jadwal();
                                        }
                                    });
                                    AlertDialog dialog = builder.create();
                                    dialog.setCancelable(false);
                                    dialog.show();
                                }
                            }
                        });
                    } else if (response.code() == 401) {
                        Helper.safeUi(FragmentHome.this, new Runnable() {
                            @Override
                            public void run() {
                                // Same refresh path as in get_data, repeating get_jadwal instead.
                                Connect.refreshToken(getActivity()).enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        Helper.safeUi(FragmentHome.this, new Runnable() {
                                            @Override
                                            public void run() {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
                                                builder.setTitle("Informasi");
                                                builder.setMessage(R.string.msg_no_internet);
                                                builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        get_jadwal();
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
                                            Helper.safeUi(FragmentHome.this, new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        JSONObject jsonObject = new JSONObject(json);
                                                        sessionManager.refresh_token(jsonObject.getJSONObject("token").getString("access_token"));
                                                        get_jadwal();
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        } else {
                                            Helper.safeUi(FragmentHome.this, new Runnable() {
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
                        // Parsed on this thread so that a body that isn't JSON reaches the catch
                        // below and its retry dialog.
                        JSONObject jo = new JSONObject(json);
                        Helper.safeUi(FragmentHome.this, new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Toasty.error(getActivity(), jo.getString("message"), Toast.LENGTH_SHORT, true).show();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // Unlike get_data, there is no spinner to hide before the dialog.
                    Helper.safeUi(FragmentHome.this, new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
                            builder.setTitle("Informasi");
                            builder.setMessage(R.string.msg_server_error);
                            builder.setPositiveButton(R.string.msg_try_again, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    get_jadwal();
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
