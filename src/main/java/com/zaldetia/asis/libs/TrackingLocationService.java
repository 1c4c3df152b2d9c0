package com.zaldetia.asis.libs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class TrackingLocationService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
