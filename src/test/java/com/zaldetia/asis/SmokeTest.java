package com.zaldetia.asis;

import static org.junit.Assert.*;
import android.widget.TextView;
import com.zaldetia.asis.activity.SplashScreen;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void splash() {
        SplashScreen a = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals("1.0.0", ((TextView) a.findViewById(R.id.txt_version)).getText().toString());
    }
}
