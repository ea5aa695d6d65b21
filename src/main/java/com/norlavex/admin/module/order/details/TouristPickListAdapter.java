/*
 * Adapts a list of TouristEntity records to rows built from the li_tourist_pick layout, each
 * showing the full name, ID type and ID number. The list starts empty. update swaps in a new list
 * and triggers a redraw, and getView, getCount and getItem all read that same list by position.
 */
package com.norlavex.admin.module.order.details;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norlavex.admin.R;
import com.norlavex.admin.entity.order.TouristEntity;

import java.util.ArrayList;
import java.util.List;

public class TouristPickListAdapter extends BaseAdapter {
	private LayoutInflater create_inflate;
	private Context ct;

	private List<TouristEntity> tourists = new ArrayList<TouristEntity>();

	public TouristPickListAdapter(Context c) {
		this.ct = c;
		this.create_inflate = LayoutInflater.from(ct);
	}

	@Override
	public View getView(int location, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = create_inflate.inflate(R.layout.li_tourist_pick, null);

			holder.tvName = (TextView) convertView
					.findViewById(R.id.tourist_pick_listitem_name);
			holder.tvIDType = (TextView) convertView
					.findViewById(R.id.tourist_pick_listitem_idtype);
			holder.tvIDNo = (TextView) convertView
					.findViewById(R.id.tourist_pick_listitem_idno);

			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		// location must be within the current list, whose size getCount reports. The name is shown
		// as surname, a space, then firstname.
		TouristEntity tourist = tourists.get(location);
		holder.tvName.setText(tourist.surname + " " + tourist.firstname);
		holder.tvIDType.setText(tourist.idtype);
		holder.tvIDNo.setText(tourist.idno);

		return convertView;
	}

	/**
	 * Keeps a reference to the caller's list rather than copying it, then notifies the ListView so
	 * it re-reads getCount and rebinds the visible rows.
	 */
	public void update(List<TouristEntity> tlist) {
		this.tourists = tlist;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.tourists.size();
	}

	@Override
	public TouristEntity getItem(int pos) {
		return this.tourists.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	static class ViewHolder {
		private TextView tvName;
		private TextView tvIDType;
		private TextView tvIDNo;
	}
}
