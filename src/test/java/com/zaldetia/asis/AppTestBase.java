package com.zaldetia.asis;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import backend.StubServer;

import com.squareup.picasso.PicassoProvider;
import com.zaldetia.asis.activity.Login;
import com.zaldetia.asis.dialog.DialogLoading;
import com.zaldetia.asis.libs.Connect;
import com.zaldetia.asis.libs.SessionManager;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the app's tests: a stub server per test (fresh data from stubs/data/seed.json) with
 * Connect.url pointed at it, login through the Login screen, and waits for the app's OkHttp
 * callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    public static final String TEKNISI = "teknisi@asis.test", LEADER = "leader@asis.test";
    protected StubServer server;
    private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    @Before
    public void startServer() throws Exception {
        // A device creates the manifest's providers at app start; Robolectric does not.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // A phone whose user has allowed location, so MainActivity starts no permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        server = new StubServer(0);
        Connect.url = server.url();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Logs in on the Login screen with the user's seed password; returns the intent it started. */
    protected Intent login(String email) throws Exception {
        Login login = submitLogin(email, server.find("users", "user_email", email).getString("password"));
        assertTrue(waitFor(login::isFinishing));
        return started();
    }

    /** Types into a new Login screen and taps btn_login. */
    protected Login submitLogin(String email, String password) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.txt_email)).setText(email);
        ((EditText) login.findViewById(R.id.txt_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    protected <T extends Activity> T launch(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** The user comes back to a launched activity from the screens it opened: stopped, then shown again. */
    protected void back(Activity activity) {
        controllers.get(activity).pause().stop().restart().start().resume();
    }

    /** Waits for the app's alert with message msg (no internet, server error); returns its retry button. */
    protected Button retryOf(int msg) {
        assertTrue(waitFor(() -> dialog() instanceof AlertDialog && dialog().isShowing() && RuntimeEnvironment.getApplication()
                .getString(msg).equals(String.valueOf(shadowOf((AlertDialog) dialog()).getMessage()))));
        return ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** True while a loading dialog shows. */
    protected boolean loading() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof DialogLoading && d.isShowing());
    }

    /**
     * Runs step while the app's requests get no answer (a server that takes them and says
     * nothing), then lets them fail; true if no thread crashed on that failure.
     */
    protected boolean failsWithoutCrash(Runnable step) throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            try (ServerSocket silent = new ServerSocket(0)) {
                Connect.url = "http://127.0.0.1:" + silent.getLocalPort() + "/api";
                step.run();
            }
            long end = System.currentTimeMillis() + 2000;
            waitFor(() -> !crashes.isEmpty() || System.currentTimeMillis() > end);
            return crashes.isEmpty();
        } finally {
            Connect.url = server.url();
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /** Taps the dropdown field (DOWN, UP), then row pos of the list that opens. */
    protected void pick(View root, int dropdown, int pos) {
        AutoCompleteTextView field = root.findViewById(dropdown);
        long now = SystemClock.uptimeMillis();
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        assertTrue(waitFor(field::isPopupShowing));
        ListView list = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
    }

    protected SessionManager session() {
        return new SessionManager(RuntimeEnvironment.getApplication());
    }

    /**
     * Runs the main looper and moves the clock on (for posted delays), with short sleeps for
     * OkHttp's threads, until cond or 10 s.
     */
    protected boolean waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (cond.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The next activity the app started (waiting for it), or null after 10 s. */
    protected Intent started() {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }
}
