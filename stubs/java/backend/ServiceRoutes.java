/*
 * Part of the backend stand-in (see StubServer): service records. Table "servicere" has one row a
 * schedule once its teknisi checked in (servicere_id, schedule_id, servicere_date_hour_finished,
 * error_id, action_id); what the service form stores points to it by servicere_id: "checking"
 * (the item type's checks ticked, from "stchecking": intype_id, stchecking_name),
 * "checking_other" (checking_other_name), "trsparepart" (sparepart_id, trsparepart_qty,
 * trsparepart_ket) and "trphoto" (trphoto_file). "error" and "action" are the choices to finish.
 */
package backend;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ServiceRoutes {
    static void register(StubServer s) throws IOException {
        // Uploaded photos, served from /upload/<file>.
        Path uploads = Files.createTempDirectory("asis-upload");
        uploads.toFile().deleteOnExit();
        s.route("/upload/{}", r -> r.file(uploads.resolve(r.arg(0))));

        // Scan: the code must be the serial number of the schedule's item; the first check-in
        // opens the service record, and the schedule is then on progress.
        s.route("/service/check_in", r -> {
            JSONObject me = r.user();
            if (me == null) {
                return;
            }
            JSONObject schedule = visible(s, me, r.param("schedule_id"));
            if (schedule == null || !schedule.getString("schedule_status").equals("open")) {
                r.refuse("Only an open schedule can be checked in");
            } else if (!s.find("item", "item_id", schedule.getString("item_id")).getString("item_serial_number").equals(r.param("code"))) {
                r.refuse("This code is not the schedule's item");
            } else {
                JSONObject service = s.find("servicere", "schedule_id", schedule.getString("schedule_id"));
                if (service == null) {
                    service = s.insert("servicere", "servicere_id", new JSONObject().put("schedule_id", schedule.getInt("schedule_id"))
                            .put("servicere_date_hour_finished", JSONObject.NULL).put("error_id", JSONObject.NULL).put("action_id", JSONObject.NULL));
                }
                r.ok("Checked in", service);
            }
        });

        // ActivityFormService: the record of schedule_id with its schedule, the type's checks
        // (checking_checked 1 when ticked), the other checks, photos, and the error messages and
        // actions to choose from; checking_other is the item type's intype_checking_other.
        s.route("/service", r -> {
            JSONObject me = r.user();
            if (me == null) {
                return;
            }
            JSONObject row = visible(s, me, r.param("schedule_id"));
            JSONObject service = row == null ? null : s.find("servicere", "schedule_id", row.getString("schedule_id"));
            if (service == null) {
                r.fail("This schedule has not been checked in yet");
                return;
            }
            String id = service.getString("servicere_id");
            JSONObject schedule = ScheduleRoutes.schedule(s, row), type = schedule.getJSONObject("item").getJSONObject("type");
            JSONArray checking = new JSONArray(), photo = new JSONArray();
            for (JSONObject check : s.rows("stchecking")) {
                if (check.getInt("intype_id") == type.getInt("intype_id")) {
                    int ticked = 0;
                    for (JSONObject done : of(s, "checking", id)) {
                        ticked = done.getInt("stchecking_id") == check.getInt("stchecking_id") ? 1 : ticked;
                    }
                    checking.put(new JSONObject(check.toString()).put("checking_checked", ticked));
                }
            }
            for (JSONObject p : of(s, "trphoto", id)) {
                String file = p.getString("trphoto_file");
                photo.put(new JSONObject(p.toString()).put("trphoto_file", file.startsWith("http") ? file : s.image(file)));
            }
            r.ok("Service record", new JSONObject(service.toString()).put("schedule", schedule)
                    .put("checking_other", type.optBoolean("intype_checking_other")).put("checking", checking)
                    .put("other", new JSONArray(of(s, "checking_other", id))).put("photo", photo)
                    .put("error", new JSONArray(s.rows("error"))).put("action", new JSONArray(s.rows("action"))));
        });

        // BottomFragmentService: the record's checks become "checking" (a JSON array of
        // stchecking_id) and "checking_other" (a JSON array of names).
        s.route("/service/checking", r -> {
            JSONObject me = r.user();
            JSONObject service = me == null ? null : open(s, r, me, r.param("servicere_id"));
            if (service == null) {
                return;
            }
            String id = service.getString("servicere_id");
            JSONArray checking = array(r, "checking"), other = array(r, "checking_other");
            for (int i = 0; i < checking.length(); i++) {
                if (s.find("stchecking", "stchecking_id", checking.getString(i)) == null) {
                    r.refuse("Unknown check");
                    return;
                }
            }
            for (int i = 0; i < other.length(); i++) {
                if (other.getString(i).trim().isEmpty()) {
                    r.refuse("An other check needs its name");
                    return;
                }
            }
            remove(s, "checking", "servicere_id", id);
            remove(s, "checking_other", "servicere_id", id);
            for (int i = 0; i < checking.length(); i++) {
                s.insert("checking", "checking_id", new JSONObject().put("servicere_id", service.getInt("servicere_id"))
                        .put("stchecking_id", checking.getInt(i)));
            }
            for (int i = 0; i < other.length(); i++) {
                s.insert("checking_other", "checking_other_id", new JSONObject().put("servicere_id", service.getInt("servicere_id"))
                        .put("checking_other_name", other.getString(i)));
            }
            r.ok("Checks saved", null);
        });

        // BottomFragmentSparepart: the record's parts used become "sparepart", a JSON array of
        // {sparepart_id, trsparepart_qty, trsparepart_ket}.
        s.route("/service/sparepart", r -> {
            JSONObject me = r.user();
            JSONObject service = me == null ? null : open(s, r, me, r.param("servicere_id"));
            if (service == null) {
                return;
            }
            JSONArray parts = array(r, "sparepart");
            for (int i = 0; i < parts.length(); i++) {
                JSONObject p = parts.getJSONObject(i);
                if (s.find("sparepart", "sparepart_id", p.optString("sparepart_id")) == null
                        || SparepartRoutes.number(p.optString("trsparepart_qty")) < 1 || p.optString("trsparepart_ket").trim().isEmpty()) {
                    r.refuse("Each spare part needs a quantity and a description");
                    return;
                }
            }
            remove(s, "trsparepart", "servicere_id", service.getString("servicere_id"));
            for (int i = 0; i < parts.length(); i++) {
                JSONObject p = parts.getJSONObject(i);
                s.insert("trsparepart", "trsparepart_id", new JSONObject().put("servicere_id", service.getInt("servicere_id"))
                        .put("sparepart_id", p.getInt("sparepart_id")).put("trsparepart_qty", p.getInt("trsparepart_qty"))
                        .put("trsparepart_ket", p.getString("trsparepart_ket")));
            }
            r.ok(parts.length() + " spare part(s) saved", null);
        });

        // Connect.postUpload: multipart servicere_id and the file part "photo".
        s.route("/service/photo", r -> {
            JSONObject me = r.user();
            JSONObject service = me == null ? null : open(s, r, me, r.param("servicere_id"));
            if (service == null) {
                return;
            }
            if (r.files.get("photo") == null) {
                r.refuse("No photo sent");
                return;
            }
            JSONObject row = s.insert("trphoto", "trphoto_id", new JSONObject().put("servicere_id", service.getInt("servicere_id")));
            Path file = Files.write(uploads.resolve(row.getInt("trphoto_id") + ".png"), r.files.get("photo"));
            file.toFile().deleteOnExit();
            r.ok("Photo saved", row.put("trphoto_file", s.url() + "/upload/" + file.getFileName()));
        });

        // AdapterPhoto's delete: trphoto_id.
        s.route("/service/photo/delete", r -> {
            JSONObject me = r.user();
            if (me == null) {
                return;
            }
            JSONObject photo = s.find("trphoto", "trphoto_id", r.param("trphoto_id"));
            if (photo == null) {
                r.refuse("No such photo");
            } else if (open(s, r, me, photo.getString("servicere_id")) != null) {
                remove(s, "trphoto", "trphoto_id", photo.getString("trphoto_id"));
                r.ok("Photo deleted", null);
            }
        });

        // The finish: the error message and action chosen, now as the finish time; the schedule
        // is closed.
        s.route("/service/finish", r -> {
            JSONObject me = r.user();
            JSONObject service = me == null ? null : open(s, r, me, r.param("servicere_id"));
            if (service == null) {
                return;
            }
            if (s.find("error", "error_id", r.param("error_id")) == null || s.find("action", "action_id", r.param("action_id")) == null) {
                r.refuse("Choose the error message and the action taken");
                return;
            }
            service.put("error_id", Integer.parseInt(r.param("error_id"))).put("action_id", Integer.parseInt(r.param("action_id")))
                    .put("servicere_date_hour_finished", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            s.find("schedule", "schedule_id", service.getString("schedule_id")).put("schedule_status", "closed");
            r.ok("Service finished", service);
        });
    }

    /** The schedule_id's row if the user sees it (StubServer.seen), or null. */
    static JSONObject visible(StubServer s, JSONObject me, String schedule_id) throws JSONException {
        for (JSONObject row : s.seen("schedule", me)) {
            if (row.getString("schedule_id").equals(schedule_id)) {
                return row;
            }
        }
        return null;
    }

    /** The record servicere_id if the user sees its schedule and it is not closed; else a 422 and null. */
    static JSONObject open(StubServer s, Req r, JSONObject me, String servicere_id) throws Exception {
        JSONObject service = s.find("servicere", "servicere_id", servicere_id);
        JSONObject schedule = service == null ? null : visible(s, me, service.getString("schedule_id"));
        if (schedule == null) {
            r.refuse("No such service record");
        } else if (schedule.getString("schedule_status").equals("closed")) {
            r.refuse("This service is closed");
        } else {
            return service;
        }
        return null;
    }

    /** The rows of table that belong to the record servicere_id. */
    static List<JSONObject> of(StubServer s, String table, String servicere_id) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : s.rows(table)) {
            if (row.optString("servicere_id").equals(servicere_id)) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** Drops the rows of table whose key reads as value. */
    static void remove(StubServer s, String table, String key, String value) throws JSONException {
        JSONArray a = s.db.getJSONArray(table);
        for (int i = a.length() - 1; i >= 0; i--) {
            if (a.getJSONObject(i).optString(key).equals(value)) {
                a.remove(i);
            }
        }
    }

    /** A form field holding a JSON array; absent reads as empty. */
    static JSONArray array(Req r, String name) throws JSONException {
        return new JSONArray(r.param(name) == null ? "[]" : r.param(name));
    }
}
