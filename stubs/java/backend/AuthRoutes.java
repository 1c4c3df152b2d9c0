/*
 * Part of the backend stand-in (see StubServer): the version check, login and token refresh.
 */
package backend;

import org.json.JSONObject;

class AuthRoutes {
    static void register(StubServer s) {
        // versionCode carries the app's versionName; below settings.min_version the app must update.
        s.route("/auth/cek_versi", r -> {
            JSONObject set = s.settings();
            String version = r.param("versionCode");
            if (version == null || older(version, set.getString("min_version"))) {
                r.send(200, StubServer.answer(false, set.getString("update_message"), null).put("url", set.getString("update_url")));
            } else {
                r.ok("Version " + version + " is up to date", null);
            }
        });

        // data.user is the user as SessionManager.get_data reads it; token.access_token the token.
        s.route("/auth/login", r -> {
            JSONObject row = s.find("users", "user_email", r.param("email"));
            if (row == null || !row.getString("password").equals(r.param("password"))) {
                r.fail("Wrong email or password");
                return;
            }
            JSONObject data = new JSONObject().put("user", s.user(row));
            r.send(200, StubServer.answer(true, "Login success", data).put("token", s.token(row)));
        });

        s.route("/auth/refresh", r -> {
            JSONObject token = s.refresh(r.header("Authorization"));
            if (token == null) {
                r.send(401, StubServer.answer(false, "Token is invalid", null));
            } else {
                r.send(200, StubServer.answer(true, "Token refreshed", null).put("token", token));
            }
        });
    }

    /** Dotted versions compared number by number: "1.2.10" is newer than "1.2.9". */
    static boolean older(String version, String min) {
        String[] a = version.split("\\."), b = min.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0, y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x < y;
            }
        }
        return false;
    }
}
