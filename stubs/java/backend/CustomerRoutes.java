/*
 * Part of the backend stand-in (see StubServer): customers (each with its teknisi) and their
 * items with the item types, as the choosers read them.
 */
package backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class CustomerRoutes {
    static void register(StubServer s) {
        // DialogChoiceCustomer: page, search on the name; a teknisi sees only his own customers.
        s.route("/customer/list", r -> {
            JSONObject me = r.user();
            if (me == null) {
                return;
            }
            String search = String.valueOf(r.param("search")).toLowerCase();
            boolean teknisi = me.getString("user_type").equals("teknisi");
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject c : s.rows("customer")) {
                if ((r.param("search") == null || c.getString("customer_name").toLowerCase().contains(search))
                        && (!teknisi || c.getInt("user_id") == me.getInt("user_id"))) {
                    rows.add(customer(s, c));
                }
            }
            r.ok("Customer list", r.page(rows));
        });

        // DialogChoiceItem: page, search on serial number, type or id; customer_id left out or
        // "all" (an install, where the item is not at a customer yet) lists every item.
        s.route("/item/list", r -> {
            if (r.user() == null) {
                return;
            }
            String customer = r.param("customer_id"), search = String.valueOf(r.param("search")).toLowerCase();
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject i : s.rows("item")) {
                JSONObject item = item(s, i);
                String text = (i.getString("item_serial_number") + " " + item.getJSONObject("type").getString("intype_name")
                        + " " + i.getInt("item_id")).toLowerCase();
                if ((customer == null || customer.equals("all") || customer.equals(i.optString("customer_id")))
                        && (r.param("search") == null || text.contains(search))) {
                    rows.add(item);
                }
            }
            r.ok("Item list", r.page(rows));
        });
    }

    /** A customer as the app reads it: the logo as a URL and "teknisi" (the users row of user_id). */
    static JSONObject customer(StubServer s, JSONObject row) throws JSONException {
        JSONObject c = new JSONObject(row.toString()).put("customer_logo", s.image(row.getString("customer_logo")));
        return c.put("teknisi", s.user(s.find("users", "user_id", row.getString("user_id"))));
    }

    /** An item with its "type" (the intype row). */
    static JSONObject item(StubServer s, JSONObject row) throws JSONException {
        return new JSONObject(row.toString()).put("type", s.find("intype", "intype_id", row.getString("intype_id")));
    }
}
