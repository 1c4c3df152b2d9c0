package com.zaldetia.asis.libs;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Runs while a teknisi is logged in (SessionManager.runLiveLocation / destroy): every location the
 * GPS and network providers report is posted to "/location" with the session's token.
 */
public class TrackingLocationService extends Service implements LocationListener {
    /**
     * MIN_TIME is in milliseconds, so 60000 is one minute between updates. MIN_DISTANCE is in
     * metres.
     */
    private static final long MIN_TIME = 60000;
    private static final float MIN_DISTANCE = 10;
    private LocationManager locationManager;
    private SessionManager sessionManager;

    @Override
    public void onCreate() {
        super.onCreate();
        sessionManager = new SessionManager(this);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // Both providers feed this one listener, so a location from each is posted separately.
            // Registered from onCreate, the callbacks come on the main thread.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
        } catch (SecurityException e) {
            // Location permission not granted: nothing to track.
            stopSelf();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        send_location(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
    }

    /**
     * Fire-and-forget post; an expired token (403) is refreshed and the post sent again.
     */
    private void send_location(String latitude, String longitude) {
        RequestBody formBody = new FormBody.Builder()
                .add("latitude", latitude)
                .add("longitude", longitude)
                .build();

        Call call = Connect.postDataToken(formBody, "/location", this);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the body once and consumes it.
                Log.d("devlog", response.body().string());
                // Only 403 leads to a retry. Network failures and any other status drop this
                // location.
                if (response.code() == 403) {
                    Call refresh = Connect.refreshToken(TrackingLocationService.this);
                    refresh.enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {

                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String json = response.body().string();
                            if (response.isSuccessful()) {
                                try {
                                    JSONObject jsonObject = new JSONObject(json);
                                    // The new token is saved before the resend.
                                    sessionManager.refresh_token(jsonObject.getJSONObject("token").getString("access_token"));
                                    // The resend goes through send_location again, so a further
                                    // 403 refreshes the token once more.
                                    send_location(latitude, longitude);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Removes this listener from both providers.
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound.
        return null;
    }
}
