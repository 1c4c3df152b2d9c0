/*
 * Part of the backend stand-in (see StubServer): spare parts. Table "sparepart" is the catalogue
 * (sparepart_id, sparepart_name, sparepart_desc); table "usparepart" is each technician's stock,
 * one row a part (usparepart_id, user_id, sparepart_id, sparepart_qty).
 */
package backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class SparepartRoutes {
    static void register(StubServer s) {
        // The user's stock (FragmentSparepart).
        s.route("/sparepart", r -> {
            JSONObject me = r.user();
            if (me != null) {
                r.ok("Spare parts", new JSONArray(stock(s, me)));
            }
        });

        // Sets one of the user's stock rows to sparepart_qty (DialogUpdateStockSparepart).
        s.route("/sparepart/update", r -> {
            JSONObject me = r.user();
            if (me == null) {
                return;
            }
            JSONObject row = s.find("usparepart", "usparepart_id", r.param("usparepart_id"));
            int qty = number(r.param("sparepart_qty"));
            if (row == null || row.getInt("user_id") != me.getInt("user_id")) {
                r.refuse("Spare part not found in your stock");
            } else if (qty < 0) {
                r.refuse("The quantity must be a number of zero or more");
            } else {
                row.put("sparepart_qty", qty);
                r.ok("Stock updated", null);
            }
        });

        // The catalogue's parts not yet in the user's stock (DialogAddSparepart).
        s.route("/sparepart/master", r -> {
            JSONObject me = r.user();
            if (me == null) {
                return;
            }
            JSONArray parts = new JSONArray();
            for (JSONObject part : s.rows("sparepart")) {
                if (own(s, me, part.getInt("sparepart_id")) == null) {
                    parts.put(part);
                }
            }
            r.ok("Spare parts", parts);
        });

        // Adds to the user's stock: "sparepart" is a JSON array of {sparepart_id, sparepart_qty}.
        s.route("/sparepart/store", r -> {
            JSONObject me = r.user();
            if (me == null) {
                return;
            }
            JSONArray chosen = new JSONArray(r.param("sparepart") == null ? "[]" : r.param("sparepart"));
            if (chosen.length() == 0) {
                r.refuse("No spare part chosen");
                return;
            }
            for (int i = 0; i < chosen.length(); i++) {
                JSONObject c = chosen.getJSONObject(i);
                if (s.find("sparepart", "sparepart_id", c.optString("sparepart_id")) == null || number(c.optString("sparepart_qty")) < 1) {
                    r.refuse("Unknown spare part or a quantity below one");
                    return;
                }
            }
            for (int i = 0; i < chosen.length(); i++) {
                JSONObject c = chosen.getJSONObject(i);
                int id = c.getInt("sparepart_id"), qty = number(c.getString("sparepart_qty"));
                JSONObject row = own(s, me, id);
                if (row == null) {
                    s.insert("usparepart", "usparepart_id", new JSONObject().put("user_id", me.getInt("user_id"))
                            .put("sparepart_id", id).put("sparepart_qty", qty));
                } else {
                    row.put("sparepart_qty", row.getInt("sparepart_qty") + qty);
                }
            }
            r.ok(chosen.length() + " spare part(s) added", null);
        });
    }

    /** The user's stock rows as the app reads them: the stock row with its part's name and desc. */
    static List<JSONObject> stock(StubServer s, JSONObject me) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : s.rows("usparepart")) {
            if (row.getInt("user_id") == me.getInt("user_id")) {
                JSONObject part = s.find("sparepart", "sparepart_id", row.getString("sparepart_id"));
                rows.add(new JSONObject().put("usparepart_id", row.getInt("usparepart_id"))
                        .put("sparepart_id", row.getInt("sparepart_id")).put("sparepart_name", part.getString("sparepart_name"))
                        .put("sparepart_desc", part.getString("sparepart_desc")).put("sparepart_qty", row.getInt("sparepart_qty")));
            }
        }
        return rows;
    }

    /** The user's stock row of a part, or null. */
    static JSONObject own(StubServer s, JSONObject me, int sparepart_id) throws Exception {
        for (JSONObject row : s.rows("usparepart")) {
            if (row.getInt("user_id") == me.getInt("user_id") && row.getInt("sparepart_id") == sparepart_id) {
                return row;
            }
        }
        return null;
    }

    /** A whole number from a field, -1 when absent or not a number. */
    static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
