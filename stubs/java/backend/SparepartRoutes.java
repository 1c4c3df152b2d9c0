/*
 * Part of the backend stand-in (see StubServer): spare parts. Table "sparepart" is the catalogue
 * (sparepart_id, sparepart_name, sparepart_desc); table "usparepart" is each technician's stock,
 * one row a part (usparepart_id, user_id, sparepart_id, sparepart_qty).
 */
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class SparepartRoutes {
    static void register(StubServer s) {
        // The user's stock (FragmentSparepart). With servicere_id (BottomFragmentSparepart): the
        // stock of the record's teknisi and the parts the record used, each with trsparepart_qty
        // and trsparepart_ket (0 and null when unused), those named like sparepart_name if given.
        s.route("/sparepart", r -> {
            JSONObject me = r.user();
            if (me == null) {
                return;
            }
            if (r.param("servicere_id") == null) {
                r.ok("Spare parts", new JSONArray(stock(s, me)));
                return;
            }
            JSONObject service = s.find("servicere", "servicere_id", r.param("servicere_id"));
            JSONObject schedule = service == null ? null : ServiceRoutes.visible(s, me, service.getString("schedule_id"));
            if (schedule == null) {
                r.refuse("No such service record");
                return;
            }
            Map<Integer, JSONObject> rows = new LinkedHashMap<>();
            for (JSONObject row : stock(s, s.find("users", "user_id", schedule.getString("user_id")))) {
                rows.put(row.getInt("sparepart_id"), row.put("trsparepart_qty", 0).put("trsparepart_ket", JSONObject.NULL));
            }
            for (JSONObject used : ServiceRoutes.of(s, "trsparepart", service.getString("servicere_id"))) {
                if (!rows.containsKey(used.getInt("sparepart_id"))) {
                    JSONObject part = s.find("sparepart", "sparepart_id", used.getString("sparepart_id"));
                    rows.put(used.getInt("sparepart_id"), new JSONObject(part.toString()).put("sparepart_qty", 0));
                }
                rows.get(used.getInt("sparepart_id")).put("trsparepart_qty", used.getInt("trsparepart_qty"))
                        .put("trsparepart_ket", used.getString("trsparepart_ket"));
            }
            String name = String.valueOf(r.param("sparepart_name")).toLowerCase();
            JSONArray parts = new JSONArray();
            for (JSONObject row : rows.values()) {
                if (r.param("sparepart_name") == null || row.getString("sparepart_name").toLowerCase().contains(name)) {
                    parts.put(row);
                }
            }
            r.ok("Spare parts", parts);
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
