/*
 * Checks one at a time the rules that the product screens rest on: price, status and days wording
 * from decoded entities, itinerary sorting, term cutting, and TourDetailsActivity's choice between
 * its cache and the server. Entities are decoded from JSON written with single quotes, which json
 * turns into double quotes. Adapters are bound directly through bind without a RecyclerView.
 * Screen checks reuse ProductJobsTest's static helpers and the local server.
 */
package com.norlavex.admin;

import static com.norlavex.admin.AppTestSupport.idleUntil;
import static com.norlavex.admin.AppTestSupport.latestToast;
import static com.norlavex.admin.ProductJobsTest.*;
import static com.norlavex.admin.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.View;
import android.widget.*;

import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.norlavex.admin.entity.product.ProductBasicEntity;
import com.norlavex.admin.entity.tour.*;
import com.norlavex.admin.module.product.details.*;
import com.norlavex.admin.service.data.sql.pub.PublicDbHandler;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules the product jobs rest on: price and status wording, itinerary order, terms cut, cache or fetch. */
public class ProductRulesTest extends AppTestBase {

    /**
     * The application context, used for string resources in the translate methods and for the
     * database handlers.
     */
    private final Context ct = RuntimeEnvironment.getApplication();

    /**
     * Every single quote is swapped, so no value in these strings can itself contain an
     * apostrophe.
     */
    private static JSimpleJSONObject json(String s) {
        return new JSimpleJSONObject(s.replace('\'', '"'));
    }

    private static TourPriceEntity price(String s) {
        TourPriceEntity p = new TourPriceEntity();
        p.decode(json(s));
        return p;
    }

    private String scale(int min, int max, String unit) {
        // Only the scale fields and the unit are set; the price and currency are left out.
        return price("{'min_num_people':" + min + ",'max_num_people':" + max + ",'unit_zh_CN':'" + unit + "'}")
                .translatePriceScale(ct);
    }

    /** Binds adapter row i as a RecyclerView would, and returns the row */
    private View bind(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, int i) {
        // The FrameLayout only gives inflation a parent for layout params; the view type comes
        // from the adapter so adapters with several row kinds bind the right layout.
        RecyclerView.ViewHolder h = adapter.onCreateViewHolder(new FrameLayout(ct), adapter.getItemViewType(i));
        adapter.onBindViewHolder(h, i);
        return h.itemView;
    }

    private static TourDetailsActivity details(String extra, int id) {
        // Opens the details screen with a single int extra, tour_id or snapshot_id, so the
        // cache-or-fetch rules can be checked for each kind.
        return open(TourDetailsActivity.class, new Intent().putExtra(extra, id));
    }

    @Test
    public void priceScaleAndAverageWording() {
        // A max of -1 means no limit on the number of people.
        assertEquals("人数不限", scale(0, -1, "人"));
        // With a min of 0 only the max is shown, and with a max of 0 only the min; equal bounds
        // show one number, and other pairs show a range.
        assertEquals("6人", scale(0, 6, "人"));
        assertEquals("2人", scale(2, 0, "人"));
        assertEquals("4车", scale(4, 4, "车"));
        assertEquals("2人至6人", scale(2, 6, "人"));
        // An empty price gives the pending wording, whatever the currency and unit.
        assertEquals("价格待定", price("{'price':'','currency':'CNY','unit_zh_CN':'人'}").translatePriceAverage(ct));
        // Without a unit the average has no per-unit word; with a unit, e.g. a day, it reads per
        // that unit.
        assertEquals("均价：3980 CNY", price("{'price':'3980','currency':'CNY'}").translatePriceAverage(ct));
        assertEquals("均价：每天600 HKD", price("{'price':'600','currency':'HKD','unit_zh_CN':'天'}").translatePriceAverage(ct));
    }

    @Test
    public void productStatusAndDaysFromTheBaseObject() {
        ProductBasicEntity p = new ProductBasicEntity();
        // num_days is taken from the nested base object, not from the top level.
        p.decode(json("{'id':11,'base':{'num_days':6}}"));
        assertEquals(6, p.num_days);
        String[] wording = {"已删除", "审核未通过", "已下架", "待审核", "销售中", ""};
        int[] codes = {-99, -11, -1, 0, 1, 2};
        // Each known status code has its own wording; code 2 gives an empty string.
        for (int i = 0; i < codes.length; i++) {
            p.status = codes[i];
            assertEquals(wording[i], p.translateStatus(ct));
        }
    }

    @Test
    public void itinerarySortedByDayAndTermsCutAt50Characters() {
        List<TourItineraryEntity> days = new ArrayList<>();
        for (int day : new int[]{3, 1, 2}) {
            days.add(new TourItineraryEntity());
            days.get(days.size() - 1).decode(json("{'day':" + day + "}"));
        }
        TourItineraryRecyclerViewAdapter itinerary = new TourItineraryRecyclerViewAdapter(ct);
        // update sorts the given list in place, so the caller's list, filled in the order 3, 1, 2,
        // reads 1, 2, 3 afterwards.
        itinerary.update(days);
        assertEquals("1 2 3", days.get(0).day + " " + days.get(1).day + " " + days.get(2).day);
        assertEquals("第1天", text(bind(itinerary, 0), listitem_tour_schedule_day));

        // Seven characters repeated 7 times: 49 characters, one short of the cut.
        String s49 = "一二三四五六七".repeat(7);
        List<TourTermsEntity> terms = new ArrayList<>();
        for (String content : new String[]{s49, s49 + "八"}) {
            terms.add(new TourTermsEntity());
            terms.get(terms.size() - 1).decode(json("{'title':'条款','content':'" + content + "'}"));
        }
        TourTermsRecyclerViewAdapter adapter = new TourTermsRecyclerViewAdapter(ct);
        adapter.update(terms);
        View whole = bind(adapter, 0);
        assertEquals(s49, text(whole, tour_terms_listitem_content));
        // Index 2 of getCompoundDrawables is the right-hand drawable; a term that is not cut gets
        // no arrow.
        assertNull(((TextView) whole.findViewById(tour_terms_listitem_title)).getCompoundDrawables()[2]);
        View cut = bind(adapter, 1);
        // At 50 characters the text gets the " ..." marker and a down arrow, matching the cut term
        // in the product jobs.
        assertEquals(s49 + "八 ...", text(cut, tour_terms_listitem_content));
        Drawable arrow = ((TextView) cut.findViewById(tour_terms_listitem_title)).getCompoundDrawables()[2];
        assertEquals(R.mipmap.icon_arrow_down, shadowOf(arrow).getCreatedFromResId());
    }

    @Test
    public void detailsFetchedUnlessCachedWithADateAndLoadingFailedWhenNothingWasLoaded() {
        login();
        PublicDbHandler db = new PublicDbHandler();

        // a cache row with its date is shown as it is, without asking the server; refresh fetches the tour
        String cachedTour = "{\"id\":12,\"base\":{\"name_zh_CN\":\"缓存中的线路\"}}";
        // A cached tour 12 with a creation time and a name that differs from the server's, so the
        // cache and server copies can be told apart.
        db.insertTourDetails(ct, 12, cachedTour, "2026-01-01 08:00:00");
        TourDetailsActivity tour = details("tour_id", 12);
        // Checked at once, with no wait, so the tour came from the cache and not from the server.
        assertTrue(shown(tour, tour_details_main));
        assertEquals("缓存中的线路", text(tour, tour_details_info_name));
        tour.findViewById(tour_details_refresh).performClick();
        // Refresh first shows the loading text, then replaces the cached tour with the server's.
        assertEquals("正在加载…", text(tour, system_loading_tv));
        idleUntil("fetched tour", () -> text(tour, tour_details_info_name).equals("北京经典5日游"));

        // a cache row without its date does not count: the tour is fetched, then cached
        db.insertTourDetails(ct, 21, cachedTour, "");
        assertEquals("海南三亚4日游", text(loaded(details("tour_id", 21)), tour_details_info_name));
        // After the fetch the tour is stored again, this time with a non-empty second value.
        assertTrue(db.loadTourDetails(ct, 21).second.length() > 0);

        // a snapshot the server does not have, never loaded: the loading-failed panel, not an empty tour
        TourDetailsActivity missing = details("snapshot_id", 999);
        // An unknown snapshot gives two toasts: the refresh failure and the missing-snapshot
        // message.
        idleUntil("failure", () -> "刷新失败，请稍后再试".equals(latestToast()));
        assertTrue(ShadowToast.showedToast("该快照不存在"));
        assertFalse(shown(missing, tour_details_main));
        // With nothing loaded, the failure text replaces the details instead of an empty tour.
        assertEquals("加载失败，请刷新重试", text(missing, system_loading_tv));

        // a cached snapshot the server no longer has: after a failed refresh the cached tour shows again
        loaded(details("snapshot_id", 502));
        Pair<String, String> kept = db.loadSnapshotDetails(ct, 502);
        // Copies snapshot 502's cached row under id 998, which the server does not know.
        db.insertSnapShotDetails(ct, 998, kept.first, kept.second);
        TourDetailsActivity cached = details("snapshot_id", 998);
        assertTrue(shown(cached, tour_details_main));
        // Clears the toasts already shown so the wait below sees only this refresh's failure.
        ShadowToast.reset();
        cached.findViewById(tour_details_refresh).performClick();
        idleUntil("failure", () -> "刷新失败，请稍后再试".equals(latestToast()));
        // The failed refresh leaves the cached tour on screen.
        assertTrue(shown(cached, tour_details_main));
        assertEquals("云南昆明大理丽江6日游", text(cached, tour_details_info_name));
    }

    @Test
    public void ratingsOfAnUnratedProductShowTheEmptyHint() {
        TourRatingListActivity r = open(TourRatingListActivity.class, new Intent().putExtra("tour_id", 13));
        idleUntil("empty page", () -> "暂无评价".equals(latestToast()));
        // An empty first page shows the "no ratings" toast and the empty hint, with no load-more
        // footer.
        assertEquals(0, ((ListView) r.findViewById(tour_ratings_list)).getFooterViewsCount());
        assertTrue(shown(r, tour_ratings_empty_hint));
    }
}
