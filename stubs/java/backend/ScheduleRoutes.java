/*
 * Part of the backend stand-in (see StubServer): schedules and what the schedule form reads.
 * A schedule's schedule_date is its ticket's date (the Home list's month and filters read it);
 * actual_schedule_date (date and time) is when the visit takes place, later than schedule_date
 * once rescheduled (schedule_delay true); today's agenda reads it. The status is open, closed,
 * request-cancel or cancel; an open one with a servicere row (its service record) is on progress.
 */
package backend;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ScheduleRoutes {
    /** The labels DialogChoiceScheduleType hands back, as schedule_type values. */
    static final Map<String, String> TYPES = Map.of("Trouble", "trouble", "Maintenance", "maintenance",
            "Calibration", "calibrate", "Installation", "install");

    static void register(StubServer s) throws JSONException {
        dates(s);

        // The trouble categories, answered as a bare array (ActivityFormSchedule.get_category).
        s.route("/trcategory", r -> {
            if (r.user() != null) {
                r.send(200, new JSONArray(s.rows("trcategory")));
            }
        });

        // The Home list: month (1-12) and year, status and type as their choosers name them ("All
        // ..." for any), and the filter sheet's fields; paged. A teknisi sees his own schedules.
        s.route("/schedule", r -> {
            JSONObject me = r.user();
            if (me == null) {
                return;
            }
            String status = r.param("status"), type = r.param("type");
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject row : s.seen("schedule", me)) {
                String date = row.getString("schedule_date");
                JSONObject service = s.find("servicere", "schedule_id", row.getString("schedule_id"));
                String finish = service == null ? "" : service.optString("servicere_date_hour_finished");
                finish = finish.length() < 10 ? "" : finish.substring(0, 10);
                if ((r.param("month") == null || LocalDate.parse(date).getMonthValue() == Integer.parseInt(r.param("month")))
                        && (r.param("year") == null || date.startsWith(r.param("year") + "-"))
                        && (status == null || status.startsWith("All") || row.getString("schedule_status").equals(status.toLowerCase().replace(' ', '-')))
                        && (type == null || type.startsWith("All") || row.getString("schedule_type").equals(TYPES.get(type)))
                        && same(r, row, "customer_id") && same(r, row, "item_id") && same(r, row, "schedule_type")
                        && same(r, row, "schedule_priority") && same(r, row, "trcategory_id") && same(r, row, "schedule_status")
                        && within(date, r.param("schedule_date_from"), r.param("schedule_date_to"))
                        && (r.param("finish_date_from") == null && r.param("finish_date_to") == null
                            || !finish.isEmpty() && within(finish, r.param("finish_date_from"), r.param("finish_date_to")))) {
                    rows.add(schedule(s, row));
                }
            }
            rows.sort((a, b) -> (a.optString("schedule_date") + a.optString("actual_schedule_date"))
                    .compareTo(b.optString("schedule_date") + b.optString("actual_schedule_date")));
            r.ok("Schedule list", r.page(rows));
        });

        // Today's agenda: the schedules whose visit is today, by time.
        s.route("/schedule/agenda", r -> {
            JSONObject me = r.user();
            if (me == null) {
                return;
            }
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject row : s.seen("schedule", me)) {
                if (row.getString("actual_schedule_date").startsWith(LocalDate.now().toString())) {
                    rows.add(schedule(s, row));
                }
            }
            rows.sort((a, b) -> a.optString("actual_schedule_date").compareTo(b.optString("actual_schedule_date")));
            r.ok("Agenda", new JSONArray(rows));
        });

        // ActivityFormSchedule.store: a new open schedule; the user_id is the customer's teknisi.
        s.route("/schedule/store/data", r -> {
            JSONObject me = r.user();
            if (me == null) {
                return;
            }
            String type = r.param("schedule_type"), date = r.param("schedule_date");
            JSONObject customer = s.find("customer", "customer_id", r.param("customer_id"));
            JSONObject item = s.find("item", "item_id", r.param("item_id"));
            if (customer == null || item == null || s.find("users", "user_id", r.param("user_id")) == null
                    || date == null || !date.matches("\\d{4}-\\d{2}-\\d{2}")
                    || !List.of("normal", "urgent", "very-urgent").contains(r.param("schedule_priority"))) {
                r.refuse("Customer, item, teknisi, priority and date are required");
            } else if (!TYPES.containsValue(type)) {
                r.refuse("Unknown schedule type");
            } else if (type.equals("trouble") && s.find("trcategory", "trcategory_id", r.param("trcategory_id")) == null) {
                r.refuse("A trouble schedule needs its category");
            } else if (!type.equals("install") && !item.optString("customer_id").equals(r.param("customer_id"))) {
                r.refuse("The item is not at this customer");
            } else {
                JSONObject row = new JSONObject().put("customer_id", customer.getInt("customer_id"))
                        .put("item_id", item.getInt("item_id")).put("user_id", Integer.parseInt(r.param("user_id")))
                        .put("schedule_type", type).put("schedule_priority", r.param("schedule_priority"))
                        .put("trcategory_id", type.equals("trouble") ? Integer.parseInt(r.param("trcategory_id")) : JSONObject.NULL)
                        .put("schedule_status", "open").put("schedule_date", date)
                        .put("actual_schedule_date", date + " 09:00:00").put("schedule_delay", false)
                        .put("created_by", me.getInt("user_id"));
                r.ok("Schedule saved", s.insert("schedule", "schedule_id", row));
            }
        });

        // BottomFragmentHome.actionReschedule: the visit moves to schedule_date, same time.
        s.route("/schedule/reschedule", r -> {
            JSONObject me = r.user();
            JSONObject row = me == null ? null : open(s, r, me);
            if (row == null) {
                return;
            }
            String date = String.valueOf(r.param("schedule_date"));
            if (!date.matches("\\d{4}-\\d{2}-\\d{2}") || r.param("reason") == null || r.param("reason").trim().isEmpty()) {
                r.refuse("A new date and a reason are required");
                return;
            }
            row.put("actual_schedule_date", date + row.getString("actual_schedule_date").substring(10))
                    .put("schedule_delay", true).put("schedule_reason", r.param("reason"));
            r.ok("Schedule moved to " + date, schedule(s, row));
        });

        // BottomFragmentHome.actionCancel: the leader decides on the request later.
        s.route("/schedule/request_cancel", r -> {
            JSONObject me = r.user();
            JSONObject row = me == null ? null : open(s, r, me);
            if (row != null) {
                row.put("schedule_status", "request-cancel");
                r.ok("Cancel requested", schedule(s, row));
            }
        });
    }

    /** The schedule_id's row if the user sees it and it is open with no service yet; else a 422. */
    static JSONObject open(StubServer s, Req r, JSONObject me) throws Exception {
        for (JSONObject row : s.seen("schedule", me)) {
            if (row.getString("schedule_id").equals(r.param("schedule_id"))) {
                if (row.getString("schedule_status").equals("open") && s.find("servicere", "schedule_id", r.param("schedule_id")) == null) {
                    return row;
                }
                r.refuse("Only an open schedule not started yet can be changed");
                return null;
            }
        }
        r.refuse("No such schedule");
        return null;
    }

    /** A schedule as the app reads it: customer, item, user (its teknisi) and service (or null). */
    static JSONObject schedule(StubServer s, JSONObject row) throws JSONException {
        JSONObject service = s.find("servicere", "schedule_id", row.getString("schedule_id"));
        return new JSONObject(row.toString())
                .put("customer", CustomerRoutes.customer(s, s.find("customer", "customer_id", row.getString("customer_id"))))
                .put("item", CustomerRoutes.item(s, s.find("item", "item_id", row.getString("item_id"))))
                .put("user", s.user(s.find("users", "user_id", row.getString("user_id"))))
                .put("service", service == null ? JSONObject.NULL : service);
    }

    /** No such parameter, or the row's value equals it. */
    static boolean same(Req r, JSONObject row, String key) {
        return r.param(key) == null || r.param(key).equals(row.optString(key));
    }

    /** A yyyy-MM-dd date inside [from, to], either end left out when null. */
    static boolean within(String date, String from, String to) {
        return (from == null || date.compareTo(from) >= 0) && (to == null || date.compareTo(to) <= 0);
    }

    /**
     * Seed schedules are dated from today: "month" (months from this one, default 0) and "day"
     * (day of that month, default today's), "time" of the visit, and "delay" (days the visit was
     * moved on). A servicere_date_hour_finished given as a time is on its schedule's visit day.
     */
    static void dates(StubServer s) throws JSONException {
        LocalDate today = LocalDate.now();
        for (JSONObject row : s.rows("schedule")) {
            LocalDate d = today.plusMonths(row.optInt("month"));
            d = row.has("day") ? d.withDayOfMonth(Math.min(row.getInt("day"), d.lengthOfMonth())) : d;
            int delay = row.optInt("delay");
            row.put("schedule_date", d.toString()).put("schedule_delay", delay > 0)
                    .put("actual_schedule_date", d.plusDays(delay) + " " + row.getString("time"));
            row.remove("month");
            row.remove("day");
            row.remove("delay");
            row.remove("time");
        }
        for (JSONObject service : s.rows("servicere")) {
            String finish = service.optString("servicere_date_hour_finished");
            if (finish.length() == 8) {
                String visit = s.find("schedule", "schedule_id", service.getString("schedule_id")).getString("actual_schedule_date");
                service.put("servicere_date_hour_finished", visit.substring(0, 11) + finish);
            }
        }
    }
}
