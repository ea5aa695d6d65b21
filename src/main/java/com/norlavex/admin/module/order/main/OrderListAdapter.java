/*
 * Adapts a list of OrderBasicEntity records to rows of the li_order_default layout, showing
 * status, creation time, order name, document number and price. Rows are recycled through a
 * ViewHolder stored as the view tag, so the findViewById lookups run only when a new row is
 * inflated. update replaces the backing list and asks the attached ListView to redraw.
 */
package com.norlavex.admin.module.order.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norlavex.admin.R;
import com.norlavex.admin.entity.order.OrderBasicEntity;

import java.util.ArrayList;
import java.util.List;

public class OrderListAdapter extends BaseAdapter {

	private LayoutInflater create_inflate;
	private Context ct;

	private List<OrderBasicEntity> orders = new ArrayList<OrderBasicEntity>();

	public OrderListAdapter(Context c) {
		this.create_inflate = LayoutInflater.from(c);
		this.ct = c;
	}

	@Override
	public View getView(int location, View convert_view, ViewGroup parent) {
		ViewHolder holder;
		if (convert_view == null) {
			holder = new ViewHolder();
			convert_view = create_inflate.inflate(R.layout.li_order_default,
					null);

			holder.create_dt = (TextView) convert_view
					.findViewById(R.id.order_item_create);
			holder.status = (TextView) convert_view
					.findViewById(R.id.order_item_status);
			holder.name = (TextView) convert_view
					.findViewById(R.id.order_item_name);
			holder.code = (TextView) convert_view
					.findViewById(R.id.order_item_doc_code);
			holder.price = (TextView) convert_view
					.findViewById(R.id.order_item_price);

			convert_view.setTag(holder);
		} else
			holder = (ViewHolder) convert_view.getTag();

		OrderBasicEntity order = this.orders.get(location);

		// The status label takes both its text and its background resource from the entity, so the
		// two are chosen together for each order.
		holder.status.setText(order.translateStatus(ct));
		holder.status.setBackgroundResource(order.getStatusColor());
		holder.create_dt
				.setText(this.ct.getString(R.string.order_create_time,
						order.create_dt));
		holder.name.setText(order.order_name);
		holder.code.setText(this.ct.getString(R.string.order_list_doc_code,
				order.order_documentno));
		// Currency and amount are joined with a single space; for example, currency USD and price
		// 20 give "USD 20".
		String price = order.order_currency + " " + order.order_price;
		holder.price.setText(price);

		return convert_view;
	}

	public void update(List<OrderBasicEntity> olist) {
		this.orders = olist;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.orders.size();
	}

	@Override
	public OrderBasicEntity getItem(int idx) {
		return this.orders.get(idx);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just list positions, so they do not stay stable across update calls.
		return position;
	}

	static class ViewHolder {
		private TextView create_dt, status, name, code, price;
	}
}
