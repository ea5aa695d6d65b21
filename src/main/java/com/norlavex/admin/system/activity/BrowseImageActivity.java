/*
 * Shows a swipeable full-screen gallery of image URLs, opening at a chosen index. onCreate reads
 * the URL list and start index from the intent, finds the views, then builds one fragment per URL
 * inside a pager adapter. A page-change listener keeps the "current / total" title in step with
 * the visible page. If either extra is missing, the activity closes at once without building any
 * views.
 */
package com.norlavex.admin.system.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norlavex.admin.R;
import com.norlavex.admin.system.library.adapters.ViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class BrowseImageActivity extends AppCompatActivity {

    public static final String EXTRA_URLS = "image_urls";
    public static final String EXTRA_POSITION = "current_pos";

    private BrowseImageViewPager viewPager;
    private TextView tvTitle;
    private ViewPagerAdapter viewPagerAdapter;
    private ImageButton btnReturn;

    private List<String> urls = new ArrayList<String>();
    private int position = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must run before setContentView, because the platform rejects window features
        // requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.system_browse_image);
        // Both extras are needed: the list supplies the pages and the index picks the first page
        // shown.
        if (getIntent().hasExtra(EXTRA_URLS) && getIntent().hasExtra(EXTRA_POSITION)) {
            urls = getIntent().getStringArrayListExtra(EXTRA_URLS);
            position = getIntent().getIntExtra(EXTRA_POSITION, 0);

            initiateViewComponents();
            fillDataIntoViews();
        } else {
            finish();
        }
    }

    private void initiateViewComponents() {
        btnReturn = (ImageButton) findViewById(R.id.system_browser_image_return);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        tvTitle = (TextView) findViewById(R.id.system_browser_image_title);
        viewPager = (BrowseImageViewPager) findViewById(R.id.system_browser_image_pager);
    }

    private void fillDataIntoViews() {
        viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        // Each URL goes into the fragment's arguments bundle rather than a constructor, so the
        // platform can rebuild the fragment with its URL after recreation.
        for (int i = 0; i < urls.size(); i++) {
            BrowseImageFragment frag = new BrowseImageFragment();
            Bundle bundle = new Bundle();
            bundle.putString("image_url", urls.get(i));
            frag.setArguments(bundle);
            viewPagerAdapter.addFragment(frag, null);
        }
        viewPager.setAdapter(viewPagerAdapter);
        // The off-screen limit equals the page count, so every page's fragment stays alive and
        // nothing reloads while swiping back and forth.
        viewPager.setOffscreenPageLimit(urls.size());
        viewPager.setCurrentItem(position);
        // The title is one-based: start index 2 with five URLs shows "3 / 5".
        tvTitle.setText((position + 1) + " / " + urls.size());

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                tvTitle.setText((position + 1) + " / " + urls.size());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

}
