/*
 * Drives the product screens from a logged-in start: the main screen's product tab, tour and
 * service details, ratings, snapshots and the product picker. For each screen it checks what is
 * shown and which intents are started. Small static helpers read view text, simulate taps and open
 * screens with extras. productTab, loaded and firstTour chain those helpers so each test starts
 * from the main screen with both product lists fetched. Every wait on the local server goes
 * through idleUntil with a named condition, and ProductRulesTest reuses these package-visible
 * statics.
 */
package com.norlavex.admin;

import static com.norlavex.admin.AppTestSupport.idleUntil;
import static com.norlavex.admin.AppTestSupport.latestToast;
import static com.norlavex.admin.AppTestSupport.nextStarted;
import static com.norlavex.admin.AppTestSupport.openNext;
import static com.norlavex.admin.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.flyco.tablayout.CommonTabLayout;
import com.norlavex.admin.entity.product.ProductBasicEntity;
import com.norlavex.admin.entity.product.SnapshotBasicEntity;
import com.norlavex.admin.module.launch.MainActivity;
import com.norlavex.admin.module.message.room.SendSnapshotActivity;
import com.norlavex.admin.module.product.details.*;
import com.norlavex.admin.module.product.snapshot.*;
import com.norlavex.admin.module.request.response.CreateResponseActivity;
import com.norlavex.admin.system.activity.BrowseImageActivity;
import com.norlavex.admin.system.activity.FullImageActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The product jobs from the app's start (login, main screen, product tab) against the stand-in server. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProductJobsTest extends AppTestBase {
    /**
     * Base of the picture URLs that image extras are expected to carry; a picture key is appended,
     * e.g. FILES + "product/p11_a".
     */
    private static final String FILES = "http://localhost:18080/image/load/";
    /**
     * Name of product 11, which the server lists as the first tour row; several tests check it in
     * different screens.
     */
    private static final String TOUR_11 = "云南昆明大理丽江6日游";

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if it is
     * absent; either failure ends the test.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Searching from the decor view also finds ids inside pager fragments and included layouts of
     * the window.
     */
    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /**
     * Only VISIBLE counts, so INVISIBLE and GONE both give false.
     */
    static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * setup() takes the activity through create, start and resume, so its first fetch or cache
     * read has already begun when the activity is returned; it is used for screens that a test
     * opens directly rather than through a tap.
     */
    static <T extends Activity> T open(Class<T> screen, Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtras(extras);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Taps tab i of a flyco CommonTabLayout or a design TabLayout (both keep their tabs in child 0) */
    static void tapTab(ViewGroup tabs, int i) {
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(i).performClick();
        // Idles the main looper so the posted tab-change and page-change callbacks run before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The position is passed as both the position and the row id, and the row must already be a
     * laid-out child, so only rows on screen can be tapped.
     */
    static void tap(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, position);
    }

    /**
     * A ListView with footers wraps its adapter so the count includes them; e.g. 5 ratings plus
     * the load-more footer give a count of 6 and a result of 5, and a list holding only its footer
     * gives 0.
     */
    static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /**
     * Yields null, and so a NullPointerException, for a position that has not been laid out and
     * bound yet.
     */
    static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Waits until the view shows the server's picture cat/key (as decoded for the view: maybe subsampled) */
    static void assertShows(ImageView view, String catKey) throws Exception {
        // Reads the same PNG that the server serves, by a path relative to the working directory,
        // to get the expected pixels.
        byte[] png = Files.readAllBytes(Paths.get("stubs/server/files/" + catKey + ".png"));
        // The full width of the original picture, used below to find the sample factor the image
        // loader chose.
        int width = BitmapFactory.decodeByteArray(png, 0, png.length).getWidth();
        idleUntil("picture " + catKey, () -> {
            // A placeholder or a picture that has not loaded yet is not a BitmapDrawable, so the
            // wait goes on.
            if (!(view.getDrawable() instanceof BitmapDrawable)) return false;
            Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
            BitmapFactory.Options sampled = new BitmapFactory.Options();
            // Integer ratio of the original width to the shown width, e.g. 400 / 100 gives 4, so
            // the PNG is decoded at a quarter size for comparison; BitmapFactory treats values
            // below 1 as 1.
            sampled.inSampleSize = width / bitmap.getWidth();
            // sameAs compares size, config and every pixel, so any other picture or scaling fails
            // the check.
            return bitmap.sameAs(BitmapFactory.decodeByteArray(png, 0, png.length, sampled));
        });
    }

    static void login() {
        // Logs in as the seeded agent account that the server's product and request data belong
        // to.
        AppTestSupport.login(AppTestSupport.AGENT, AppTestSupport.AGENT_PWD);
    }

    /** Logs in, opens the main screen on the product tab and waits for both lists */
    static MainActivity productTab() {
        login();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Child 2 of main_tabs is the product tab; tapping it makes that page fetch its tour and
        // service lists.
        tapTab(main.findViewById(main_tabs), 2);
        ListView tours = main.findViewById(product_main_tour), services = main.findViewById(product_main_service);
        // Each list must have at least one data row, not counting footers, before the screen is
        // returned.
        idleUntil("tour and service lists", () -> rows(tours) > 0 && rows(services) > 0);
        return main;
    }

    static TourDetailsActivity loaded(TourDetailsActivity d) {
        // The details panel becomes visible only once a tour has been loaded, whether from the
        // cache or from the server.
        idleUntil("tour details", () -> shown(d, tour_details_main));
        return d;
    }

    static TourDetailsActivity firstTour(MainActivity main) {
        tap(main.findViewById(product_main_tour), 0);
        // openNext takes the intent started by the tap and builds that activity.
        return loaded(openNext(TourDetailsActivity.class).get());
    }

    @Test
    public void productTabListsToursAndServicesAndOpensDetails() throws Exception {
        MainActivity main = productTab();
        ListView tours = main.findViewById(product_main_tour), services = main.findViewById(product_main_service);
        View tour = tours.getChildAt(0);
        // The first tour row shows name, sale status, lowest price and its thumbnail.
        assertEquals(TOUR_11, text(tour, product_item_name));
        assertEquals("销售中", text(tour, product_item_status));
        assertEquals("最低价 CNY 3580.0", text(tour, product_item_price_min));
        assertShows(tour.findViewById(product_item_image), "product/p11_t");

        CommonTabLayout tabs = main.findViewById(product_main_tabs);
        ViewPager pager = main.findViewById(product_main_pager);
        // The CommonTabLayout and the ViewPager are kept in step both ways: a tab tap moves the
        // pager, and a pager move selects the tab.
        tapTab(tabs, 1);
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        assertEquals(0, tabs.getCurrentTab());

        // a service row opens its details in service wording
        tap(services, 0);
        // A service row opens the same details activity as a tour row, but with service labels for
        // the days field, tab 1 and the schedule header.
        TourDetailsActivity service = loaded(openNext(TourDetailsActivity.class).get());
        assertEquals("昆明长水机场接送机", text(service, tour_details_info_name));
        assertEquals("单项服务", text(service, tour_details_info_days));
        assertEquals("服务内容", ((TabLayout) service.findViewById(tour_details_tabs)).getTabAt(1).getText());
        assertEquals("服务说明", text(row(service.findViewById(tour_schedule_listview), 0), listitem_tour_schedule_day));

        // the server counts a tour's views; refresh fetches the lists again
        assertEquals("浏览 128", text(tour, product_item_view));
        // Opening the details makes the server count one more view.
        firstTour(main);
        main.findViewById(product_main_refresh).performClick();
        // The refreshed list rebinds its rows, so child 0 is read again on each poll until it
        // shows 129.
        idleUntil("lists fetched again", () -> text(tours.getChildAt(0), product_item_view).equals("浏览 129"));
    }

    @Test
    public void tourDetailsShowTheTourOnFourTabsThenFromTheCache() throws Exception {
        MainActivity main = productTab();
        TourDetailsActivity d = firstTour(main);
        // Freshly fetched details show the "just now" wording for the last update.
        assertEquals("最后更新：刚刚", text(d, tour_details_last_update));
        assertEquals(TOUR_11, text(d, tour_details_info_name));
        assertEquals("6天行程", text(d, tour_details_info_days));
        assertEquals("诺拉旅行社", text(d, tour_details_info_provider));
        assertShows(d.findViewById(tour_details_info_image), "product/p11_a");
        tapTab(d.findViewById(tour_details_tabs), 3);
        // Tab 3 of the TabLayout moves the details pager to page 3.
        assertEquals(3, ((ViewPager) d.findViewById(tour_details_pager)).getCurrentItem());

        RecyclerView intro = d.findViewById(tour_intro_listview);
        assertTrue(text(row(intro, 0), tour_intro_listitem_text_desc).startsWith("从春城昆明出发"));
        // Image rows carry a caption with the picture's place among the tour's pictures: here 1 of
        // 2.
        assertEquals("旅游管家   1 / 2", text(row(intro, 1), tour_intro_listitem_image_order));
        row(intro, 1).findViewById(tour_intro_listitem_image_iv).performClick();
        Intent browse = nextStarted(BrowseImageActivity.class);
        assertEquals(0, browse.getIntExtra("current_pos", -1));
        // Tapping the first picture opens the browser at index 0 with every picture URL of the
        // tour, in order.
        assertEquals(Arrays.asList(FILES + "product/p11_a", FILES + "product/p11_b"), browse.getStringArrayListExtra("image_urls"));

        assertEquals("第1天", text(row(d.findViewById(tour_schedule_listview), 0), listitem_tour_schedule_day));
        View price = row(d.findViewById(tour_price_listview), 0);
        // The title, info and remarks of the first price row are joined with spaces so a single
        // assert covers all three.
        assertEquals("2人至10人 均价：每人3980 CNY 含往返机票", text(price, tour_price_listitem_title) + " "
                + text(price, tour_price_listitem_info) + " " + text(price, tour_price_listitem_remarks));

        RecyclerView terms = d.findViewById(tour_terms_listview);
        // A long term is shown cut, ending in " ...", until it is tapped.
        assertTrue(text(row(terms, 0), tour_terms_listitem_content).endsWith(" ..."));
        row(terms, 0).findViewById(tour_terms_listitem_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the tap and an idle, the whole 50-character content is shown without the marker.
        assertEquals(50, text(row(terms, 0), tour_terms_listitem_content).length());

        d.findViewById(tour_details_info_rating).performClick();
        // The rating panel hands the tour id on to the ratings screen.
        assertEquals(11, nextStarted(TourRatingListActivity.class).getIntExtra("tour_id", -1));

        // cached: opened again, it shows at once (ProductRulesTest: the cache-or-fetch choice, refresh)
        tap(main.findViewById(product_main_tour), 0);
        // No wait is needed here: the cached tour fills the screen as it is created.
        assertEquals(TOUR_11, text(openNext(TourDetailsActivity.class).get(), tour_details_info_name));
    }

    @Test
    public void snapshotDetailsShowTheSnapshotsTour() {
        login();
        // the extras of a chat product card (RoomMsgListAdapter); an order's details pass snapshot_id alone
        Intent card = new Intent().putExtra("snapshot_id", 502).putExtra("snapshot_action", TOUR_11 + " 2026-11-20 10:15:00");
        TourDetailsActivity d = loaded(open(TourDetailsActivity.class, card));
        assertEquals(TOUR_11, text(d, tour_details_info_name));
        RecyclerView prices = d.findViewById(tour_price_listview);
        // A snapshot carries only the single price it was made with, not the tour's whole price
        // table.
        assertEquals(1, prices.getAdapter().getItemCount());
        assertEquals("均价：每人3880 CNY", text(row(prices, 0), tour_price_listitem_info));
    }

    /** Taps the list's load-more footer */
    private static void loadMore(ListView list) {
        // The footer is the last item of the wrapped adapter, and getView returns the footer view
        // itself; clicking it asks for the next page.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
    }

    @Test
    public void ratingsPageByOffsetUntilNoMoreAndComeBackFromTheCache() throws Exception {
        TourDetailsActivity d = firstTour(productTab());
        d.findViewById(tour_details_info_rating).performClick();
        ListView list = openNext(TourRatingListActivity.class).get().findViewById(tour_ratings_list);
        // The first page holds exactly 5 ratings.
        idleUntil("first page", () -> rows(list) == 5);

        View first = list.getChildAt(0);
        assertEquals("刘洋", text(first, rating_item_user_name));
        assertEquals("4.5 / 5.0", text(first, rating_item_score_tv));
        assertShows(first.findViewById(rating_item_user_photo), "avatar/u202");
        ViewGroup photos = first.findViewById(rating_item_images_container);
        // Each photo is followed by a gap view, so two photos give four children and the second
        // photo sits at index 2.
        assertEquals(4, photos.getChildCount()); // two photos, each followed by a gap
        assertShows((ImageView) photos.getChildAt(2), "rating/r1b");
        photos.getChildAt(2).performClick();
        // Tapping a photo opens it full size, with its server URL in the image_url extra.
        assertEquals(FILES + "rating/r1b", nextStarted(FullImageActivity.class).getStringExtra("image_url"));

        loadMore(list);
        // The second page, fetched from the next offset, adds 1 rating, for 6 in all.
        idleUntil("second page", () -> rows(list) == 6);
        loadMore(list);
        idleUntil("no more", () -> "没有更多评价了".equals(latestToast()));
        // A page with no ratings shows the "no more" toast and removes the footer, so no further
        // load can be asked for.
        assertEquals(0, list.getFooterViewsCount());

        // opened again: the first page from the cache at once; refresh starts over from offset 0
        d.findViewById(tour_details_info_rating).performClick();
        TourRatingListActivity again = openNext(TourRatingListActivity.class).get();
        ListView list2 = again.findViewById(tour_ratings_list);
        // Read at once, without waiting: the reopened screen fills its first page from the cache.
        assertEquals(5, rows(list2));
        assertEquals("最后更新：刚刚", text(again, tour_ratings_last_update));
        loadMore(list2);
        idleUntil("second page", () -> rows(list2) == 6);
        again.findViewById(tour_ratings_refresh).performClick();
        // Refresh discards the loaded pages and fetches again from offset 0, leaving the first 5
        // rows.
        idleUntil("first page again", () -> rows(list2) == 5);
    }

    @Test
    public void snapshotsOfAProductListAndReturnThePickedOne() {
        login();
        // the extra that order creation, response creation and snapshot sending pass
        SnapshotActivity s = open(SnapshotActivity.class, new Intent().putExtra("product_id", 11));
        ListView list = s.findViewById(product_snapshot_list);
        // The server has 3 snapshots of product 11, listed newest first.
        idleUntil("snapshots, newest first", () -> rows(list) == 3);
        View newest = list.getChildAt(0);
        assertEquals("创建于 2026-11-20 10:15:00", text(newest, snapshot_item_create_dt));
        assertEquals("备注：家庭小团，可加儿童床", text(newest, snapshot_item_remarks));
        assertEquals("价格：3人至5人 均价：每人3880 CNY", text(newest, snapshot_item_price));

        tap(list, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        // Row 1, the second newest, is snapshot 501; it is returned whole as a serializable extra
        // with RESULT_OK, and the screen finishes.
        assertEquals(501, ((SnapshotBasicEntity) shadowOf(s).getResultIntent().getSerializableExtra("snapshot")).id);
        assertTrue(s.isFinishing());
    }

    private static PickProductActivity picker(Intent extras) {
        PickProductActivity p = open(PickProductActivity.class, extras);
        ListView tours = p.findViewById(product_pick_tour), services = p.findViewById(product_pick_service);
        // Exact counts: the seeded server offers 2 tours and 2 services to pick from.
        idleUntil("tour and service lists", () -> rows(tours) == 2 && rows(services) == 2);
        return p;
    }

    /** The screen the picker handed the product on to, checked for its class and extra */
    private static Intent handedOn(PickProductActivity p, Class<?> next, String extra, int id, int product) {
        // The picker starts its next step for a result, so the intent is taken from the shadow's
        // queue of activities started for result.
        IntentForResult started = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(next.getName(), started.intent.getComponent().getClassName());
        assertEquals(id, started.intent.getIntExtra(extra, -1));
        assertEquals(product, ((ProductBasicEntity) started.intent.getSerializableExtra("product")).id);
        return started.intent;
    }

    @Test
    public void pickProductHandsOnToTheCallersNextStep() {
        login();
        // from a chat room: on to sending a snapshot; closed when that is done
        PickProductActivity p = picker(new Intent().putExtra("channel_id", 601));
        tap(p.findViewById(product_pick_tour), 0);
        Intent send = handedOn(p, SendSnapshotActivity.class, "channel_id", 601, 11);
        // A RESULT_OK from the send screen is passed back through the picker, which then finishes
        // with RESULT_OK itself.
        shadowOf(p).receiveResult(send, Activity.RESULT_OK, new Intent());
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        assertTrue(p.isFinishing());

        // from a request's responses: on to creating a response; cancelled, the picker stays
        p = picker(new Intent().putExtra("request_id", 301));
        tapTab(p.findViewById(product_pick_tabs), 1);
        tap(p.findViewById(product_pick_service), 0);
        Intent respond = handedOn(p, CreateResponseActivity.class, "request_id", 301, 13);
        // A cancelled response leaves the picker open so another product can be chosen.
        shadowOf(p).receiveResult(respond, Activity.RESULT_CANCELED, null);
        assertFalse(p.isFinishing());

        // from order creation: the product is returned
        p = picker(new Intent());
        tap(p.findViewById(product_pick_tour), 1);
        assertEquals(12, ((ProductBasicEntity) shadowOf(p).getResultIntent().getSerializableExtra("product")).id);
        assertTrue(p.isFinishing());
    }
}
