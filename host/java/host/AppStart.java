/*
 * Runs the app end to end on the JVM: it starts the stub server, points Connect.url at it, and
 * launches SplashScreen under Robolectric. Each pass of the loop in start builds the activity the
 * current intent names, waits in next for the intent that activity starts, and then prints and
 * renders the screen it built. The loop stops when a screen starts nothing within the wait, so the
 * PNG files are numbered in the order the screens appeared.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import backend.StubServer;

import com.squareup.picasso.PicassoProvider;
import com.zaldetia.asis.activity.SplashScreen;
import com.zaldetia.asis.libs.Connect;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the stub server in-process, Connect.url pointed at it, and the app from SplashScreen
 * under Robolectric. For each screen it reaches it prints the texts shown and writes
 * target/start/N-Screen.png.
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        // A device creates the manifest's providers at app start; Robolectric does not.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // The server must be running and Connect.url set before any activity is built, since the
        // activities build their request URLs from that static field.
        StubServer server = new StubServer(0);
        Connect.url = server.url();
        new File("target/start").mkdirs();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class);
        for (int n = 1; intent != null; n++) {
            // The intent names its target only by class name, so the class is loaded and checked
            // to be an Activity before buildActivity creates it with that intent, extras included.
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            // Waiting for the next screen before drawing also lets the main looper run the UI
            // updates the screen queued, so the picture shows its loaded state.
            intent = next();
            show(activity, "target/start/" + n + "-" + screen.getSimpleName() + ".png");
        }
        server.stop();
    }

    /** The screen the app starts next, or null when none comes within 3 s. */
    private Intent next() throws InterruptedException {
        // 150 rounds of 20 ms give the 3 s limit; each round advances the looper clock 20 ms and
        // then sleeps 20 ms of real time so network threads can answer.
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
        }
        return null;
    }

    private void show(Activity activity, String png) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + png + ")");
        texts(root);
        // 720 by 1280 pixels is the configured 360 by 640 dp at xhdpi, twice the dp size, so the
        // picture matches the configured screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void texts(View view) {
        // A hidden view's whole subtree is skipped, since this return comes before the walk over
        // its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty EditText prints its hint in brackets, so hints and typed text can be told
            // apart in the output.
            boolean hint = view instanceof EditText && text.length() == 0;
            CharSequence shown = hint ? text.getHint() : text.getText();
            if (shown != null && shown.length() > 0) {
                System.out.println("   " + (hint ? "[" + shown + "]" : shown));
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
