/*
 * Part of the backend stand-in (see StubServer): remote jobs, table "remote" (remote_id,
 * remote_title, remote_desc, customer_id, item_id, trcategory_id, user_id of its teknisi,
 * remote_status open, progress (checked in) or closed, remote_created, remote_action).
 */
package backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class RemoteRoutes {
    static void register(StubServer s) {
        // TabFragmentRemote: the filter sheet's fields, newest first, paged; a teknisi sees his own.
        s.route("/remote", r -> {
            JSONObject me = r.user();
            if (me == null) {
                return;
            }
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject row : s.seen("remote", me)) {
                if (ScheduleRoutes.same(r, row, "customer_id") && ScheduleRoutes.same(r, row, "item_id")
                        && ScheduleRoutes.same(r, row, "trcategory_id") && ScheduleRoutes.same(r, row, "remote_status")
                        && ScheduleRoutes.within(row.getString("remote_created").substring(0, 10),
                            r.param("remote_created_from"), r.param("remote_created_to"))) {
                    rows.add(remote(s, row));
                }
            }
            rows.sort((a, b) -> b.optString("remote_created").compareTo(a.optString("remote_created")));
            r.ok("Remote list", r.page(rows));
        });

        // A teknisi checks in to his open job: it is then on progress.
        s.route("/remote/check_in", r -> {
            JSONObject row = own(s, r, "open");
            if (row != null) {
                row.put("remote_status", "progress");
                r.ok("Checked in", remote(s, row));
            }
        });

        // ActivityFormRemote: its teknisi closes his job on progress with the action taken.
        s.route("/remote/close", r -> {
            JSONObject row = own(s, r, "progress");
            if (row == null) {
                return;
            } else if (r.param("remote_action") == null || r.param("remote_action").trim().isEmpty()) {
                r.refuse("The action taken is required");
            } else {
                row.put("remote_status", "closed").put("remote_action", r.param("remote_action"));
                r.ok("Remote job closed", remote(s, row));
            }
        });

        // ActivityFormRemote: one job the user sees.
        s.route("/remote/{}", r -> {
            JSONObject me = r.user();
            if (me == null) {
                return;
            }
            for (JSONObject row : s.seen("remote", me)) {
                if (row.getString("remote_id").equals(r.arg(0))) {
                    r.ok("Remote job", remote(s, row));
                    return;
                }
            }
            r.send(404, StubServer.answer(false, "No such remote job", null));
        });
    }

    /** The remote_id's row if it is the user's own job in status; else a 403 (no user) or 422. */
    static JSONObject own(StubServer s, Req r, String status) throws Exception {
        JSONObject me = r.user(), row = me == null ? null : s.find("remote", "remote_id", r.param("remote_id"));
        if (me == null) {
            return null;
        } else if (row == null || row.getInt("user_id") != me.getInt("user_id")) {
            r.refuse("Not your remote job");
        } else if (!row.getString("remote_status").equals(status)) {
            r.refuse("The remote job is not " + status);
        } else {
            return row;
        }
        return null;
    }

    /** A remote job as the app reads it: its "customer" and "teknisi" (the users row). */
    static JSONObject remote(StubServer s, JSONObject row) throws JSONException {
        return new JSONObject(row.toString())
                .put("customer", CustomerRoutes.customer(s, s.find("customer", "customer_id", row.getString("customer_id"))))
                .put("teknisi", s.user(s.find("users", "user_id", row.getString("user_id"))));
    }
}
