package com.norlavex.admin;

import static com.norlavex.admin.AppTestSupport.idleUntil;
import static com.norlavex.admin.AppTestSupport.openNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.flyco.tablayout.CommonTabLayout;
import com.norlavex.admin.module.account.LoginActivity;
import com.norlavex.admin.module.launch.LaunchActivity;
import com.norlavex.admin.module.launch.MainActivity;
import com.norlavex.admin.service.data.sp.TTAdminAccount;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, as the system does it: the manifest's Application, then the launcher activity, the 2 s
 * splash, and the screen it opens (printed, and saved as a PNG under target/). On a fresh install that is
 * the login screen; the seed agent's login typed there (or -Dstart.username / -Dstart.password) reaches the
 * main screen against the stand-in server, and the next start goes straight to it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends AppTestBase {

    private static void launch() {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    }

    private static Activity show(Activity screen, String png) throws Exception {
        AppTestSupport.screenshot(screen, png);
        System.out.println("Screen reached: " + screen.getClass().getSimpleName() + " (" + png + ")");
        return screen;
    }

    @Test
    public void startLogsInAndStartsAgainOnTheMainScreen() throws Exception {
        launch();
        LoginActivity login = (LoginActivity) show(openNext(LoginActivity.class).get(), "target/start.png");

        ((EditText) login.findViewById(R.id.account_login_username)).setText(System.getProperty("start.username", AppTestSupport.AGENT));
        ((EditText) login.findViewById(R.id.account_login_password)).setText(System.getProperty("start.password", AppTestSupport.AGENT_PWD));
        login.findViewById(R.id.account_login_submit).performClick();
        idleUntil("login", login::isFinishing);
        show(openNext(MainActivity.class).get(), "target/start-main.png");
        assertTrue(TTAdminAccount.getInstance(login).getToken().length() > 0);

        launch();
        MainActivity main = (MainActivity) show(openNext(MainActivity.class).get(), "target/start-again.png");
        assertEquals(5, ((CommonTabLayout) main.findViewById(R.id.main_tabs)).getTabCount());
    }
}
