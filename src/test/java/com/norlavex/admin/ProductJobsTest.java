package com.norlavex.admin;

import static com.norlavex.admin.AppTestSupport.idleUntil;
import static com.norlavex.admin.AppTestSupport.latestToast;
import static com.norlavex.admin.AppTestSupport.nextStarted;
import static com.norlavex.admin.AppTestSupport.openNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flyco.tablayout.CommonTabLayout;
import com.norlavex.admin.entity.product.ProductBasicEntity;
import com.norlavex.admin.entity.product.SnapshotBasicEntity;
import com.norlavex.admin.module.launch.MainActivity;
import com.norlavex.admin.module.message.room.SendSnapshotActivity;
import com.norlavex.admin.module.product.details.TourDetailsActivity;
import com.norlavex.admin.module.product.details.TourRatingListActivity;
import com.norlavex.admin.module.product.snapshot.PickProductActivity;
import com.norlavex.admin.module.product.snapshot.SnapshotActivity;
import com.norlavex.admin.module.request.response.CreateResponseActivity;
import com.norlavex.admin.service.data.sql.pub.PublicDbHandler;
import com.norlavex.admin.system.activity.BrowseImageActivity;
import com.norlavex.admin.system.activity.FullImageActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The product jobs, each run from the app's start (login, main screen, product tab) against the stand-in
 * server: product lists, tour details, snapshot details, ratings, the snapshots of a product, product picking.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProductJobsTest extends AppTestBase {
    private static final String FILES = "http://localhost:18080/image/load/";
    private static final String TOUR_11 = "云南昆明大理丽江6日游";

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Taps tab i of a flyco CommonTabLayout or a design TabLayout (both keep their tabs in child 0) */
    static void tapTab(ViewGroup tabs, int i) {
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(i).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Waits until the view shows the stand-in server's picture cat/key (as decoded, maybe subsampled, for the view) */
    static void assertShows(ImageView view, String catKey) throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("stubs/server/files/" + catKey + ".png"));
        int width = BitmapFactory.decodeByteArray(png, 0, png.length).getWidth();
        idleUntil("picture " + catKey, () -> {
            if (!(view.getDrawable() instanceof BitmapDrawable)) return false;
            Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
            BitmapFactory.Options sampled = new BitmapFactory.Options();
            sampled.inSampleSize = width / shown.getWidth();
            return shown.sameAs(BitmapFactory.decodeByteArray(png, 0, png.length, sampled));
        });
    }

    /** Logs in, opens the main screen on the product tab and waits for both lists */
    static MainActivity productTab() {
        AppTestSupport.login(AppTestSupport.AGENT, AppTestSupport.AGENT_PWD);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tapTab(main.findViewById(R.id.main_tabs), 2);
        ListView tours = main.findViewById(R.id.product_main_tour), services = main.findViewById(R.id.product_main_service);
        idleUntil("tour and service lists", () -> rows(tours) > 0 && rows(services) > 0);
        return main;
    }

    static TourDetailsActivity loaded(TourDetailsActivity d) {
        idleUntil("tour details", () -> d.findViewById(R.id.tour_details_main).getVisibility() == View.VISIBLE);
        return d;
    }

    static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void productTabListsToursAndServicesAndOpensDetails() throws Exception {
        MainActivity main = productTab();
        ListView tours = main.findViewById(R.id.product_main_tour), services = main.findViewById(R.id.product_main_service);
        CommonTabLayout tabs = main.findViewById(R.id.product_main_tabs);
        ViewPager pager = main.findViewById(R.id.product_main_pager);

        assertEquals(2, rows(tours));
        View tour = tours.getChildAt(0);
        assertEquals(TOUR_11, text(tour, R.id.product_item_name));
        assertEquals("销售中", text(tour, R.id.product_item_status));
        assertEquals("浏览 128", text(tour, R.id.product_item_view));
        assertEquals("最低价 CNY 3580.0", text(tour, R.id.product_item_price_min));
        assertEquals("最高价 CNY 3980.0", text(tour, R.id.product_item_price_max));
        assertShows(tour.findViewById(R.id.product_item_image), "product/p11_t");

        tapTab(tabs, 1);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(2, rows(services));
        assertEquals("待审核", text(services.getChildAt(1), R.id.product_item_status));
        pager.setCurrentItem(0);
        assertEquals(0, tabs.getCurrentTab());

        services.performItemClick(services.getChildAt(0), 0, 0);
        TourDetailsActivity service = loaded(openNext(TourDetailsActivity.class).get());
        assertEquals("昆明长水机场接送机", text(service, R.id.tour_details_info_name));
        assertEquals("单项服务", text(service, R.id.tour_details_info_days));
        assertEquals("服务内容", ((TabLayout) service.findViewById(R.id.tour_details_tabs)).getTabAt(1).getText());
        assertEquals("服务说明", text(row(service.findViewById(R.id.tour_schedule_listview), 0), R.id.listitem_tour_schedule_day));
        tours.performItemClick(tour, 0, 0);
        loaded(openNext(TourDetailsActivity.class).get());   // the server counts the view
        main.findViewById(R.id.product_main_refresh).performClick();
        idleUntil("list fetched again", () -> text(tours.getChildAt(0), R.id.product_item_view).equals("浏览 129"));
    }

    @Test
    public void tourDetailsComeFromTheServerThenFromTheCache() throws Exception {
        MainActivity main = productTab();
        ListView tours = main.findViewById(R.id.product_main_tour);
        tours.performItemClick(tours.getChildAt(0), 0, 0);
        TourDetailsActivity d = loaded(openNext(TourDetailsActivity.class).get());

        assertEquals("最后更新：刚刚", text(d, R.id.tour_details_last_update));
        assertEquals(TOUR_11, text(d, R.id.tour_details_info_name));
        assertEquals("6天行程", text(d, R.id.tour_details_info_days));
        assertEquals("诺拉旅行社", text(d, R.id.tour_details_info_provider));
        assertShows(d.findViewById(R.id.tour_details_info_image), "product/p11_a");

        TabLayout tabs = d.findViewById(R.id.tour_details_tabs);
        assertEquals("产品介绍 行程安排 价格 条款", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText() + " "
                + tabs.getTabAt(2).getText() + " " + tabs.getTabAt(3).getText());
        tapTab(tabs, 2);
        assertEquals(2, ((ViewPager) d.findViewById(R.id.tour_details_pager)).getCurrentItem());

        RecyclerView intro = d.findViewById(R.id.tour_intro_listview);
        assertEquals(3, intro.getAdapter().getItemCount());
        assertTrue(text(row(intro, 0), R.id.tour_intro_listitem_text_desc).startsWith("从春城昆明出发"));
        assertEquals("旅游管家   1 / 2", text(row(intro, 1), R.id.tour_intro_listitem_image_order));
        row(intro, 1).findViewById(R.id.tour_intro_listitem_image_iv).performClick();
        Intent browse = nextStarted(BrowseImageActivity.class);
        assertEquals(0, browse.getIntExtra("current_pos", -1));
        ArrayList<String> urls = browse.getStringArrayListExtra("image_urls");
        assertEquals(FILES + "product/p11_a", urls.get(0));
        assertEquals(FILES + "product/p11_b", urls.get(1));

        RecyclerView itinerary = d.findViewById(R.id.tour_schedule_listview);
        assertEquals(6, itinerary.getAdapter().getItemCount());
        assertEquals("第1天", text(row(itinerary, 0), R.id.listitem_tour_schedule_day));

        RecyclerView prices = d.findViewById(R.id.tour_price_listview);
        assertEquals("2人至10人", text(row(prices, 0), R.id.tour_price_listitem_title));
        assertEquals("均价：每人3980 CNY", text(row(prices, 0), R.id.tour_price_listitem_info));
        assertEquals("含往返机票", text(row(prices, 0), R.id.tour_price_listitem_remarks));

        RecyclerView terms = d.findViewById(R.id.tour_terms_listview);
        String cut = text(row(terms, 0), R.id.tour_terms_listitem_content);
        assertTrue(cut.endsWith(" ..."));
        row(terms, 0).findViewById(R.id.tour_terms_listitem_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(50, text(row(terms, 0), R.id.tour_terms_listitem_content).length());

        d.findViewById(R.id.tour_details_info_rating).performClick();
        assertEquals(11, nextStarted(TourRatingListActivity.class).getIntExtra("tour_id", -1));

        // opened again: shown from the cache at once, without a server reply
        tours.performItemClick(tours.getChildAt(0), 0, 0);
        TourDetailsActivity again = openNext(TourDetailsActivity.class).get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.tour_details_main).getVisibility());
        assertEquals(TOUR_11, text(again, R.id.tour_details_info_name));
        again.findViewById(R.id.tour_details_refresh).performClick();
        assertEquals(View.GONE, again.findViewById(R.id.tour_details_main).getVisibility());
        assertEquals("正在加载…", text(again, R.id.system_loading_tv));
        idleUntil("details fetched again", () -> again.findViewById(R.id.tour_details_main).getVisibility() == View.VISIBLE);
    }

    @Test
    public void snapshotDetailsShowTheSnapshotsTour() {
        AppTestSupport.login(AppTestSupport.AGENT, AppTestSupport.AGENT_PWD);
        // the extras of an order's details (OrderDetailsActivity) and of a chat product card (RoomMsgListAdapter)
        Intent card = new Intent(RuntimeEnvironment.getApplication(), TourDetailsActivity.class)
                .putExtra("snapshot_id", 502).putExtra("snapshot_action", TOUR_11 + " 2026-11-20 10:15:00");
        TourDetailsActivity d = loaded(Robolectric.buildActivity(TourDetailsActivity.class, card).setup().get());

        assertEquals(TOUR_11, text(d, R.id.tour_details_info_name));
        RecyclerView prices = d.findViewById(R.id.tour_price_listview);
        assertEquals(1, prices.getAdapter().getItemCount());
        assertEquals("3人至5人", text(row(prices, 0), R.id.tour_price_listitem_title));
        assertEquals("均价：每人3880 CNY", text(row(prices, 0), R.id.tour_price_listitem_info));
        assertEquals("儿童按成人八折", text(row(prices, 0), R.id.tour_price_listitem_remarks));
        assertTrue(new PublicDbHandler().loadSnapshotDetails(d, 502).second.length() > 0);
    }

    @Test
    public void ratingsPageByOffsetUntilNoMoreAndComeBackFromTheCache() throws Exception {
        MainActivity main = productTab();
        ListView tours = main.findViewById(R.id.product_main_tour);
        tours.performItemClick(tours.getChildAt(0), 0, 0);
        TourDetailsActivity d = loaded(openNext(TourDetailsActivity.class).get());
        d.findViewById(R.id.tour_details_info_rating).performClick();
        TourRatingListActivity r = openNext(TourRatingListActivity.class).get();
        ListView list = r.findViewById(R.id.tour_ratings_list);
        idleUntil("first page", () -> rows(list) == 5);

        View first = list.getChildAt(0);
        assertEquals("刘洋", text(first, R.id.rating_item_user_name));
        assertEquals("2026-10-12 20:30:00", text(first, R.id.rating_item_date));
        assertEquals("4.5 / 5.0", text(first, R.id.rating_item_score_tv));
        assertEquals("导游赵强讲解很细致", text(first, R.id.rating_item_comment_guider));
        assertShows(first.findViewById(R.id.rating_item_user_photo), "avatar/u202");
        ViewGroup photos = first.findViewById(R.id.rating_item_images_container);
        assertEquals(4, photos.getChildCount()); // two photos, each followed by a gap
        assertShows((ImageView) photos.getChildAt(2), "rating/r1b");
        photos.getChildAt(2).performClick();
        assertEquals(FILES + "rating/r1b", nextStarted(FullImageActivity.class).getStringExtra("image_url"));

        View more = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        more.performClick();
        idleUntil("second page", () -> rows(list) == 6);
        more.performClick();
        idleUntil("no more", () -> "没有更多评价了".equals(latestToast()));
        assertEquals(0, list.getFooterViewsCount());
        assertEquals(6, rows(list));

        // opened again: the first page from the cache at once; load more, then refresh starts over
        d.findViewById(R.id.tour_details_info_rating).performClick();
        TourRatingListActivity again = openNext(TourRatingListActivity.class).get();
        ListView list2 = again.findViewById(R.id.tour_ratings_list);
        assertEquals(5, rows(list2));
        assertEquals("最后更新：刚刚", text(again, R.id.tour_ratings_last_update));
        list2.getAdapter().getView(list2.getAdapter().getCount() - 1, null, list2).performClick();
        idleUntil("second page", () -> rows(list2) == 6);
        again.findViewById(R.id.tour_ratings_refresh).performClick();
        idleUntil("first page again", () -> rows(list2) == 5);
        assertEquals(1, list2.getFooterViewsCount());
    }

    @Test
    public void snapshotsOfAProductListAndReturnThePickedOne() {
        AppTestSupport.login(AppTestSupport.AGENT, AppTestSupport.AGENT_PWD);
        // the extra that order creation, response creation and snapshot sending pass
        Intent pick = new Intent(RuntimeEnvironment.getApplication(), SnapshotActivity.class).putExtra("product_id", 11);
        SnapshotActivity s = Robolectric.buildActivity(SnapshotActivity.class, pick).setup().get();
        ListView list = s.findViewById(R.id.product_snapshot_list);
        idleUntil("snapshots", () -> rows(list) == 3);

        View newest = list.getChildAt(0);
        assertEquals("创建于 2026-11-20 10:15:00", text(newest, R.id.snapshot_item_create_dt));
        assertEquals(TOUR_11, text(newest, R.id.snapshot_item_product));
        assertEquals("备注：家庭小团，可加儿童床", text(newest, R.id.snapshot_item_remarks));
        assertEquals("价格：3人至5人 均价：每人3880 CNY", text(newest, R.id.snapshot_item_price));
        assertEquals("价格说明：儿童按成人八折", text(newest, R.id.snapshot_item_price_remarks));

        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(s.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        assertEquals(501, ((SnapshotBasicEntity) shadowOf(s).getResultIntent().getSerializableExtra("snapshot")).id);
    }

    private static PickProductActivity picker(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PickProductActivity.class).putExtras(extras);
        PickProductActivity p = Robolectric.buildActivity(PickProductActivity.class, intent).setup().get();
        ListView tours = p.findViewById(R.id.product_pick_tour), services = p.findViewById(R.id.product_pick_service);
        idleUntil("tour and service lists", () -> rows(tours) == 2 && rows(services) == 2);
        return p;
    }

    private static int pickedId(Intent intent) {
        return ((ProductBasicEntity) intent.getSerializableExtra("product")).id;
    }

    @Test
    public void pickProductHandsOnToTheCallersNextStep() {
        AppTestSupport.login(AppTestSupport.AGENT, AppTestSupport.AGENT_PWD);

        // from a chat room: on to sending a snapshot, and closed when that is done
        PickProductActivity p = picker(new Intent().putExtra("channel_id", 601));
        ListView tours = p.findViewById(R.id.product_pick_tour);
        assertEquals(TOUR_11, text(tours.getChildAt(0), R.id.product_item_name));
        assertEquals("最低价 CNY 3580.0", text(tours.getChildAt(0), R.id.product_item_price_min));
        tours.performItemClick(tours.getChildAt(0), 0, 0);
        ShadowActivity.IntentForResult send = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(SendSnapshotActivity.class.getName(), send.intent.getComponent().getClassName());
        assertEquals(601, send.intent.getIntExtra("channel_id", -1));
        assertEquals(11, pickedId(send.intent));
        shadowOf(p).receiveResult(send.intent, Activity.RESULT_OK, new Intent());
        assertTrue(p.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());

        // from a request's responses: on to creating a response; a cancelled one leaves the picker open
        p = picker(new Intent().putExtra("request_id", 301));
        tapTab(p.findViewById(R.id.product_pick_tabs), 1);
        assertEquals(1, ((ViewPager) p.findViewById(R.id.product_pick_pager)).getCurrentItem());
        ListView services = p.findViewById(R.id.product_pick_service);
        services.performItemClick(services.getChildAt(0), 0, 0);
        ShadowActivity.IntentForResult respond = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(CreateResponseActivity.class.getName(), respond.intent.getComponent().getClassName());
        assertEquals(301, respond.intent.getIntExtra("request_id", -1));
        assertEquals(13, pickedId(respond.intent));
        shadowOf(p).receiveResult(respond.intent, Activity.RESULT_CANCELED, null);
        assertFalse(p.isFinishing());

        // from order creation: the product is returned
        p = picker(new Intent());
        tours = p.findViewById(R.id.product_pick_tour);
        tours.performItemClick(tours.getChildAt(1), 1, 1);
        assertTrue(p.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        assertEquals(12, pickedId(shadowOf(p).getResultIntent()));
    }
}
