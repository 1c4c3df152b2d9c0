/*
 * Application subclass that runs once per process before any screen: it turns on verbose OneSignal
 * logging, initializes OneSignal with the app id, and asks for notification permission.
 */
package com.zaldetia.asis.libs;

import android.app.Application;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import com.onesignal.Continue;
import com.onesignal.OneSignal;
import com.onesignal.debug.LogLevel;
import com.zaldetia.asis.R;

import es.dmoral.toasty.Toasty;

public class MyApp extends Application {
    private static final String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";

    @Override
    public void onCreate() {
        super.onCreate();

        // Enable verbose OneSignal logging
        OneSignal.getDebug().setLogLevel(LogLevel.VERBOSE);

        // OneSignal Initialization
        OneSignal.initWithContext(this, ONESIGNAL_APP_ID);

        // requestPermission will show the native Android notification permission prompt.
        OneSignal.getNotifications().requestPermission(false, Continue.none());


        // Set once at startup through Toasty's global config, so toasts created afterwards use
        // Poppins Bold at text size 12.
        Typeface typeface = ResourcesCompat.getFont(getApplicationContext(), R.font.poppins_bold);
        Toasty.Config.getInstance().setToastTypeface(typeface).setTextSize(12).apply();
    }
}
