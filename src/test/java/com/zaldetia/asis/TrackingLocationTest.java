/*
 * Checks that a teknisi's login tracks the phone's position only once fine location is granted,
 * and that logout ends the tracking, while a leader's login never tracks. Location permission is
 * first denied, so MainActivity asks for it. The grant is fed back by hand, and the started
 * TrackingLocationService is then created from the very intent MainActivity sent. Simulated GPS
 * fixes must then reach the server's single location row, both before and after the tokens expire.
 * Logout must stop the service, and destroying it must leave no location listener behind.
 */
package com.zaldetia.asis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.material.navigation.NavigationView;
import com.zaldetia.asis.activity.MainActivity;
import com.zaldetia.asis.libs.TrackingLocationService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

public class TrackingLocationTest extends AppTestBase {
    /**
     * The application whose shadow records started and stopped services and permission grants, and
     * whose LocationManager receives the simulated fixes.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * time is in milliseconds and also sets elapsed realtime, times 1,000,000 for nanoseconds:
     * 1000 ms gives 1,000,000,000 ns. simulateLocation hands the fix to every listener registered
     * with the shadowed LocationManager.
     */
    private void move(double latitude, double longitude, long time) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(time);
        fix.setElapsedRealtimeNanos(time * 1000000);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    /** The last position the server keeps for the teknisi, or NaN. */
    private double latitude() {
        // The server keeps one location row per user, so index 0 is the teknisi's. While the array
        // is empty optJSONObject gives null and the NaN that follows never equals -6.2, so waitFor
        // keeps polling.
        JSONObject row = server.db.optJSONArray("location").optJSONObject(0);
        return row == null ? Double.NaN : row.optDouble("latitude");
    }

    @Test
    public void teknisiLoginTracksLocationUntilLogout() throws Exception {
        // With the permission denied, the login's start of the service ends at once and
        // MainActivity must ask the user.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = launch(MainActivity.class, login(TEKNISI));
        shadowOf(app).clearStartedServices(); // started at login, stopped at once with no permission
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(asked.requestedPermissions); // the user allows it
        // The permission result is handed to the activity directly, with grant results standing
        // for the user's answer, which makes MainActivity start the service again.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The earlier start was cleared, so the next started service is the one MainActivity
        // started after the grant.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TrackingLocationService.class.getName(), started.getComponent().getClassName());
        // create() runs the service's onCreate with that same intent, which is what gives the
        // fixes below a listener to reach.
        ServiceController<TrackingLocationService> service = Robolectric.buildService(TrackingLocationService.class, started).create();

        move(-6.2, 106.8, 1000);
        assertTrue(waitFor(() -> latitude() == -6.2));
        // The row is stored under user_id 1, the logged-in teknisi taken from the token, not from
        // the post.
        assertEquals(1, server.db.getJSONArray("location").getJSONObject(0).getInt("user_id"));
        server.expireTokens(); // the post meets 403, refreshes and is sent again
        // A second fix 199 seconds after the first, at a new latitude, so a changed row shows that
        // the post got through after the refresh.
        move(-6.3, 106.9, 200000);
        assertTrue(waitFor(() -> latitude() == -6.3));

        ((NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.navigation_logout, 0);
        // Logout from the drawer must stop the service that login started.
        assertEquals(TrackingLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Robolectric does not destroy the service when it is stopped, so onDestroy is run by hand
        // before the listeners are checked.
        service.destroy();
        assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void leaderLoginDoesNotTrack() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A leader login must neither start a service nor ask for location, even with the
        // permission denied.
        MainActivity main = launch(MainActivity.class, login(LEADER));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(main).getLastRequestedPermission());
    }
}
