/*
 * Checks the rules behind the order jobs in isolation: how an order's step flags and status pick
 * its text and colour, which statuses go to the done tab, the order of the create screen's checks,
 * and how the passport picture address is built. Every test starts logged in as the agent.
 * Entities are decoded from small JSON strings, and picker results are handed back directly
 * without running the pickers.
 */
package com.norlavex.admin;

import static com.norlavex.admin.AppTestSupport.idleUntil;
import static com.norlavex.admin.AppTestSupport.latestToast;
import static com.norlavex.admin.AppTestSupport.nextStarted;
import static com.norlavex.admin.OrderJobsTest.open;
import static com.norlavex.admin.OrderJobsTest.submitToasts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.*;

import com.lannorix.alib.utils.data.*;
import com.norlavex.admin.entity.order.*;
import com.norlavex.admin.entity.product.*;
import com.norlavex.admin.module.launch.MainActivity;
import com.norlavex.admin.module.order.create.CreateOrderActivity;
import com.norlavex.admin.module.order.details.TouristListAdapter;
import com.norlavex.admin.module.order.main.OrderFragment;
import com.norlavex.admin.module.product.snapshot.*;
import com.norlavex.admin.service.data.sp.TTAdminAccount;
import com.norlavex.admin.system.activity.FullImageActivity;

import java.io.Serializable;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules the order jobs rest on: status text and colour, the active/done split, the create checks, the passport URL. */
public class OrderRulesTest extends AppTestBase {
    /**
     * Flags marking travellers uploaded, travellers confirmed and terms checked, so that only the
     * status decides the text.
     */
    private static final String DONE = "\"travelers_uploaded\":1,\"travelers_confirmed\":1,\"terms_checked\":1,";

    private final Context ct = RuntimeEnvironment.getApplication();

    @Before
    public void login() {
        // The account's id and token, and the channel and order loads, all depend on this login.
        AppTestSupport.login(AppTestSupport.AGENT, AppTestSupport.AGENT_PWD);
    }

    private void assertStatus(String flags, int status, int text, int colour) {
        OrderBasicEntity order = new OrderBasicEntity();
        // The flags go before status, so an empty flags string gives a JSON object holding status
        // alone.
        order.decode(new JSimpleJSONObject("{" + flags + "\"status\":" + status + "}"));
        // The message is the input, so a failure names its case; text 0 means the expected text is
        // N/A.
        assertEquals(flags + status, text == 0 ? "N/A" : ct.getString(text), order.translateStatus(ct));
        // getStatusColor returns the colour's resource id, not a resolved colour.
        assertEquals(flags + status, colour, order.getStatusColor());
    }

    @Test
    public void statusTextAndColourFollowTheFirstUnmetStep() {
        // The step flags are checked before status: even at 700, missing tourist info wins.
        assertStatus("", 700, R.string.order_status_tourist_info, R.color.order_status_alert);
        assertStatus("\"travelers_uploaded\":1,\"travelers_confirmed\":0,", 700, R.string.order_status_tourist_confirm, R.color.order_status_alert);
        assertStatus("\"travelers_uploaded\":1,\"travelers_confirmed\":1,", 700, R.string.order_status_contract, R.color.order_status_alert);
        int[][] steps = {{199, R.string.order_status_payment}, {200, R.string.order_status_payment_confirm},
                {400, R.string.order_status_payment_done}, {500, R.string.order_status_on_trip}, {600, R.string.order_status_rating}};
        // With every flag set, statuses 199 to 600 each have their own text in the info colour.
        for (int[] step : steps) assertStatus(DONE, step[0], step[1], R.color.order_status_info);
        assertStatus(DONE, 700, R.string.order_status_rated, R.color.order_status_success);
        // Status 250 matches no listed step, so it gets N/A and the theme colour.
        assertStatus(DONE, 250, 0, R.color.app_theme);
    }

    @Test
    public void onlyStatus700GoesToTheDoneTab() {
        MainActivity main = OrderJobsTest.orderTab(false);
        ListView active = main.findViewById(R.id.order_main_active), done = main.findViewById(R.id.order_main_done);
        for (Object f : main.getSupportFragmentManager().getFragments())
            if (f instanceof OrderFragment) ((OrderFragment) f).processOrders(new JSimpleJSONArray("[{\"code\":\"A\",\"status\":600},"
                    + "{\"code\":\"B\",\"status\":700},{\"code\":\"C\",\"status\":800}]"));
        // Status 600 and status 800 both stay active; only 700 moves to done.
        assertEquals(2, active.getAdapter().getCount());
        assertEquals("B", ((OrderBasicEntity) done.getAdapter().getItem(0)).code);
        assertEquals(1, done.getAdapter().getCount());
    }

    /** Taps a picker button and hands back what that picker returns: its own intent with the picked item */
    private static void handBack(Activity screen, int button, Class<? extends Activity> picker, String key, Serializable item) {
        screen.findViewById(button).performClick();
        Intent started = nextStarted(picker);
        // new Intent(started) copies the recorded intent, and the picked item is added to it as
        // the OK result.
        shadowOf(screen).receiveResult(started, Activity.RESULT_OK, new Intent(started).putExtra(key, item));
    }

    /** The checks that come before and after the channel's users (OrderJobsTest walks the others in a room) */
    @Test
    public void createChecksProductThenSnapshotThenUsers() {
        ProductBasicEntity product = new ProductBasicEntity();
        product.id = 11;
        SnapshotBasicEntity snapshot = new SnapshotBasicEntity();
        snapshot.id = 502;

        // in a channel the agent is not in, there are no users to order for
        Intent it = new Intent(ct, CreateOrderActivity.class).putExtra(CreateOrderActivity.EXTRA_CHANNEL_ID, 603);
        // Channel 603 is one the agent is not in, so loading its users fails with the channel
        // error toast.
        CreateOrderActivity create = open(it, CreateOrderActivity.class);
        idleUntil("channel error", () -> ct.getString(R.string.error_api_channel_info_2).equals(latestToast()));
        // With no product chosen, the snapshot button only shows a toast and starts nothing.
        create.findViewById(R.id.order_create_snapshot).performClick();
        assertEquals(ct.getString(R.string.order_create_snapshot_n), latestToast());
        assertNull(shadowOf(create).getNextStartedActivity());
        submitToasts(create, R.string.order_create_product_invalid);
        handBack(create, R.id.order_create_product, PickProductActivity.class, PickProductActivity.RESULT_PRODUCT, product);
        submitToasts(create, R.string.order_create_snapshot_invalid);
        handBack(create, R.id.order_create_snapshot, SnapshotActivity.class, SnapshotActivity.RESULT_SNAPSHOT, snapshot);
        // No users loaded means the user check fails after product and snapshot pass.
        submitToasts(create, R.string.order_create_user_invalid);
        // a product picked again drops the snapshot picked for the last one
        handBack(create, R.id.order_create_product, PickProductActivity.class, PickProductActivity.RESULT_PRODUCT, product);
        // Picking the same product again clears the snapshot, so the snapshot check fails again.
        submitToasts(create, R.string.order_create_snapshot_invalid);
    }

    private View passportIcon(Activity screen, String idpic) {
        TouristEntity tourist = new TouristEntity();
        tourist.idpic = idpic;
        TouristListAdapter adapter = new TouristListAdapter(screen);
        // The order code passed here becomes part of the picture address.
        adapter.update(Collections.singletonList(tourist), "NLX2612010001");
        return adapter.getView(0, null, null).findViewById(R.id.tourist_item_idpic);
    }

    @Test
    public void passportUrlIsBuiltFromOrderAccountAndTokenAndNeedsAPictureAndALongToken() {
        // A plain Activity hosts the adapter's rows and records what they start.
        Activity screen = open(new Intent(ct, Activity.class), Activity.class);
        passportIcon(screen, "pp1").performClick();
        // The address is the API root, then the picture path, the picture id, the order code with
        // -101-, and the first ten characters of the token.
        assertEquals(ct.getString(R.string.sys_api_root_http_pro) + ct.getString(R.string.api_order_traveller_pic_load_agent) + "pp1/NLX2612010001-101-"
                + TTAdminAccount.getInstance(ct).getToken().substring(0, 10), nextStarted(FullImageActivity.class).getStringExtra("image_url"));
        // A tourist with no picture gets no icon.
        assertEquals(View.GONE, passportIcon(screen, "").getVisibility());
        TTAdminAccount.getInstance(ct).setToken("012345678");
        View icon = passportIcon(screen, "pp1");
        // A nine-character token still shows the icon, but tapping it starts nothing, because the
        // address needs ten characters.
        assertEquals(View.VISIBLE, icon.getVisibility());
        icon.performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
