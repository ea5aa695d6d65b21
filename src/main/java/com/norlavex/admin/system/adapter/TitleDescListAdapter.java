package com.norlavex.admin.system.adapter;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norlavex.admin.R;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter of two-line rows: each pair shows <code>first</code> as the title and
 * <code>second</code> as the description below it.
 */
public class TitleDescListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<Pair<String, String>> items = new ArrayList<>();

    public TitleDescListAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the rows with the given pairs.
     */
    public void update(List<Pair<String, String>> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Pair<String, String> getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.li_system_title_desc, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.system_title_desc_title);
            holder.desc = (TextView) convertView.findViewById(R.id.system_title_desc_desc);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Pair<String, String> item = items.get(position);
        holder.title.setText(item.first);
        holder.desc.setText(item.second);

        return convertView;
    }

    private static class ViewHolder {
        private TextView title;
        private TextView desc;
    }
}
