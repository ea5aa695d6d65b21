/*
 * Binds ResponseEntity objects to ListView rows, reusing rows through a ViewHolder stored as the
 * view's tag. Callers replace the data with update, which tells the list to redraw; getView then
 * fills in the date, acceptance status, message, product name, remarks and the first price tier of
 * each response's snapshot.
 */
package com.norlavex.admin.module.request.response;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norlavex.admin.R;
import com.norlavex.admin.entity.request.ResponseEntity;
import com.norlavex.admin.entity.tour.TourPriceEntity;
import com.norlavex.admin.system.tool.Tool;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for ResponseList
 */
public class ResponseListAdapter extends BaseAdapter {

  // Content holding
  private List<ResponseEntity> responses = new ArrayList<ResponseEntity>();

  // Inflating components
  private LayoutInflater create_inflate;
  /**
   * Kept for the string and colour lookups in getView.
   */
  private Context ct;

  public ResponseListAdapter(Context context) {
    this.create_inflate = LayoutInflater.from(context);
    ct = context;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    ViewHolder holder;

    // A new row is inflated once and its TextViews are cached in the holder; recycled rows reuse
    // the cached holder, so every field must be set again on each call.
    if (convertView == null) {
      holder = new ViewHolder();
      convertView = create_inflate.inflate(R.layout.li_request_response, null);
      holder.create_dt = (TextView) convertView.findViewById(R.id.response_item_create_dt);
      holder.status = (TextView) convertView.findViewById(R.id.response_item_status);
      holder.text = (TextView) convertView.findViewById(R.id.response_item_txt);
      holder.product = (TextView) convertView.findViewById(R.id.response_item_product);
      holder.remarks = (TextView) convertView.findViewById(R.id.response_item_remarks);
      holder.price = (TextView) convertView.findViewById(R.id.response_item_price);
      holder.price_remarks =
          (TextView) convertView.findViewById(R.id.response_item_price_remarks);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }
    ResponseEntity response = responses.get(position);

    // Set Content
    // - Header
    holder.create_dt.setText(ct.getString(R.string.request_response_item_create,
        Tool.parseUpdateDate(ct, response.create_dt)));
    // Any accepted value above zero counts as accepted and uses the okay colour; zero or less
    // shows the not-accepted text in the info colour.
    holder.status
        .setText(ct.getString(response.accepted > 0 ? R.string.request_response_item_accepted
            : R.string.request_response_item_accept_n));
    holder.status.setTextColor(ct.getResources().getColor(
        response.accepted > 0 ? R.color.app_okay : R.color.app_info));
    holder.text.setText(ct.getString(R.string.request_response_item_text,
        response.text));
    // - Content
    holder.product.setText(response.snapshot.tour.name);
    holder.remarks.setText(ct.getString(R.string.request_response_item_remarks,
        response.snapshot.remarks));
    List<TourPriceEntity> prices = response.snapshot.tour.prices;
    // Only the first price tier is shown; with three tiers, for example, only prices.get(0) is
    // displayed.
    if (prices.size() > 0) {
      TourPriceEntity price = prices.get(0);
      holder.price.setText(ct.getString(R.string.request_response_item_price,
          price.translatePriceScale(ct) + " " + price.translatePriceAverage(ct)));
      holder.price_remarks.setText(ct.getString(
          R.string.request_response_item_price_remarks, price.remarks));
    } else {
      // Clear price texts left over from a recycled row
      holder.price.setText("");
      holder.price_remarks.setText("");
    }

    return convertView;
  }

  /**
   * Update the adapter content list
   */
  public void update(List<ResponseEntity> responses) {
    // Keeps a reference to the caller's list instead of copying it.
    this.responses = responses;
    notifyDataSetChanged();
  }


  @Override
  public int getCount() {
    // A null list passed to update counts as empty.
    return responses == null ? 0 : responses.size();
  }

  @Override
  public ResponseEntity getItem(int position) {
    return responses.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Row ids are just positions, so they do not stay stable across updates.
    return position;
  }

  static class ViewHolder {
    private TextView create_dt;
    private TextView status;
    private TextView text;
    private TextView product;
    private TextView price;
    private TextView price_remarks;
    private TextView remarks;
  }

}
