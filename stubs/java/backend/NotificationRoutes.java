/*
 * Part of the backend stand-in (see StubServer): the user's notifications, marking one read, and
 * the live location a teknisi's app posts (the last position kept per user).
 */
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

class NotificationRoutes {
    static void register(StubServer s) {
        // The user's notifications, newest first, a page at a time (AdapterNotification's keys).
        s.route("/notification/list", r -> {
            JSONObject me = r.user();
            if (me == null) return;
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject row : s.rows("notification")) {
                if (row.getInt("user_id") == me.getInt("user_id")) {
                    mine.add(row);
                }
            }
            mine.sort((a, b) -> b.optString("notification_created").compareTo(a.optString("notification_created")));
            r.ok("Notification list", r.page(mine));
        });

        s.route("/notification/read", r -> {
            JSONObject me = r.user();
            if (me == null) return;
            JSONObject row = s.find("notification", "notification_id", r.param("notification_id"));
            if (row == null || row.getInt("user_id") != me.getInt("user_id")) {
                r.fail("Notification not found");
                return;
            }
            r.ok("Notification read", row.put("notification_read", 1));
        });

        // latitude and longitude as TrackingLocationService posts them; one row a user, replaced.
        s.route("/location", r -> {
            JSONObject me = r.user();
            if (me == null) return;
            if (r.param("latitude") == null || r.param("longitude") == null) {
                r.refuse("Latitude and longitude are required");
                return;
            }
            JSONObject row = s.find("location", "user_id", me.getString("user_id"));
            if (row == null) {
                row = new JSONObject().put("user_id", me.getInt("user_id"));
                s.db.getJSONArray("location").put(row);
            }
            row.put("latitude", Double.parseDouble(r.param("latitude"))).put("longitude", Double.parseDouble(r.param("longitude")))
                    .put("location_updated", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            r.ok("Location saved", row);
        });
    }
}
