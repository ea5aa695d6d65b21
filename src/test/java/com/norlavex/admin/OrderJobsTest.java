package com.norlavex.admin;

import static com.norlavex.admin.AppTestSupport.idleUntil;
import static com.norlavex.admin.AppTestSupport.latestToast;
import static com.norlavex.admin.AppTestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lannorix.alib.network.JHttpRequestInterface;
import com.norlavex.admin.entity.message.ChannelInfoEntity;
import com.norlavex.admin.module.launch.MainActivity;
import com.norlavex.admin.module.launch.TTApplication;
import com.norlavex.admin.module.message.room.OrderListActivity;
import com.norlavex.admin.module.message.room.RoomActivity;
import com.norlavex.admin.module.message.room.RoomMenuActivity;
import com.norlavex.admin.module.order.create.CreateOrderActivity;
import com.norlavex.admin.module.order.details.OrderDetailsActivity;
import com.norlavex.admin.module.order.details.TouristActivity;
import com.norlavex.admin.module.product.details.TourDetailsActivity;
import com.norlavex.admin.module.product.snapshot.PickProductActivity;
import com.norlavex.admin.module.product.snapshot.SnapshotActivity;
import com.norlavex.admin.service.data.sp.TTAdminAccount;
import com.norlavex.admin.service.data.sql.pri.PrivateDbHandler;
import com.norlavex.admin.service.network.HttpRequestHelper;
import com.norlavex.admin.service.network.JHttpPostRequest;
import com.norlavex.admin.system.activity.FullImageActivity;
import com.norlavex.admin.system.activity.WebURLActivity;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The order jobs run from the app's start against the stand-in server: order tab, details, tourists, order creation. */
public class OrderJobsTest extends AppTestBase {
    private static final String CONFIRM_PENDING = "NLX2612010001";

    private final Context ct = RuntimeEnvironment.getApplication();

    /** Logs in, starts the main screen and taps its order tab */
    private static MainActivity orderTab() {
        AppTestSupport.login(AppTestSupport.AGENT, AppTestSupport.AGENT_PWD);
        return tapOrderTab(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    private static MainActivity tapOrderTab(MainActivity main) {
        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.main_tabs)).getChildAt(0)).getChildAt(3).performClick();
        ListView active = main.findViewById(R.id.order_main_active);
        idleUntil("order rows", () -> active.getChildCount() > 0);
        return main;
    }

    /** Taps an active order row and opens the details screen it starts, once they are shown */
    private static OrderDetailsActivity openDetails(MainActivity main, int row) {
        ListView active = main.findViewById(R.id.order_main_active);
        active.performItemClick(active.getChildAt(row), row, row);
        OrderDetailsActivity details = AppTestSupport.openNext(OrderDetailsActivity.class).get();
        idleUntil("order details", () -> text(details, R.id.order_details_basic_doc_code).length() > 0);
        return details;
    }

    private static <T extends Activity> T open(Intent started, Class<T> type) {
        return Robolectric.buildActivity(type, started).setup().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private int background(View row, int id) {
        return ((ColorDrawable) row.findViewById(id).getBackground()).getColor();
    }

    /** What another device does meanwhile: the agent confirms an order's tourists (the app's own request) */
    private void confirmElsewhere(String code) {
        Map<String, Object> data = new HashMap<>();
        data.put("code", code);
        boolean[] done = {false};
        new JHttpPostRequest(ct, new JHttpRequestInterface() {
            public void onJHttpRequestSuccess(String id, Object result) {
                done[0] = true;
            }

            public void onJHttpRequestFailed(String id, int code) {
            }
        }, "API_tourist_confirm", HttpRequestHelper.genURL(ct, R.string.api_order_traveller_pic_confirm),
                HttpRequestHelper.genParams(ct, data, true), "").execute(TTApplication.getInstance());
        idleUntil("confirm elsewhere", () -> done[0]);
    }

    @Test
    public void orderTabShowsCachedActiveAndDoneOrdersRefreshesAndOpensDetails() {
        MainActivity main = orderTab();
        ListView active = main.findViewById(R.id.order_main_active), done = main.findViewById(R.id.order_main_done);
        assertEquals(2, active.getAdapter().getCount());
        View row = active.getChildAt(0);
        assertEquals(ct.getString(R.string.order_status_tourist_info), text(row, R.id.order_item_status));
        assertEquals(ct.getColor(R.color.order_status_alert), background(row, R.id.order_item_status));
        assertEquals(ct.getString(R.string.order_create_time, "2026-12-09 15:00:00"), text(row, R.id.order_item_create));
        assertEquals("云南昆明大理丽江6日游", text(row, R.id.order_item_name));
        assertEquals(ct.getString(R.string.order_list_doc_code, "DOC-2612-0003"), text(row, R.id.order_item_doc_code));
        assertEquals("CNY 3880.00", text(row, R.id.order_item_price));
        assertEquals(ct.getString(R.string.order_status_tourist_confirm), text(active.getChildAt(1), R.id.order_item_status));
        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.order_main_tabs)).getChildAt(0)).getChildAt(1).performClick();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.order_main_pager)).getCurrentItem());
        assertEquals(1, done.getAdapter().getCount());
        assertEquals(ct.getString(R.string.order_status_rated), text(done.getChildAt(0), R.id.order_item_status));
        assertEquals(ct.getColor(R.color.order_status_success), background(done.getChildAt(0), R.id.order_item_status));
        // fetched on the first pass and cached, with its time shown
        PrivateDbHandler db = new PrivateDbHandler(TTAdminAccount.getInstance(ct).getID());
        String fetched = db.loadPrivateHTTPData(ct, PrivateDbHandler.DATA_TYPE_ORDER).second;
        assertTrue(db.loadPrivateHTTPData(ct, PrivateDbHandler.DATA_TYPE_ORDER).first.contains(CONFIRM_PENDING));
        assertEquals(View.VISIBLE, main.findViewById(R.id.order_main_last_update).getVisibility());
        assertEquals(ct.getString(R.string.common_last_update, ct.getString(R.string.message_room_time_1)), text(main, R.id.order_main_last_update));

        // the next start shows the cache, not the server's change; refresh fetches and caches again
        confirmElsewhere(CONFIRM_PENDING);
        MainActivity again = tapOrderTab(Robolectric.buildActivity(MainActivity.class).setup().get());
        ListView cached = again.findViewById(R.id.order_main_active);
        assertEquals(ct.getString(R.string.order_status_tourist_confirm), text(cached.getChildAt(1), R.id.order_item_status));
        assertEquals(fetched, db.loadPrivateHTTPData(ct, PrivateDbHandler.DATA_TYPE_ORDER).second);
        again.findViewById(R.id.order_main_refresh).performClick();
        idleUntil("refresh", () -> text(cached.getChildAt(1), R.id.order_item_status).equals(ct.getString(R.string.order_status_payment)));
        assertTrue(db.loadPrivateHTTPData(ct, PrivateDbHandler.DATA_TYPE_ORDER).first.contains("\"travelers_confirmed\":1"));

        cached.performItemClick(cached.getChildAt(1), 1, 1);
        assertEquals(CONFIRM_PENDING, nextStarted(OrderDetailsActivity.class).getStringExtra(OrderDetailsActivity.EXTRA_ORDER_CODE));
    }

    @Test
    public void orderDetailsShowTheOrderRefreshAndOpenChatInsuranceAndProduct() {
        OrderDetailsActivity details = openDetails(orderTab(), 1);
        assertEquals(ct.getString(R.string.order_list_doc_code, "DOC-2612-0001"), text(details, R.id.order_details_basic_doc_code));
        assertEquals(ct.getString(R.string.order_agent_code, "NLX-A-0317"), text(details, R.id.order_details_basic_agent_code));
        assertEquals(ct.getString(R.string.order_status_tourist_confirm), text(details, R.id.order_details_step_hint));
        assertEquals("云南昆明大理丽江6日游", text(details, R.id.order_info_product_title));
        assertEquals(ct.getString(R.string.order_info_date, "2027-01-20 / 2027-01-25"), text(details, R.id.order_info_date));
        ViewGroup tourists = details.findViewById(R.id.order_info_tourist_container);
        assertEquals(2, tourists.getChildCount());
        assertEquals("陈 建国", text(tourists.getChildAt(1), R.id.tourist_pick_listitem_name));
        assertEquals(ct.getString(R.string.order_info_tourist_confirm), text(details, R.id.order_info_tourist_details));
        assertEquals(View.VISIBLE, details.findViewById(R.id.order_info_contract_signed).getVisibility());
        View insurance = ((ViewGroup) details.findViewById(R.id.order_info_insurance_container)).getChildAt(0);
        assertEquals("境内旅游意外险（基础款）", text(insurance, R.id.order_insurance_listitem_name));
        View coupon = ((ViewGroup) details.findViewById(R.id.order_info_coupon_container)).getChildAt(0);
        assertEquals("冬季出游立减100元", text(coupon, R.id.system_title_desc_title));
        assertEquals(ct.getString(R.string.order_coupon_item_code, "WINTER100"), text(coupon, R.id.system_title_desc_desc));
        int[] prices = {R.id.order_info_price_product, R.id.order_info_price_insurance, R.id.order_info_price_coupon, R.id.order_info_price_total};
        String[] amounts = {"7360.00", "60.00", "100.00", "7320.00"};
        for (int i = 0; i < prices.length; i++) assertEquals(ct.getString(R.string.common_price_unit, amounts[i]), text(details, prices[i]));

        insurance.findViewById(R.id.order_insurance_listitem_coverage).performClick();
        assertEquals("http://localhost:18080/doc/TA-BASIC-coverage.html", nextStarted(WebURLActivity.class).getStringExtra("web_url"));
        insurance.findViewById(R.id.order_insurance_listitem_spec).performClick();
        assertEquals("http://localhost:18080/doc/TA-BASIC-spec.html", nextStarted(WebURLActivity.class).getStringExtra("web_url"));

        confirmElsewhere(CONFIRM_PENDING);
        details.findViewById(R.id.order_details_refresh).performClick();
        idleUntil("refresh", () -> text(details, R.id.order_details_step_hint).equals(ct.getString(R.string.order_status_payment)));
        assertEquals(ct.getString(R.string.order_info_tourist_confirmed), text(details, R.id.order_info_tourist_details));

        details.findViewById(R.id.order_details_contact).performClick();
        idleUntil("chat room", () -> shadowOf(details).peekNextStartedActivity() != null);
        ChannelInfoEntity room = (ChannelInfoEntity) nextStarted(RoomActivity.class).getSerializableExtra(RoomActivity.EXTRA_CHANNEL_INFO);
        assertEquals(601, room.id);
        assertEquals("pr", room.type);
        assertEquals("陈小雨", room.topic);

        details.findViewById(R.id.order_info_details).performClick();
        TourDetailsActivity snapshot = AppTestSupport.openNext(TourDetailsActivity.class).get();
        idleUntil("snapshot", () -> text(snapshot, R.id.tour_details_info_name).equals("云南昆明大理丽江6日游"));
    }

    @Test
    public void touristsShowWithTheirPassportPictureAndGetConfirmed() {
        OrderDetailsActivity details = openDetails(orderTab(), 1);
        details.findViewById(R.id.order_info_tourist_details).performClick();
        Intent started = nextStarted(TouristActivity.class);
        TouristActivity screen = open(started, TouristActivity.class);
        ListView list = screen.findViewById(R.id.tourist_list);
        assertEquals(2, list.getChildCount());
        View row = list.getChildAt(1);
        assertEquals("陈 建国", text(row, R.id.tourist_item_name));
        assertEquals(ct.getString(R.string.common_gender_m), text(row, R.id.tourist_item_gender));
        assertEquals("1960-09-02", text(row, R.id.tourist_item_birthday));
        assertEquals(ct.getString(R.string.tourist_id) + "护照", text(row, R.id.tourist_item_idtype));
        assertEquals("E87654321", text(row, R.id.tourist_item_idno));
        assertEquals(ct.getString(R.string.tourist_contract) + "86-13900000201", text(row, R.id.tourist_item_contact));

        row.findViewById(R.id.tourist_item_idpic).performClick();
        String token = TTAdminAccount.getInstance(ct).getToken();
        Intent picture = nextStarted(FullImageActivity.class);
        assertEquals("http://localhost:18080/order/traveller/pic/load/agent/pp2/" + CONFIRM_PENDING + "-101-" + token.substring(0, 10),
                picture.getStringExtra("image_url"));
        ImageView image = open(picture, FullImageActivity.class).findViewById(R.id.system_imagefull_image);
        idleUntil("passport picture", () -> image.getDrawable() != null);

        screen.findViewById(R.id.tourist_confirm).performClick();
        idleUntil("confirm", screen::isFinishing);
        assertEquals(ct.getString(R.string.order_tourist_confirmed), latestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(details).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idleUntil("confirmed", () -> text(details, R.id.order_info_tourist_details).equals(ct.getString(R.string.order_info_tourist_confirmed)));
        details.findViewById(R.id.order_info_tourist_details).performClick();
        assertNull(shadowOf(details).getNextStartedActivity());
    }

    private static void pickDate(Activity screen, int id, int year, int month, int day) {
        screen.findViewById(id).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a picker button, taps a row of the picker it starts, and hands the picker's result back */
    private static void pick(Activity screen, int button, Class<? extends Activity> picker, int list) {
        screen.findViewById(button).performClick();
        Intent started = nextStarted(picker);
        Activity opened = open(started, picker);
        ListView rows = opened.findViewById(list);
        idleUntil("picker rows", () -> rows.getChildCount() > 0);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        shadowOf(screen).receiveResult(started, shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
    }

    @Test
    public void orderCreatedFromTheRoomMenuShowsInTheOrderTabAndTheRoomsDeals() {
        AppTestSupport.login(AppTestSupport.AGENT, AppTestSupport.AGENT_PWD);
        ChannelInfoEntity channel = new ChannelInfoEntity();
        channel.id = 601;
        channel.type = "pr";
        channel.topic = "陈小雨";
        RoomActivity room = open(new Intent(ct, RoomActivity.class).putExtra(RoomActivity.EXTRA_CHANNEL_INFO, channel), RoomActivity.class);
        room.findViewById(R.id.message_channel_room_menu).performClick();
        Intent menuStarted = nextStarted(RoomMenuActivity.class);
        RoomMenuActivity menu = open(menuStarted, RoomMenuActivity.class);
        menu.findViewById(R.id.message_room_menu_order).performClick();
        shadowOf(room).receiveResult(menuStarted, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());

        CreateOrderActivity create = AppTestSupport.openNext(CreateOrderActivity.class).get();
        Spinner users = create.findViewById(R.id.order_create_user), currency = create.findViewById(R.id.order_create_currency);
        idleUntil("channel users", () -> users.getVisibility() == View.VISIBLE);
        assertEquals(1, users.getCount());
        assertEquals("陈小雨", users.getSelectedItem());
        assertTrue(currency.getCount() >= 6);
        create.findViewById(R.id.order_create_submit).performClick();
        assertEquals(ct.getString(R.string.order_create_product_invalid), latestToast());

        pick(create, R.id.order_create_product, PickProductActivity.class, R.id.product_pick_tour);
        pick(create, R.id.order_create_snapshot, SnapshotActivity.class, R.id.product_snapshot_list);
        assertEquals("2026-11-20 10:15:00", ((TextView) ((ViewGroup) create.findViewById(R.id.order_create_snapshot)).getChildAt(0)).getText());
        pickDate(create, R.id.order_create_departure, 2027, 1, 8);
        pickDate(create, R.id.order_create_return_dt, 2027, 1, 12);
        assertEquals("2027-02-08", text(create, R.id.order_create_departure));
        ((EditText) create.findViewById(R.id.order_create_price)).setText("7200");
        create.findViewById(R.id.order_create_submit).performClick();
        idleUntil("order created", create::isFinishing);
        assertEquals(ct.getString(R.string.order_create_success), latestToast());

        room.findViewById(R.id.message_channel_room_check_order).performClick();
        ListView deals = AppTestSupport.openNext(OrderListActivity.class).get().findViewById(R.id.order_main_active);
        idleUntil("room deals", () -> deals.getAdapter().getCount() == 2);
        assertEquals("CNY 7200.00", text(deals.getChildAt(0), R.id.order_item_price));
        ListView tab = tapOrderTab(Robolectric.buildActivity(MainActivity.class).setup().get()).findViewById(R.id.order_main_active);
        assertEquals(3, tab.getAdapter().getCount());
        assertEquals("CNY 7200.00", text(tab.getChildAt(0), R.id.order_item_price));
        assertEquals(ct.getString(R.string.order_status_tourist_info), text(tab.getChildAt(0), R.id.order_item_status));
    }
}
