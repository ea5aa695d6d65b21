/*
 * Binds SnapshotBasicEntity rows for SnapshotActivity: creation time, product, remarks, a price
 * line and price remarks, each formatted through a string resource. update replaces the whole list
 * and asks the ListView to redraw. Row views are recycled through a ViewHolder stored as the
 * view's tag.
 */
package com.norlavex.admin.module.product.snapshot;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norlavex.admin.R;
import com.norlavex.admin.entity.product.SnapshotBasicEntity;

import java.util.ArrayList;
import java.util.List;

/**
 *  Purpose :
 *      SnapshotListAdapter
 */
public class SnapshotListAdapter extends BaseAdapter
{
    /**
     * Starts empty, so the list shows its empty hint until the first update.
     */
    private List<SnapshotBasicEntity> snapshots;
    private LayoutInflater create_inflate;
    private Context ct;

    public SnapshotListAdapter(Context context)
    {
        snapshots = new ArrayList<>();
        create_inflate = LayoutInflater.from(context);
        ct = context;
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
        // Inflates and caches child views only when the ListView has no recycled row to offer.
        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = create_inflate.inflate(R.layout.li_snapshot_default, null);
            holder.create_dt    = (TextView)convertView.findViewById(R.id.snapshot_item_create_dt);
            holder.product      = (TextView)convertView.findViewById(R.id.snapshot_item_product);
            holder.remarks      = (TextView)convertView.findViewById(R.id.snapshot_item_remarks);
            holder.price        = (TextView)convertView.findViewById(R.id.snapshot_item_price);
            holder.price_remarks= (TextView)convertView.findViewById(R.id.snapshot_item_price_remarks);
            convertView.setTag(holder);
        } else {
            holder= (ViewHolder)convertView.getTag();
        }

        // snapshot entity
        SnapshotBasicEntity snapshot = snapshots.get(position);

        // create_dt
        holder.create_dt.setText(
            ct.getString(
                R.string.response_snapshot_item_create,
                snapshot.create_dt
            )
        );

        // product
        holder.product.setText(snapshot.product);

        // remarks
        holder.remarks.setText(
            ct.getString(
                R.string.request_response_item_remarks,
                snapshot.remarks
            )
        );

        // price
        holder.price.setText(
            ct.getString(
                R.string.request_response_item_price,
                snapshot.price.translatePriceScale(ct) + " "
                    + snapshot.price.translatePriceAverage(ct)
            )
        );

        // price remarks
        holder.price_remarks.setText(
            ct.getString(
                R.string.request_response_item_price_remarks,
                snapshot.price.remarks
            )
        );
        // Every field is rewritten on each call, so a recycled row shows nothing from its previous
        // snapshot. The price line is the price scale and average text joined by one space, then
        // inserted into the price resource string.
        return convertView;
    }

    /**
     * update the list
     * @param snapshots         : List<SnapshotBasicEntity>
     */
    public void update(List<SnapshotBasicEntity> snapshots)
    {
        // The given list becomes the data as is, and notifyDataSetChanged makes the ListView
        // re-read count and rows.
        this.snapshots = snapshots;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return this.snapshots.size();
    }

    @Override
    public SnapshotBasicEntity getItem(int position)
    {
        // SnapshotActivity calls this with the tapped row position to get the snapshot it returns.
        return this.snapshots.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The row position doubles as the ID, because the entities expose no identifier used here.
        return position;
    }

    /**
     * Caches a row's five text views so recycled rows skip findViewById.
     */
    static class ViewHolder
    {
        private TextView create_dt,
                         product,
                         remarks,
                         price,
                         price_remarks;
    }
}
