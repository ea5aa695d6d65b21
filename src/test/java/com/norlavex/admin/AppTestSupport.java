package com.norlavex.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.norlavex.admin.module.account.LoginActivity;
import com.norlavex.admin.module.launch.MainActivity;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StandInServer;

/** Helpers for the job tests: the stand-in server, the main looper, the screens the app opens. */
public final class AppTestSupport {
    public static final String AGENT = "li.ming";
    public static final String AGENT_PWD = "Li123456";

    private AppTestSupport() {
    }

    /** Starts the stand-in server in-process (once) and restores its seed state */
    public static void freshServer() {
        StandInServer.start();
        StandInServer.reset();
    }

    /** Runs the main looper until the condition holds (HTTP replies arrive from worker threads) */
    public static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the app started, checked for its class */
    public static Intent nextStarted(Class<? extends Activity> expected) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started, expected " + expected.getSimpleName(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Opens the next activity the app started, as the system would */
    public static <T extends Activity> ActivityController<T> openNext(Class<T> expected) {
        return Robolectric.buildActivity(expected, nextStarted(expected)).setup();
    }

    /** Logs in through the login screen and waits for the main screen to be started */
    public static void login(String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.account_login_username)).setText(username);
        ((EditText) login.findViewById(R.id.account_login_password)).setText(password);
        login.findViewById(R.id.account_login_submit).performClick();
        idleUntil("login", login::isFinishing);
        nextStarted(MainActivity.class);
    }

    public static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Saves a PNG of the activity's window */
    public static void screenshot(Activity screen, String path) throws Exception {
        View root = screen.getWindow().getDecorView();
        Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bm));
        try (FileOutputStream o = new FileOutputStream(path)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }
}
