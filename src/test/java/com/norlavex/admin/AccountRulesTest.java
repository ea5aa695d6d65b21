/*
 * Checks the branches that the account flows depend on, reusing AccountJobsTest's helpers. Tests
 * set or read TTAdminAccount directly and then assert through the class start() lands on, the
 * latest toast, or the text of the SMS send button.
 */
package com.norlavex.admin;

import static com.norlavex.admin.AccountJobsTest.click;
import static com.norlavex.admin.AccountJobsTest.start;
import static com.norlavex.admin.AccountJobsTest.text;
import static com.norlavex.admin.AccountJobsTest.type;
import static com.norlavex.admin.AccountJobsTest.waitToast;
import static com.norlavex.admin.AppTestSupport.AGENT;
import static com.norlavex.admin.AppTestSupport.latestToast;
import static com.norlavex.admin.AppTestSupport.openNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Pair;

import com.norlavex.admin.module.account.LoginActivity;
import com.norlavex.admin.module.account.SMSVerifyActivity;
import com.norlavex.admin.service.data.sp.TTAdminAccount;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The branches the account jobs rest on: where the start goes, the login type, empty fields, the SMS cooling. */
public class AccountRulesTest extends AppTestBase {

    /**
     * This is the account store the app reads, so values set here steer where start() goes.
     */
    private final TTAdminAccount account = TTAdminAccount.getInstance(RuntimeEnvironment.getApplication());

    @Test
    public void startSkipsLoginOnlyWithBothIdAndToken() {
        // Both starts expect LoginActivity, so neither an ID alone nor a token alone skips login.
        account.setID(101);
        start(LoginActivity.class);
        account.setID(-1);
        account.setToken("a-token");
        start(LoginActivity.class);
    }

    @Test
    public void loginOfAnotherTypeIsRejectedAndNotKept() {
        LoginActivity login = start(LoginActivity.class);
        // Valid credentials for an account of another login type must be turned down by the app.
        type(login, R.id.account_login_username, "zhao.qiang");
        type(login, R.id.account_login_password, "Zhao123456");
        click(login, R.id.account_login_submit);
        waitToast(login, R.string.account_login_type_invalid);
        assertFalse(login.isFinishing());
        // Nothing is started, the ID stays -1, and the next start is again at login, so the
        // refused account is not kept.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(-1, account.getID());
        start(LoginActivity.class);
    }

    @Test
    public void emptyFieldsAreToldAndNothingIsSent() {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.account_login_username, AGENT);
        // With the password empty, only the input toast appears and no credentials are stored.
        click(login, R.id.account_login_submit);
        assertEquals(login.getString(R.string.msg_input_empty), latestToast());
        assertEquals(Pair.create("", ""), account.getAuthInfo());

        click(login, R.id.account_login_forget);
        SMSVerifyActivity sms = openNext(SMSVerifyActivity.class).get();
        // An empty number gets a toast, and the button keeps its send text, so no countdown
        // started.
        click(sms, R.id.account_sms_send);
        assertEquals(sms.getString(R.string.account_sms_number), latestToast());
        assertEquals("not sent, no countdown", sms.getString(R.string.account_sms_send), text(sms, R.id.account_sms_send));

        // Verify checks number, code and password in that order, and each click names the first
        // one missing.
        click(sms, R.id.account_sms_verify);
        assertEquals(sms.getString(R.string.account_sms_number), latestToast());
        type(sms, R.id.account_sms_number, "13800000101");
        click(sms, R.id.account_sms_verify);
        assertEquals(sms.getString(R.string.account_sms_code), latestToast());
        type(sms, R.id.account_sms_code, "123456");
        click(sms, R.id.account_sms_verify);
        assertEquals(sms.getString(R.string.account_sms_password), latestToast());
        assertFalse(sms.isFinishing());
    }

    @Test
    public void smsCodeCoolsDownFor30Seconds() {
        click(start(LoginActivity.class), R.id.account_login_forget);
        SMSVerifyActivity sms = openNext(SMSVerifyActivity.class).get();
        type(sms, R.id.account_sms_number, "13800000101");
        click(sms, R.id.account_sms_send);
        waitToast(sms, R.string.account_sms_sent);
        // After a send, the button shows the wait with 30 seconds.
        assertEquals(sms.getString(R.string.account_sms_wait, 30), text(sms, R.id.account_sms_send));

        // At 29 seconds the cooling is not over, so another click only shows the cooling toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        click(sms, R.id.account_sms_send);
        assertEquals(sms.getString(R.string.account_sms_cooling), latestToast());

        // One more second ends it, and the button offers a resend.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(sms.getString(R.string.account_sms_resend), text(sms, R.id.account_sms_send));
        click(sms, R.id.account_sms_send);
        // sent again: the stand-in, on real time, still finds it too soon
        waitToast(sms, R.string.error_api_sms_send_3);
    }
}
