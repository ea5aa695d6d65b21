/*
 * Drives whole screens with Robolectric. Each test starts from LaunchActivity, types into and
 * clicks views by id, and then idles the main looper until a toast, a finishing activity or a
 * changed account value appears. Outcomes are checked against TTAdminAccount and against what
 * StandInServer reports for the same agent. Tests past login reach the account tab through
 * mainOnAccountTab first. The static helpers are reused by AccountRulesTest. Native graphics mode
 * gives bitmaps real pixels, which the avatar test compares.
 */
package com.norlavex.admin;

import static com.norlavex.admin.AppTestSupport.AGENT;
import static com.norlavex.admin.AppTestSupport.AGENT_PWD;
import static com.norlavex.admin.AppTestSupport.idleUntil;
import static com.norlavex.admin.AppTestSupport.latestToast;
import static com.norlavex.admin.AppTestSupport.nextStarted;
import static com.norlavex.admin.AppTestSupport.openNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.flyco.tablayout.CommonTabLayout;
import com.norlavex.admin.module.account.InfoActivity;
import com.norlavex.admin.module.account.LoginActivity;
import com.norlavex.admin.module.account.SMSVerifyActivity;
import com.norlavex.admin.module.launch.LaunchActivity;
import com.norlavex.admin.module.launch.MainActivity;
import com.norlavex.admin.module.launch.TTApplication;
import com.norlavex.admin.service.data.sp.TTAdminAccount;
import com.norlavex.admin.service.sync.KeepAliveService;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StandInServer;

/**
 * The account jobs, run from the app's start against the stand-in server: push registration and keep-alive at
 * process start, login, the forgotten and the reset password by SMS, the account tab, the profile, logout and
 * the silent login again after the token expired.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountJobsTest extends AppTestBase {

    /**
     * The seed agent's mobile in the form the account keeps it, country code then number. It is
     * used to compare contact info and to ask StandInServer for the SMS code it issued.
     */
    static final String MOBILE = "86-13800000101";

    /**
     * Its shadow reports the services and activities the app started.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Read again at each call, so every assertion sees the account store as it is at that moment.
     */
    private TTAdminAccount account() {
        return TTAdminAccount.getInstance(app);
    }

    /** The app's start: the splash, then the screen it opens */
    static <T extends Activity> T start(Class<T> expected) {
        // setup runs the launch activity through create, start and resume. Advancing the paused
        // main looper by two seconds then runs what the splash posted in that time.
        Robolectric.buildActivity(LaunchActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // Asking for an expected class is how each test asserts where the start went.
        return openNext(expected).get();
    }

    /**
     * The text is set directly, with no key events.
     */
    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void click(Activity screen, int id) {
        // performClick runs the listener at once. Any server answer still needs the looper idled,
        // which the callers do through idleUntil.
        screen.findViewById(id).performClick();
    }

    static void waitToast(Activity screen, int message) {
        // The message text doubles as the label idleUntil reports if the wait gives up.
        idleUntil(screen.getString(message), () -> screen.getString(message).equals(latestToast()));
    }

    /** Logs the seed agent in from the app's start and opens the main screen on its account tab */
    private MainActivity mainOnAccountTab() {
        // Ends on the main screen with the account stored, so later steps run as a logged-in
        // agent.
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.account_login_username, AGENT);
        type(login, R.id.account_login_password, AGENT_PWD);
        click(login, R.id.account_login_submit);
        idleUntil("login", login::isFinishing);
        MainActivity main = openNext(MainActivity.class).get();
        CommonTabLayout tabs = main.findViewById(R.id.main_tabs);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(4).performClick();
        // Lets the tab switch and the work it posts run before the caller looks at the tab.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static int iconOf(Activity screen, int id) {
        // Compares the resource the drawable was loaded from, not its pixels.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void processStartStoresThePushTokenAndStartsKeepAlive() {
        // Only the process start has run: idling the main looper finishes what it posted, after
        // which the push token is stored and the first started service is KeepAliveService.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(account().getTokenXG().isEmpty());
        assertEquals(KeepAliveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void loginRetriesFromTheLastTryAndStoresTheAgentAccount() {
        // A wrong password must show the server's error toast and leave the login screen open.
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.account_login_username, AGENT);
        type(login, R.id.account_login_password, "Wrong123");
        click(login, R.id.account_login_submit);
        waitToast(login, R.string.error_api_login_3);
        assertFalse(login.isFinishing());

        // A fresh start shows the last try, wrong password included, so the fields come from what
        // the failed attempt kept.
        LoginActivity again = start(LoginActivity.class);
        assertEquals(AGENT, text(again, R.id.account_login_username));
        assertEquals("Wrong123", text(again, R.id.account_login_password));
        type(again, R.id.account_login_password, AGENT_PWD);
        click(again, R.id.account_login_submit);
        idleUntil("login", again::isFinishing);
        nextStarted(MainActivity.class);

        TTAdminAccount a = account();
        // Every field stored after login must match what StandInServer holds for the seed agent,
        // its token included.
        assertEquals(101, a.getID());
        assertEquals(StandInServer.liveToken(AGENT), a.getToken());
        assertEquals(1, a.getAgentID());
        assertEquals(Pair.create("NLX", "诺拉旅行社"), a.getAgentInfo());
        assertEquals("李明", a.getNickname());
        assertEquals("avatar/u101", a.getAvatar());
        assertEquals(Pair.create(MOBILE, "li.ming@norlavex.test"), a.getContactInfo());
    }

    @Test
    public void forgottenPasswordIsSetBySmsAndTheNewOneLogsIn() {
        // The forgotten-password path opens the SMS screen with the forget title and a number
        // field to fill.
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.account_login_forget);
        SMSVerifyActivity sms = openNext(SMSVerifyActivity.class).get();
        assertEquals(sms.getString(R.string.account_sms_forget), text(sms, R.id.account_sms_title));
        type(sms, R.id.account_sms_number, "13800000101");   // country: the first entry, +86
        click(sms, R.id.account_sms_send);
        waitToast(sms, R.string.account_sms_sent);

        // A wrong code must fail with the server's error toast before the right code, fetched from
        // StandInServer by mobile, is tried.
        type(sms, R.id.account_sms_code, "12345");
        type(sms, R.id.account_sms_password, "Forgot123");
        click(sms, R.id.account_sms_verify);
        waitToast(sms, R.string.error_api_sms_password_3);
        type(sms, R.id.account_sms_code, StandInServer.smsCode(MOBILE));
        click(sms, R.id.account_sms_verify);
        idleUntil("new password", sms::isFinishing);
        assertEquals(sms.getString(R.string.msg_api_account_sms_verify_0_forget), latestToast());

        // The same login instance is reused: it stayed open under the SMS screen.
        type(login, R.id.account_login_username, AGENT);
        type(login, R.id.account_login_password, "Forgot123");
        click(login, R.id.account_login_submit);
        idleUntil("login", login::isFinishing);
        nextStarted(MainActivity.class);
    }

    @Test
    public void passwordResetFromTheAccountTabGoesToTheStoredMobile() {
        // From the account tab the number panel is hidden, so the SMS goes to the mobile the
        // account already holds.
        MainActivity main = mainOnAccountTab();
        click(main, R.id.account_main_menu_pwd);
        SMSVerifyActivity sms = openNext(SMSVerifyActivity.class).get();
        assertEquals(sms.getString(R.string.account_sms_reset), text(sms, R.id.account_sms_title));
        assertEquals(View.GONE, sms.findViewById(R.id.account_sms_number_panel).getVisibility());
        click(sms, R.id.account_sms_send);
        waitToast(sms, R.string.account_sms_sent);
        type(sms, R.id.account_sms_code, StandInServer.smsCode(MOBILE));
        type(sms, R.id.account_sms_password, "Reset123");
        click(sms, R.id.account_sms_verify);
        idleUntil("reset", sms::isFinishing);
        assertEquals(sms.getString(R.string.msg_api_account_sms_verify_0_reset), latestToast());
        // A successful reset also rewrites the stored credentials.
        assertEquals(Pair.create(AGENT, "Reset123"), account().getAuthInfo());

        // Logging in again from a cleared account with the new password proves the server took it.
        account().cleanToLogout();
        AppTestSupport.login(AGENT, "Reset123");
    }

    @Test
    public void accountTabShowsNameAgentAndAvatarThumbnail() throws Exception {
        MainActivity main = mainOnAccountTab();
        assertEquals("李明", text(main, R.id.account_main_username));
        assertEquals("诺拉旅行社", text(main, R.id.account_main_agent));

        ImageView pic = main.findViewById(R.id.account_main_pic);
        // The path is relative to the working directory the tests run in.
        byte[] png = Files.readAllBytes(Paths.get("stubs/server/files/avatar/u101.png"));
        // One pixel is compared rather than sizes, so a scaled thumbnail of the served file can
        // still match.
        int served = BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(48, 48);
        idleUntil("avatar", () -> {
            Drawable d = pic.getDrawable();
            // Until the avatar arrives the view may hold another kind of drawable, and the wait
            // goes on.
            if (!(d instanceof BitmapDrawable)) return false;
            Bitmap shown = ((BitmapDrawable) d).getBitmap();
            return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) == served;
        });
    }

    @Test
    public void profileIsSavedOnServerAndAccountAndShownOnTheTab() {
        MainActivity main = mainOnAccountTab();
        click(main, R.id.account_main_menu_info);
        // The intent is only recorded, so the test builds InfoActivity from it itself.
        Intent opened = nextStarted(InfoActivity.class);
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, opened).setup().get();
        assertEquals("李明", text(info, R.id.account_info_nickname));
        assertEquals("li.ming@norlavex.test", text(info, R.id.account_info_email));
        // The gender icons show the stored gender, male here, as selected.
        assertEquals(R.mipmap.icon_gender_m, iconOf(info, R.id.account_info_gender_m));

        click(info, R.id.account_info_gender_m);   // the selected one clears
        click(info, R.id.account_info_gender_f);
        assertEquals(R.mipmap.icon_gender_m_u, iconOf(info, R.id.account_info_gender_m));
        assertEquals(R.mipmap.icon_gender_f, iconOf(info, R.id.account_info_gender_f));
        type(info, R.id.account_info_nickname, "小李");
        type(info, R.id.account_info_email, "xiaoli@norlavex.test");
        click(info, R.id.account_info_save);
        idleUntil("save", info::isFinishing);
        assertEquals(info.getString(R.string.msg_api_account_info_0), latestToast());
        // Robolectric does not return the result on its own, so it is handed back to the main
        // screen here.
        shadowOf(main).receiveResult(opened, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        assertEquals("小李", text(main, R.id.account_main_username));

        // what the server keeps comes back with the next login
        account().cleanToLogout();
        // After a fresh login the values must come from the server, not from what the app kept.
        AppTestSupport.login(AGENT, AGENT_PWD);
        TTAdminAccount a = account();
        assertEquals("小李", a.getNickname());
        assertEquals("F", a.getGender());
        assertEquals(Pair.create(MOBILE, "xiaoli@norlavex.test"), a.getContactInfo());
    }

    @Test
    public void logoutEndsTheTokenAndTheNextStartShowsLogin() {
        MainActivity main = mainOnAccountTab();
        click(main, R.id.account_main_menu_logout);
        idleUntil("logout", main::isFinishing);
        nextStarted(LoginActivity.class);
        // After logout the server holds no live token for the agent, and the account ID is back to
        // -1.
        assertEquals("", StandInServer.liveToken(AGENT));
        assertEquals(-1, account().getID());

        LoginActivity login = start(LoginActivity.class);
        // Unlike a failed login, a logout leaves no username to prefill.
        assertEquals("", text(login, R.id.account_login_username));
    }

    @Test
    public void logoutTheServerRefusesStillEndsAtLogin() {
        MainActivity main = mainOnAccountTab();
        ThreadPoolExecutor requests = (ThreadPoolExecutor) TTApplication.getInstance().getRequestQueue();
        // Waiting until no request is active lets the tabs' first calls finish on the old token
        // before the server moves it.
        idleUntil("the tabs' first requests", () -> requests.getActiveCount() == 0);
        StandInServer.loginElsewhere(AGENT, AGENT_PWD);            // the held token is no longer live
        click(main, R.id.account_main_menu_logout);
        idleUntil("logout", main::isFinishing);
        nextStarted(LoginActivity.class);
        // Even when the server refuses the logout, the account is cleared and the app ends at
        // login.
        assertEquals(-1, account().getID());
    }

    @Test
    public void expiredTokenLogsInAgainWithTheStoredCredentials() {
        MainActivity main = mainOnAccountTab();
        ThreadPoolExecutor requests = (ThreadPoolExecutor) TTApplication.getInstance().getRequestQueue();
        idleUntil("the tabs' first requests", () -> requests.getActiveCount() == 0);
        // The token held before the server moves it, and the one another login gets, are both kept
        // to tell the app's new token apart.
        String held = account().getToken();
        StandInServer.loginElsewhere(AGENT, AGENT_PWD);
        String elsewhere = StandInServer.liveToken(AGENT);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));   // the channel fetch
        // Waits until the app has stored some other token.
        idleUntil("login again", () -> !account().getToken().equals(held));
        // The new token is neither the held one nor the one from elsewhere: the app logged in
        // again itself, and its token is now the live one.
        assertNotEquals(elsewhere, account().getToken());
        assertEquals(StandInServer.liveToken(AGENT), account().getToken());
    }
}
