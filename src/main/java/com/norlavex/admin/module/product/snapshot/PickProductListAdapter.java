/*
 * Backs each product list in PickProductActivity. It holds a list of ProductBasicEntity that
 * update replaces wholesale and then signals the ListView to redraw. getView binds one row with a
 * thumbnail, name, status and min/max price, and reuses row views through a ViewHolder kept as the
 * view's tag.
 */
package com.norlavex.admin.module.product.snapshot;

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

/**
 *  Purpose :
 *      PickProductListAdapter
 */
public class PickProductListAdapter extends BaseAdapter
{
    /**
     * Starts as an empty list, so getCount is 0 and the empty hint shows until the first update.
     */
    private List<ProductBasicEntity> products;
    private LayoutInflater create_inflate;
    private Context ct;

    public PickProductListAdapter(Context context)
    {
        products = new ArrayList<>();
        ct = context;
        create_inflate = LayoutInflater.from(context);
    }

    /**
     * get view
     * @param position      : int
     * @param convertView   : View
     * @param parent        : ViewGroup
     * @return :            : View
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        // A new row is inflated only when the ListView offers no recycled view. Its child views
        // are looked up once and cached in the holder.
        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = create_inflate.inflate(R.layout.li_product_pick, null);
            holder.photo        = (ImageView)convertView.findViewById(R.id.product_item_image);
            holder.name         = (TextView)convertView.findViewById(R.id.product_item_name);
            holder.status       = (TextView)convertView.findViewById(R.id.product_item_status);
            holder.price_min    = (TextView)convertView.findViewById(R.id.product_item_price_min);
            holder.price_max    = (TextView)convertView.findViewById(R.id.product_item_price_max);
            convertView.setTag(holder);
        } else {
            holder= (ViewHolder)convertView.getTag();
        }

        // basic data
        ProductBasicEntity product = products.get(position);

        // image
        holder.photo.setImageResource(R.mipmap.app_icon);
        // The placeholder icon set just above clears any image left from the product this recycled
        // row showed before, until the thumbnail loads. The thumbnail URL is the product image
        // category string followed by product.image_thumb.
        String url = HttpRequestHelper.genImageURL(
            ct,
            ct.getString(R.string.api_system_image_cat_product) + product.image_thumb
        );
        ImageLoader.getInstance().displayImage(
            url,
            new ImageViewAware(holder.photo, false)
        );

        // name
        holder.name.setText(product.name);

        // status
        holder.status.setText(product.translateStatus(ct));

        // price(min & max)
        String max, min;
        // Each price is the currency, a space and the amount rounded to one decimal. For example,
        // currency "X" with min_price 12.345 gives "X 12.3", which is then inserted into the
        // min-price resource string.
        min         = ct.getString(
            R.string.product_price_min,
            product.currency + " " + String.format("%.1f", product.min_price)
        );
        max         = ct.getString(
            R.string.product_price_max,
            product.currency + " " + String.format("%.1f", product.max_price)
        );
        holder.price_min.setText(min);
        holder.price_max.setText(max);

        return convertView;
    }

    /**
     * update the list
     * @param products          : List<ProductBasicEntity>
     */
    public void update(List<ProductBasicEntity> products)
    {
        // The given list becomes the data as is, and notifyDataSetChanged makes the ListView
        // re-query getCount and getView.
        this.products = products;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return this.products.size();
    }

    @Override
    public ProductBasicEntity getItem(int position)
    {
        // PickProductActivity calls this with the tapped row position to get the entity it passes
        // on.
        return this.products.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The row position doubles as the ID, because the entities expose no identifier used here.
        return position;
    }

    /**
     * Caches a row's child views so recycled rows skip findViewById.
     */
    static class ViewHolder
    {
        private ImageView photo;

        private TextView  name,
                          status,
                          price_min, price_max;
    }
}
