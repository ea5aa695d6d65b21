package com.norlavex.admin;

import static com.norlavex.admin.AppTestSupport.idleUntil;
import static com.norlavex.admin.AppTestSupport.latestToast;
import static com.norlavex.admin.ProductJobsTest.loaded;
import static com.norlavex.admin.ProductJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.norlavex.admin.entity.product.ProductBasicEntity;
import com.norlavex.admin.entity.tour.TourItineraryEntity;
import com.norlavex.admin.entity.tour.TourPriceEntity;
import com.norlavex.admin.entity.tour.TourTermsEntity;
import com.norlavex.admin.module.product.details.TourDetailsActivity;
import com.norlavex.admin.module.product.details.TourItineraryRecyclerViewAdapter;
import com.norlavex.admin.module.product.details.TourRatingListActivity;
import com.norlavex.admin.module.product.details.TourTermsRecyclerViewAdapter;
import com.norlavex.admin.service.data.sql.pub.PublicDbHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules the product jobs rest on: price and status wording, itinerary order, terms cut, cache or fetch. */
public class ProductRulesTest extends AppTestBase {

    private final Context ct = RuntimeEnvironment.getApplication();

    private static JSimpleJSONObject json(String s) {
        return new JSimpleJSONObject(s.replace('\'', '"'));
    }

    private static TourPriceEntity price(String s) {
        TourPriceEntity p = new TourPriceEntity();
        p.decode(json(s));
        return p;
    }

    /** Binds adapter row i as a RecyclerView would, and returns the row */
    private View bind(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, int i) {
        RecyclerView.ViewHolder h = adapter.onCreateViewHolder(new FrameLayout(ct), adapter.getItemViewType(i));
        adapter.onBindViewHolder(h, i);
        return h.itemView;
    }

    private TourDetailsActivity details(String extra, int id) {
        Intent intent = new Intent(ct, TourDetailsActivity.class).putExtra(extra, id);
        return Robolectric.buildActivity(TourDetailsActivity.class, intent).setup().get();
    }

    @Test
    public void priceScaleAndAverageWording() {
        assertEquals("人数不限", price("{'min_num_people':0,'max_num_people':-1,'unit_zh_CN':'人'}").translatePriceScale(ct));
        assertEquals("6人", price("{'min_num_people':0,'max_num_people':6,'unit_zh_CN':'人'}").translatePriceScale(ct));
        assertEquals("2人", price("{'min_num_people':2,'max_num_people':0,'unit_zh_CN':'人'}").translatePriceScale(ct));
        assertEquals("4车", price("{'min_num_people':4,'max_num_people':4,'unit_zh_CN':'车'}").translatePriceScale(ct));
        assertEquals("2人至6人", price("{'min_num_people':2,'max_num_people':6,'unit_zh_CN':'人'}").translatePriceScale(ct));

        assertEquals("价格待定", price("{'price':'','currency':'CNY','unit_zh_CN':'人'}").translatePriceAverage(ct));
        assertEquals("均价：3980 CNY", price("{'price':'3980','currency':'CNY'}").translatePriceAverage(ct));
        assertEquals("均价：每天600 HKD", price("{'price':'600','currency':'HKD','unit_zh_CN':'天'}").translatePriceAverage(ct));
    }

    @Test
    public void productStatusAndDaysFromTheBaseObject() {
        ProductBasicEntity p = new ProductBasicEntity();
        p.decode(json("{'id':11,'base':{'status':1,'num_days':6,'type':'tour'},'price':{'currency':'CNY','min_price':3580}}"));
        assertEquals(6, p.num_days);
        assertEquals(3580.0, p.min_price, 0);
        assertEquals(-1.0, p.max_price, 0);
        String[] wording = {"已删除", "审核未通过", "已下架", "待审核", "销售中", ""};
        int[] codes = {-99, -11, -1, 0, 1, 2};
        for (int i = 0; i < codes.length; i++) {
            p.status = codes[i];
            assertEquals(wording[i], p.translateStatus(ct));
        }
    }

    @Test
    public void itinerarySortedByDayAndTermsCutAt50Characters() {
        List<TourItineraryEntity> days = new ArrayList<>();
        for (int day : new int[]{3, 1, 2}) {
            TourItineraryEntity d = new TourItineraryEntity();
            d.decode(json("{'day':" + day + ",'details':'day " + day + "'}"));
            days.add(d);
        }
        TourItineraryRecyclerViewAdapter itinerary = new TourItineraryRecyclerViewAdapter(ct);
        itinerary.update(days);
        assertEquals(Arrays.asList(1, 2, 3), Arrays.asList(days.get(0).day, days.get(1).day, days.get(2).day));
        View first = bind(itinerary, 0);
        assertEquals("第1天", text(first, R.id.listitem_tour_schedule_day));
        assertEquals("day 1", text(first, R.id.listitem_tour_schedule_details));

        String s49 = "一二三四五六七八九十".repeat(5).substring(0, 49);
        List<TourTermsEntity> terms = new ArrayList<>();
        for (String content : new String[]{s49, s49 + "尾", s49 + "尾巴"}) {
            TourTermsEntity t = new TourTermsEntity();
            t.decode(json("{'title':'条款','content':'" + content + "'}"));
            terms.add(t);
        }
        TourTermsRecyclerViewAdapter adapter = new TourTermsRecyclerViewAdapter(ct);
        adapter.update(terms);
        View whole = bind(adapter, 0);
        assertEquals(s49, text(whole, R.id.tour_terms_listitem_content));
        assertNull(((TextView) whole.findViewById(R.id.tour_terms_listitem_title)).getCompoundDrawables()[2]);
        assertEquals(s49 + "尾 ...", text(bind(adapter, 1), R.id.tour_terms_listitem_content));
        View cut = bind(adapter, 2);
        assertEquals(s49 + "尾 ...", text(cut, R.id.tour_terms_listitem_content));
        TextView title = cut.findViewById(R.id.tour_terms_listitem_title);
        assertEquals(R.mipmap.icon_arrow_down, shadowOf(title.getCompoundDrawables()[2]).getCreatedFromResId());

        cut.findViewById(R.id.tour_terms_listitem_container).performClick();
        View expanded = bind(adapter, 2);
        assertEquals(s49 + "尾巴", text(expanded, R.id.tour_terms_listitem_content));
        title = expanded.findViewById(R.id.tour_terms_listitem_title);
        assertEquals(R.mipmap.icon_arrow_up, shadowOf(title.getCompoundDrawables()[2]).getCreatedFromResId());
    }

    @Test
    public void detailsFetchedUnlessCachedWithADateAndLoadingFailedWhenNothingWasLoaded() {
        AppTestSupport.login(AppTestSupport.AGENT, AppTestSupport.AGENT_PWD);
        PublicDbHandler db = new PublicDbHandler();

        // a cache row with its date is shown as it is, without asking the server; refresh fetches it
        String cachedTour = "{\"id\":12,\"base\":{\"name_zh_CN\":\"缓存中的线路\"}}";
        db.insertTourDetails(ct, 12, cachedTour, "2026-01-01 08:00:00");
        TourDetailsActivity tour = details("tour_id", 12);
        assertEquals(View.VISIBLE, tour.findViewById(R.id.tour_details_main).getVisibility());
        assertEquals("缓存中的线路", text(tour, R.id.tour_details_info_name));
        tour.findViewById(R.id.tour_details_refresh).performClick();
        idleUntil("fetched tour", () -> text(tour, R.id.tour_details_info_name).equals("北京经典5日游"));

        // a cache row without its date does not count: the tour is fetched, then cached
        db.insertTourDetails(ct, 21, cachedTour, "");
        assertEquals("海南三亚4日游", text(loaded(details("tour_id", 21)), R.id.tour_details_info_name));
        assertTrue(db.loadTourDetails(ct, 21).second.length() > 0);

        // a snapshot the server does not have, never loaded: the loading-failed panel, not an empty tour
        TourDetailsActivity missing = details("snapshot_id", 999);
        idleUntil("failure", () -> "刷新失败，请稍后再试".equals(latestToast()));
        assertTrue(ShadowToast.showedToast("该快照不存在"));
        assertEquals(View.GONE, missing.findViewById(R.id.tour_details_main).getVisibility());
        assertEquals("加载失败，请刷新重试", text(missing, R.id.system_loading_tv));

        // a cached snapshot the server no longer has: after a failed refresh the cached tour shows again
        loaded(details("snapshot_id", 502));
        Pair<String, String> kept = db.loadSnapshotDetails(ct, 502);
        db.insertSnapShotDetails(ct, 998, kept.first, kept.second);
        TourDetailsActivity cached = details("snapshot_id", 998);
        assertEquals(View.VISIBLE, cached.findViewById(R.id.tour_details_main).getVisibility());
        ShadowToast.reset();
        cached.findViewById(R.id.tour_details_refresh).performClick();
        idleUntil("failure", () -> "刷新失败，请稍后再试".equals(latestToast()));
        assertEquals(View.VISIBLE, cached.findViewById(R.id.tour_details_main).getVisibility());
        assertEquals("云南昆明大理丽江6日游", text(cached, R.id.tour_details_info_name));
    }

    @Test
    public void ratingsOfAnUnratedProductShowTheEmptyHint() {
        Intent intent = new Intent(ct, TourRatingListActivity.class).putExtra("tour_id", 13);
        TourRatingListActivity r = Robolectric.buildActivity(TourRatingListActivity.class, intent).setup().get();
        idleUntil("empty page", () -> "暂无评价".equals(latestToast()));
        ListView list = r.findViewById(R.id.tour_ratings_list);
        assertEquals(0, list.getFooterViewsCount());
        assertEquals(View.VISIBLE, r.findViewById(R.id.tour_ratings_empty_hint).getVisibility());
    }
}
