/*
 * Part of the backend stand-in (see StubServer): schedules and what the schedule form reads.
 */
package backend;

import org.json.JSONArray;

class ScheduleRoutes {
    static void register(StubServer s) {
        // The trouble categories, answered as a bare array (ActivityFormSchedule.get_category).
        s.route("/trcategory", r -> {
            if (r.user() != null) {
                r.send(200, new JSONArray(s.rows("trcategory")));
            }
        });
    }
}
