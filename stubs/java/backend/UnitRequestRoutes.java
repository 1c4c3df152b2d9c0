/*
 * Part of the backend stand-in (see StubServer): unit requests (table "unitrequest": a teknisi
 * asks for a unit of a type for a customer; a leader approves or rejects it, approve_id) and the
 * item types (table "intype") the filter's type chooser lists.
 */
package backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class UnitRequestRoutes {
    /** The filter sheet's fields, each matched exactly when sent. */
    static final String[] FILTER = {"customer_id", "intype_id", "unitrequest_status", "request_date", "installation_date"};

    static void register(StubServer s) {
        // DialogChoiceType: page, search on the name.
        s.route("/item/type/list", r -> {
            if (r.user() == null) return;
            String search = String.valueOf(r.param("search")).toLowerCase();
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject t : s.rows("intype")) {
                if (r.param("search") == null || t.getString("intype_name").toLowerCase().contains(search)) {
                    rows.add(t);
                }
            }
            r.ok("Type list", r.page(rows));
        });

        // The unit-request page: page and the filter's fields; a teknisi sees his own requests.
        s.route("/unit-request", r -> {
            JSONObject me = r.user();
            if (me == null) return;
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject u : s.seen("unitrequest", me)) {
                boolean match = true;
                for (String key : FILTER) {
                    match &= r.param(key) == null || r.param(key).equals(u.optString(key));
                }
                if (match) rows.add(unit(s, u));
            }
            r.ok("Unit request list", r.page(rows));
        });

        s.route("/unit-request/{}", r -> {
            JSONObject me = r.user();
            if (me == null) return;
            JSONObject u = s.find("unitrequest", "unitrequest_id", r.arg(0));
            if (u == null || !s.seen("unitrequest", me).contains(u)) {
                r.fail("Unit request not found");
            } else {
                r.ok("Unit request", unit(s, u));
            }
        });
    }

    /**
     * A request as the app reads it: "customer", "intype", the requesting "teknisi", the "approve"
     * user (null while requested) and the photo as a URL.
     */
    static JSONObject unit(StubServer s, JSONObject row) throws JSONException {
        JSONObject u = new JSONObject(row.toString()).put("unitrequest_photo", s.image(row.getString("unitrequest_photo")));
        u.put("customer", CustomerRoutes.customer(s, s.find("customer", "customer_id", row.getString("customer_id"))));
        u.put("intype", s.find("intype", "intype_id", row.getString("intype_id")));
        u.put("teknisi", s.user(s.find("users", "user_id", row.getString("user_id"))));
        return u.put("approve", row.isNull("approve_id") ? JSONObject.NULL : s.user(s.find("users", "user_id", row.getString("approve_id"))));
    }
}
