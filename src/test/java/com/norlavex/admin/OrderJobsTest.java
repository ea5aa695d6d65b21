/*
 * Walks the order screens end to end under Robolectric: log in as the agent, open the order tab of
 * the main screen, then follow rows into details, tourists and order creation. Robolectric only
 * records the screens the app asks to start, so the helpers take the recorded intent, build that
 * activity with open and, where the caller waits for a result, hand it back with receiveResult.
 * State carries across screens within a test: the login done by orderTab(true), the order list
 * cached by one MainActivity and shown by the next, and order changes made through
 * confirmElsewhere. Waits for loaded data go through idleUntil with a label and a condition.
 */
package com.norlavex.admin;

import static com.norlavex.admin.AppTestSupport.idleUntil;
import static com.norlavex.admin.AppTestSupport.latestToast;
import static com.norlavex.admin.AppTestSupport.nextStarted;
import static com.norlavex.admin.AppTestSupport.openNext;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;

import com.norlavex.admin.entity.message.ChannelInfoEntity;
import com.norlavex.admin.entity.order.OrderDetailsEntity;
import com.norlavex.admin.entity.order.TouristEntity;
import com.norlavex.admin.module.launch.MainActivity;
import com.norlavex.admin.module.message.room.*;
import com.norlavex.admin.module.order.create.CreateOrderActivity;
import com.norlavex.admin.module.order.details.*;
import com.norlavex.admin.module.product.details.TourDetailsActivity;
import com.norlavex.admin.module.product.snapshot.*;
import com.norlavex.admin.system.activity.FullImageActivity;
import com.norlavex.admin.system.activity.WebURLActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The order jobs from the app's start against the stand-in server: order tab, details, tourists, order creation. */
public class OrderJobsTest extends AppTestBase {
    /**
     * The pending order's code, which confirmElsewhere confirms, and the tour title expected on
     * rows, details and the snapshot screen.
     */
    private static final String PENDING = "NLX2612010001", TOUR = "云南昆明大理丽江6日游";

    private final Context ct = RuntimeEnvironment.getApplication();

    /**
     * Resource text formatted with the given arguments, for comparing against what the screens
     * show.
     */
    private String s(int res, Object... args) {
        return ct.getString(res, args);
    }

    /**
     * Fails with a cast error if the id is not a TextView, and with a null error if the id is
     * missing.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Checks the texts shown: view id, text, view id, text... */
    static void shows(View root, Object... idAndText) {
        // Arguments alternate a boxed view id and its expected text. An odd count runs past the
        // end of the array.
        for (int i = 0; i < idAndText.length; i += 2) assertEquals(idAndText[i + 1], text(root, (Integer) idAndText[i]));
    }

    /**
     * The decor view, so findViewById searches the whole window.
     */
    static View root(Activity screen) {
        return screen.getWindow().getDecorView();
    }

    /**
     * The background must be a ColorDrawable, otherwise the cast fails.
     */
    private int colour(View root, int id) {
        return ((ColorDrawable) root.findViewById(id).getBackground()).getColor();
    }

    /**
     * The tab layout's first child is taken to hold one view per tab; clicking the view at the
     * index selects that tab.
     */
    private static void tapTab(View tabs, int index) {
        ((ViewGroup) ((ViewGroup) tabs).getChildAt(0)).getChildAt(index).performClick();
    }

    /**
     * Tab 3 of the main tabs is the order tab. With login false, the account from an earlier call
     * in the same test is reused. setup() takes the activity through create, start and resume
     * before the tab is tapped.
     */
    static MainActivity orderTab(boolean login) {
        if (login) AppTestSupport.login(AppTestSupport.AGENT, AppTestSupport.AGENT_PWD);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tapTab(main.findViewById(R.id.main_tabs), 3);
        ListView active = main.findViewById(R.id.order_main_active);
        // Returns only once the active list has laid out at least one row.
        idleUntil("order rows", () -> active.getChildCount() > 0);
        return main;
    }

    private static void tapRow(ListView list, int row) {
        // The row index is used for position and id alike; a child index equals the adapter
        // position only while the list is unscrolled.
        list.performItemClick(list.getChildAt(row), row, row);
    }

    /** Details of the second active row: the order waiting for its tourists' confirmation */
    private static OrderDetailsActivity pendingOrderDetails() {
        // Logs in, so this helper needs no earlier setup.
        tapRow(orderTab(true).findViewById(R.id.order_main_active), 1);
        OrderDetailsActivity details = openNext(OrderDetailsActivity.class).get();
        // A non-empty document code is the sign the details have loaded.
        idleUntil("order details", () -> text(root(details), R.id.order_details_basic_doc_code).length() > 0);
        return details;
    }

    static <T extends Activity> T open(Intent started, Class<T> type) {
        // Builds a screen from an intent the app only asked to start, and takes it through setup
        // so its views exist.
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** Meanwhile, on another device, the agent confirms the pending order's tourists */
    private void confirmElsewhere() {
        // Only the order code is set; the confirm button acts on that code alone, so this screen's
        // empty tourist list does not matter.
        OrderDetailsEntity order = new OrderDetailsEntity();
        order.basic.code = PENDING;
        TouristActivity other = open(new Intent(ct, TouristActivity.class).putExtra(TouristActivity.EXTRA_ORDER, order), TouristActivity.class);
        other.findViewById(R.id.tourist_confirm).performClick();
        // Finishing means the confirm call has come back, so later reads see the changed order.
        idleUntil("confirm elsewhere", other::isFinishing);
    }

    @Test
    public void orderTabShowsCachedActiveAndDoneOrdersRefreshesAndOpensDetails() {
        MainActivity main = orderTab(true);
        ListView active = main.findViewById(R.id.order_main_active), done = main.findViewById(R.id.order_main_done);
        // The agent's two active orders as first loaded.
        assertEquals(2, active.getAdapter().getCount());
        View row = active.getChildAt(0);
        // Row 0 is the order still waiting for tourist info. The price shows the currency code
        // followed by two decimals.
        shows(row, R.id.order_item_status, s(R.string.order_status_tourist_info), R.id.order_item_create, s(R.string.order_create_time, "2026-12-09 15:00:00"),
                R.id.order_item_name, TOUR, R.id.order_item_doc_code, s(R.string.order_list_doc_code, "DOC-2612-0003"), R.id.order_item_price, "CNY 3880.00");
        // Statuses that need action use the alert colour.
        assertEquals(ct.getColor(R.color.order_status_alert), colour(row, R.id.order_item_status));
        tapTab(main.findViewById(R.id.order_main_tabs), 1);
        // Tapping the second tab moves the pager to page 1.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.order_main_pager)).getCurrentItem());
        assertEquals(1, done.getAdapter().getCount());
        assertEquals(s(R.string.order_status_rated), text(done.getChildAt(0), R.id.order_item_status));
        assertEquals(ct.getColor(R.color.order_status_success), colour(done.getChildAt(0), R.id.order_item_status));
        // Freshly loaded, the last-update label uses the same text as a message's most recent
        // time.
        assertEquals(s(R.string.common_last_update, s(R.string.message_room_time_1)), text(root(main), R.id.order_main_last_update));

        // the next start shows the cache of the first pass, not the server's change; refresh fetches and caches it
        confirmElsewhere();
        MainActivity again = orderTab(false);
        ListView cached = again.findViewById(R.id.order_main_active);
        // Row 1 still shows the older status, which proves this start read the cache and not the
        // server.
        assertEquals(s(R.string.order_status_tourist_confirm), text(cached.getChildAt(1), R.id.order_item_status));
        again.findViewById(R.id.order_main_refresh).performClick();
        // Refresh fetches again, and the confirmed order moves on to payment.
        idleUntil("refresh", () -> text(cached.getChildAt(1), R.id.order_item_status).equals(s(R.string.order_status_payment)));
        ListView third = orderTab(false).findViewById(R.id.order_main_active);
        // A third start shows payment without refreshing, so the refresh also rewrote the cache.
        assertEquals(s(R.string.order_status_payment), text(third.getChildAt(1), R.id.order_item_status));

        // a row opens its details: this order has no tourists, chat, contract, insurance or coupons yet
        tapRow(third, 0);
        ActivityController<OrderDetailsActivity> opened = openNext(OrderDetailsActivity.class);
        OrderDetailsActivity details = opened.get();
        idleUntil("details", () -> text(root(details), R.id.order_details_basic_doc_code).equals(s(R.string.order_list_doc_code, "DOC-2612-0003")));
        // With nothing to show, these sections are hidden, and the empty placeholders below are
        // shown in their place.
        for (int id : new int[]{R.id.order_info_tourist_container, R.id.order_info_tourist_details, R.id.order_details_contact,
                R.id.order_info_contract_signed, R.id.order_info_insurance_container, R.id.order_info_coupon_container})
            assertEquals(View.GONE, details.findViewById(id).getVisibility());
        for (int id : new int[]{R.id.order_info_tourist_empty, R.id.order_info_insurance_empty, R.id.order_info_coupon_empty})
            assertEquals(View.VISIBLE, details.findViewById(id).getVisibility());

        // the screen on top, given another order (as a tapped order notification does), shows that order
        opened.newIntent(new Intent(ct, OrderDetailsActivity.class).putExtra(OrderDetailsActivity.EXTRA_ORDER_CODE, "NLX2610020002"));
        idleUntil("new order", () -> text(root(details), R.id.order_details_basic_doc_code).equals(s(R.string.order_list_doc_code, "DOC-2610-0002")));
    }

    @Test
    public void orderDetailsShowTheOrderRefreshAndOpenInsuranceChatAndProduct() {
        OrderDetailsActivity details = pendingOrderDetails();
        View d = root(details);
        // The pending order shows its document code, agent code, current step, tour title and date
        // range.
        shows(d, R.id.order_details_basic_doc_code, s(R.string.order_list_doc_code, "DOC-2612-0001"), R.id.order_details_basic_agent_code,
                s(R.string.order_agent_code, "NLX-A-0317"), R.id.order_details_step_hint, s(R.string.order_status_tourist_confirm),
                R.id.order_info_product_title, TOUR, R.id.order_info_date, s(R.string.order_info_date, "2027-01-20 / 2027-01-25"),
                R.id.order_info_tourist_details, s(R.string.order_info_tourist_confirm));
        ViewGroup tourists = details.findViewById(R.id.order_info_tourist_container);
        // Two tourists are listed, and the second shows family name and given name separated by a
        // space.
        assertEquals(2, tourists.getChildCount());
        assertEquals("陈 建国", text(tourists.getChildAt(1), R.id.tourist_pick_listitem_name));
        assertEquals(View.VISIBLE, details.findViewById(R.id.order_info_contract_signed).getVisibility());
        View insurance = ((ViewGroup) details.findViewById(R.id.order_info_insurance_container)).getChildAt(0);
        assertEquals("境内旅游意外险（基础款）", text(insurance, R.id.order_insurance_listitem_name));
        View coupon = ((ViewGroup) details.findViewById(R.id.order_info_coupon_container)).getChildAt(0);
        shows(coupon, R.id.system_title_desc_title, "冬季出游立减100元", R.id.system_title_desc_desc, s(R.string.order_coupon_item_code, "WINTER100"));
        // The total is product plus insurance minus coupon: 7360.00 + 60.00 − 100.00 = 7320.00.
        shows(d, R.id.order_info_price_product, s(R.string.common_price_unit, "7360.00"), R.id.order_info_price_insurance, s(R.string.common_price_unit, "60.00"),
                R.id.order_info_price_coupon, s(R.string.common_price_unit, "100.00"), R.id.order_info_price_total, s(R.string.common_price_unit, "7320.00"));

        // Each insurance link starts the web screen with that document's own address.
        insurance.findViewById(R.id.order_insurance_listitem_coverage).performClick();
        assertEquals("http://localhost:18080/doc/TA-BASIC-coverage.html", nextStarted(WebURLActivity.class).getStringExtra("web_url"));
        insurance.findViewById(R.id.order_insurance_listitem_spec).performClick();
        assertEquals("http://localhost:18080/doc/TA-BASIC-spec.html", nextStarted(WebURLActivity.class).getStringExtra("web_url"));

        confirmElsewhere();
        // After the confirmation made elsewhere, a refresh moves the step to payment and marks the
        // tourists confirmed.
        details.findViewById(R.id.order_details_refresh).performClick();
        idleUntil("refresh", () -> text(d, R.id.order_details_step_hint).equals(s(R.string.order_status_payment)));
        assertEquals(s(R.string.order_info_tourist_confirmed), text(d, R.id.order_info_tourist_details));

        details.findViewById(R.id.order_details_contact).performClick();
        // The room starts only after a further load, so the test waits for a started activity
        // before reading it.
        idleUntil("chat room", () -> shadowOf(details).peekNextStartedActivity() != null);
        // The chat opened is the private channel 601 with the order's contact.
        ChannelInfoEntity room = (ChannelInfoEntity) nextStarted(RoomActivity.class).getSerializableExtra(RoomActivity.EXTRA_CHANNEL_INFO);
        assertEquals("601 pr 陈小雨", room.id + " " + room.type + " " + room.topic);

        // The product link opens the tour details screen, which then loads the tour by its title.
        details.findViewById(R.id.order_info_details).performClick();
        View snapshot = root(openNext(TourDetailsActivity.class).get());
        idleUntil("snapshot", () -> text(snapshot, R.id.tour_details_info_name).equals(TOUR));
    }

    @Test
    public void touristsShowWithTheirPassportPictureAndGetConfirmed() {
        OrderDetailsActivity details = pendingOrderDetails();
        details.findViewById(R.id.order_info_tourist_details).performClick();
        // The tourist screen is opened from the intent recorded for details, so its result can
        // later be returned to details.
        Intent started = nextStarted(TouristActivity.class);
        TouristActivity screen = open(started, TouristActivity.class);
        ListView list = screen.findViewById(R.id.tourist_list);
        assertEquals(2, list.getChildCount());
        View row = list.getChildAt(1);
        // The ID type and contact rows put a label text before the value.
        shows(row, R.id.tourist_item_name, "陈 建国", R.id.tourist_item_gender, s(R.string.common_gender_m), R.id.tourist_item_birthday, "1960-09-02",
                R.id.tourist_item_idtype, s(R.string.tourist_id) + "护照", R.id.tourist_item_idno, "E87654321",
                R.id.tourist_item_contact, s(R.string.tourist_contract) + "86-13900000201");

        // the picture comes from the server only with the right order code, account and token
        row.findViewById(R.id.tourist_item_idpic).performClick();
        ImageView image = openNext(FullImageActivity.class).get().findViewById(R.id.system_imagefull_image);
        // The full-image screen loads the picture asynchronously, so the test waits for a
        // drawable.
        idleUntil("passport picture", () -> image.getDrawable() != null);

        // scrolled to the end, a reused row shows the icon only for a tourist with a picture
        OrderDetailsEntity eight = new OrderDetailsEntity();
        // Tourists 0 to 3 have a picture and tourists 4 to 7 have none.
        for (int i = 0; i < 8; i++) {
            TouristEntity tourist = new TouristEntity();
            tourist.idpic = i < 4 ? "p" + i : "";
            eight.tourists.add(tourist);
        }
        ListView rows = open(new Intent(ct, TouristActivity.class).putExtra(TouristActivity.EXTRA_ORDER, eight), TouristActivity.class).findViewById(R.id.tourist_list);
        // Sixteen 100-pixel scrolls reach the end of the list, so rows made for pictured tourists
        // get reused for those without pictures.
        for (int i = 0; i < 16; i++) rows.scrollListBy(100);
        // Position 7 is the last of the eight tourists.
        assertEquals(7, rows.getLastVisiblePosition());
        for (int i = 0; i < rows.getChildCount(); i++)
            assertEquals(rows.getFirstVisiblePosition() + i < 4, rows.getChildAt(i).findViewById(R.id.tourist_item_idpic).isShown());

        screen.findViewById(R.id.tourist_confirm).performClick();
        // Confirming ends with the screen finishing, a success toast and RESULT_OK.
        idleUntil("confirm", screen::isFinishing);
        assertEquals(s(R.string.order_tourist_confirmed), latestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Returning the result under the intent that started the screen lets details match it to
        // its request and reload.
        shadowOf(details).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idleUntil("confirmed", () -> text(root(details), R.id.order_info_tourist_details).equals(s(R.string.order_info_tourist_confirmed)));
    }

    static void submitToasts(Activity screen, int text) {
        // Static because OrderRulesTest also uses it; the toast checked is the latest one after
        // the tap.
        screen.findViewById(R.id.order_create_submit).performClick();
        assertEquals(screen.getString(text), latestToast());
    }

    static void pickDate(Activity screen, int id, int year, int month, int day) {
        screen.findViewById(id).performClick();
        // The dialog opened by the tap is the latest dialog.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months run from 0 to 11, so (2027, 1, 8) means 8 February 2027.
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper applies the date listener's changes before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a picker button, then the first row of the picker it starts, and hands its result back */
    private static void pick(Activity screen, int button, Class<? extends Activity> picker, int list) {
        screen.findViewById(button).performClick();
        // The picker is recorded but not running, so it is built by hand from that intent.
        Intent started = nextStarted(picker);
        Activity opened = open(started, picker);
        ListView rows = opened.findViewById(list);
        idleUntil("picker rows", () -> rows.getChildCount() > 0);
        // Tapping a row sets the picker's result, which is then handed back to the screen that
        // asked for it.
        tapRow(rows, 0);
        shadowOf(screen).receiveResult(started, shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
    }

    @Test
    public void orderCreatedFromTheRoomMenuShowsInTheOrderTabAndTheRoomsDeals() {
        AppTestSupport.login(AppTestSupport.AGENT, AppTestSupport.AGENT_PWD);
        ChannelInfoEntity channel = new ChannelInfoEntity();
        channel.id = 601;
        channel.type = "pr";
        channel.topic = "陈小雨";
        // Channel 601 is the private chat with the tourist contact the created order is for.
        RoomActivity room = open(new Intent(ct, RoomActivity.class).putExtra(RoomActivity.EXTRA_CHANNEL_INFO, channel), RoomActivity.class);
        room.findViewById(R.id.message_channel_room_menu).performClick();
        Intent menuStarted = nextStarted(RoomMenuActivity.class);
        RoomMenuActivity menu = open(menuStarted, RoomMenuActivity.class);
        menu.findViewById(R.id.message_room_menu_order).performClick();
        // The room acts on the menu's result and only then starts the create screen.
        shadowOf(room).receiveResult(menuStarted, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());

        CreateOrderActivity create = openNext(CreateOrderActivity.class).get();
        Spinner users = create.findViewById(R.id.order_create_user), currency = create.findViewById(R.id.order_create_currency);
        // The user spinner becomes visible once the channel's users have loaded; the only user is
        // the chat partner, already selected.
        idleUntil("channel users", () -> users.getVisibility() == View.VISIBLE);
        assertEquals(1, users.getCount());
        assertEquals("陈小雨", users.getSelectedItem());
        int usd = 0;
        while (!"USD".equals(currency.getItemAtPosition(usd))) usd++;
        currency.setSelection(usd);

        // each missing field in turn gives its toast
        submitToasts(create, R.string.order_create_product_invalid);
        pick(create, R.id.order_create_product, PickProductActivity.class, R.id.product_pick_tour);
        submitToasts(create, R.string.order_create_snapshot_invalid);
        pick(create, R.id.order_create_snapshot, SnapshotActivity.class, R.id.product_snapshot_list);
        // The picked snapshot shows its creation time as the first child of the button.
        assertEquals("2026-11-20 10:15:00", ((TextView) ((ViewGroup) create.findViewById(R.id.order_create_snapshot)).getChildAt(0)).getText());
        submitToasts(create, R.string.order_create_departure_invalid);
        pickDate(create, R.id.order_create_departure, 2027, 1, 8);
        submitToasts(create, R.string.order_create_return_invalid);
        // The return date is four days after the departure date.
        pickDate(create, R.id.order_create_return_dt, 2027, 1, 12);
        submitToasts(create, R.string.order_create_price_invalid);
        ((EditText) create.findViewById(R.id.order_create_price)).setText("7200");
        create.findViewById(R.id.order_create_submit).performClick();
        // The screen finishes only after the order has been created.
        idleUntil("order created", create::isFinishing);
        assertEquals(s(R.string.order_create_success), latestToast());

        room.findViewById(R.id.message_channel_room_check_order).performClick();
        ListView deals = openNext(OrderListActivity.class).get().findViewById(R.id.order_main_active);
        // The room's deal list holds two orders once the new one is included, and the new one
        // comes first with the currency chosen above.
        idleUntil("room deals", () -> deals.getAdapter().getCount() == 2);
        assertEquals("USD 7200.00", text(deals.getChildAt(0), R.id.order_item_price));
        ListView tab = orderTab(false).findViewById(R.id.order_main_active);
        // The order tab now has three active orders, with the new one at the top still waiting for
        // tourist info.
        assertEquals(3, tab.getAdapter().getCount());
        shows(tab.getChildAt(0), R.id.order_item_price, "USD 7200.00", R.id.order_item_status, s(R.string.order_status_tourist_info));
    }
}
