/*
 * Fills product rows for a ListView from a list of ProductBasicEntity. Each row shows a thumbnail
 * loaded through Universal Image Loader, the name, view, deal and rating stats, a status text and
 * a price range. Row views are reused through a ViewHolder stored as the view's tag. update
 * replaces the list and redraws. getItem returns the entity itself, which ProductFragment's click
 * handlers read the id from.
 */
package com.norlavex.admin.module.product.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.norlavex.admin.R;
import com.norlavex.admin.entity.product.ProductBasicEntity;
import com.norlavex.admin.service.network.HttpRequestHelper;

import java.util.ArrayList;
import java.util.List;

public class ProductListAdapter extends BaseAdapter{
    private Context ct;
    private LayoutInflater create_inflate;
    private List<ProductBasicEntity> products = new ArrayList<>();

    public ProductListAdapter(Context context){
        ct = context;
        this.create_inflate = LayoutInflater.from(ct);
    }

    public View getView(int position, View v, ViewGroup parent){
        ViewHolder holder;
        // Child lookups happen only when a row is first inflated. Reused rows take their holder
        // back from the tag.
        if (v == null) {
            holder = new ViewHolder();
            v = this.create_inflate.inflate(R.layout.li_product_default, null);

            holder.photo = (ImageView) v.findViewById(R.id.product_item_image);
            holder.name = (TextView)v.findViewById(R.id.product_item_name);

            holder.view = (TextView)v.findViewById(R.id.product_item_view);
            holder.deal = (TextView)v.findViewById(R.id.product_item_deal);
            holder.rating = (TextView)v.findViewById(R.id.product_item_rating);
            holder.status = (TextView)v.findViewById(R.id.product_item_status);
            holder.price_min = (TextView)v.findViewById(R.id.product_item_price_min);
            holder.price_max = (TextView)v.findViewById(R.id.product_item_price_max);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        ProductBasicEntity product = products.get(position);
        holder.photo.setImageResource(R.mipmap.app_icon);  //加载前先填充默认图片
        // The image path is the product category prefix string joined directly to image_thumb,
        // then passed to genImageURL.
        String url = HttpRequestHelper.genImageURL(ct, ct.getString(R.string.api_system_image_cat_product)+product.image_thumb);
        ImageLoader.getInstance().displayImage(url, new ImageViewAware(holder.photo, false));

        holder.name.setText(product.name);

        holder.view.setText(ct.getString(R.string.product_item_view, product.stat_view));
        holder.deal.setText(ct.getString(R.string.product_item_deal, product.stat_deal));
        holder.rating.setText(ct.getString(R.string.product_item_rating, product.rating));
        holder.status.setText(product.translateStatus(ct));

        // "%.1f" rounds to one decimal and uses the default locale, so the separator may be a
        // comma. For example, min_price 12.345 with currency "CNY" gives "CNY 12.3" inside the
        // product_price_min text.
        String min = ct.getString(R.string.product_price_min, product.currency+" "+String.format("%.1f", product.min_price));
        String max = ct.getString(R.string.product_price_max, product.currency+" "+String.format("%.1f", product.max_price));
        holder.price_min.setText(min);
        holder.price_max.setText(max);

        return v;
    }

    public void update(List<ProductBasicEntity> products){
        this.products = products;
        this.notifyDataSetChanged();
    }

    public int getCount(){
        return products.size();
    }

    public ProductBasicEntity getItem(int position){
        return products.get(position);
    }

    public long getItemId(int position){
        // The id is simply the row position.
        return position;
    }

    static class ViewHolder {
        private ImageView photo;
        private TextView name;
        private TextView view, deal, rating, status;
        private TextView price_min, price_max;
    }
}
