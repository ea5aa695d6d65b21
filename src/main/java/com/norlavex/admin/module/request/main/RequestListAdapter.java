/*
 * Renders RequestEntity rows for a ListView, reusing row views through a ViewHolder kept in each
 * row's tag. Each row shows the id, creation and last-response dates, departure, number of days,
 * destination labels and two buttons. The details button opens AudioPlayActivity with a URL built
 * from the server root, the sound API path and the sound key for sound requests, and
 * FormViewActivity with the whole entity for any other type. The response button opens
 * ResponseListActivity with the request id. update swaps in a new list and redraws.
 */
package com.norlavex.admin.module.request.main;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.norlavex.admin.R;
import com.norlavex.admin.entity.request.RequestEntity;
import com.norlavex.admin.module.request.response.ResponseListActivity;
import com.norlavex.admin.service.network.HttpRequestHelper;
import com.norlavex.admin.system.library.view.LabelContainerView;
import com.norlavex.admin.system.library.view.ViewCreator;
import com.norlavex.admin.system.tool.Tool;

import java.util.ArrayList;
import java.util.List;

/**
 * <code>RequestListAdapter</code> defines the adapter to handle
 * request list.
 *
 */
public class RequestListAdapter
        extends BaseAdapter {

    private LayoutInflater create_inflate;
    /**
     * Starts empty, so getCount returns 0 until the first update.
     */
    private List<RequestEntity> requests = new ArrayList<>();
    /**
     * Used to read strings and to start activities from the row buttons.
     */
    private Context ct;

    public RequestListAdapter(Context context){
        this.create_inflate = LayoutInflater.from(context);
        this.ct = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder  holder;
        // Only new rows are inflated and looked up. Recycled rows take their holder back from the
        // tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = create_inflate.inflate(R.layout.li_request_default, null);
            holder.id = (TextView)convertView.findViewById(R.id.request_item_id);
            holder.create_dt = (TextView)convertView.findViewById(R.id.request_item_create_dt);
            holder.last_response = (TextView)convertView.findViewById(R.id.request_item_last_response);
            holder.departure = (TextView)convertView.findViewById(R.id.request_item_departure);
            holder.num_days = (TextView)convertView.findViewById(R.id.request_item_num_days);
            holder.destinations = (LabelContainerView)convertView.findViewById(R.id.request_item_destinations);

            holder.details = (Button)convertView.findViewById(R.id.request_item_details);
            holder.response = (Button)convertView.findViewById(R.id.request_item_response);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Kept final so that the click listeners below capture this row's item. The listeners are
        // set again on each bind, so a recycled row never keeps a previous item.
        final RequestEntity request = requests.get(position);

        holder.id.setText("#" + request.id);
        holder.create_dt.setText(ct.getString(R.string.request_item_create_dt, Tool.parseUpdateDate(ct, request.create_dt)));
        holder.last_response.setText(ct.getString(R.string.request_item_last_response, Tool.parseUpdateDate(ct, request.last_response_dt)));
        // The last-response line is hidden when the request has no response time.
        holder.last_response.setVisibility(request.last_response_dt.length() > 0?View.VISIBLE:View.GONE);
        holder.departure.setText(ct.getString(R.string.request_item_departure, request.departure));
        // A day count of "-1" shows the not-picked text; any other value is formatted as a number
        // of days.
        holder.num_days.setText(ct.getString(R.string.request_item_num_days,
                request.num_days.equals("-1")?
                        ct.getString(R.string.talkie_pick_days_empty) :
                        ct.getString(R.string.request_num_days_post, request.num_days)));

        holder.destinations.setVisibility(request.destinations.size()==0?View.GONE:View.VISIBLE);
        // Clears the labels left by an earlier binding of a recycled row before adding the current
        // destinations.
        holder.destinations.removeAllViewsInLayout();
        for(String loc : request.destinations){
            TextView    tv = ViewCreator.createTextView(ct, ViewCreator.LABEL_BLUE_TV);
            tv.setText(loc);
            holder.destinations.addView(tv);
        }

        // The button label reflects what the details click opens: audio for SOUND requests and the
        // form for any other type.
        holder.details.setText(ct.getString(request.type.equals(RequestEntity.TYPE.SOUND)?
                R.string.request_item_audio :
                R.string.request_item_form));

        holder.details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(request.type.equals(RequestEntity.TYPE.SOUND)) {
                    // The audio URL is the server root, then the sound API path, then the
                    // request's sound key, joined with no separator added.
                    String  url = HttpRequestHelper.getRootHttp(ct) +
                            ct.getString(R.string.api_system_sound_load) + request.sound_key;

                    Intent  intent = new Intent(ct, AudioPlayActivity.class);
                    intent.putExtra(AudioPlayActivity.EXTRA_AUDIO, url);
                    ct.startActivity(intent);
                } else {
                    Intent intent = new Intent(ct, FormViewActivity.class);
                    // The entity goes in as a Serializable extra, which FormViewActivity reads
                    // back with getSerializableExtra.
                    intent.putExtra(FormViewActivity.EXTRA_FROM, request);
                    ct.startActivity(intent);
                }
            }
        });

        holder.response.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent  intent = new Intent(ct, ResponseListActivity.class);
                intent.putExtra(ResponseListActivity.EXTRA_REQUEST_ID, request.id);
                ct.startActivity(intent);
            }
        });

        return convertView;
    }

    /**
     * Keeps a reference to the caller's list without copying it, so later changes to that list
     * show up on the next redraw.
     */
    public void update(List<RequestEntity> requests){
        this.requests = requests;
        notifyDataSetChanged();
    }

    static class ViewHolder{
        private TextView    id,
                            create_dt,
                            last_response,
                            departure,
                            num_days;

        private LabelContainerView destinations;

        private Button  details,
                        response;
    }

    @Override
    public int getCount() { return requests.size(); }

    @Override
    public RequestEntity getItem(int i) {
        return requests.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The item id is simply the row position.
        return i;
    }
}
