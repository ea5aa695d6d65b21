/*
 * Shows the user's message channels. On first creation it builds the list with a
 * ChannelListAdapter, opens the contact screen from a button, and starts a LOAD_CHANNELS database
 * task whose result returns through onDBRequestTaskCompleted. The adapter is updated only when the
 * new result differs from the held list by size, last message id or unread flag. refresh repeats
 * the load while the fragment is attached, and tapping a row opens that channel's room.
 */
package com.norlavex.admin.module.message.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.norlavex.admin.R;
import com.norlavex.admin.entity.message.ChannelEntity;
import com.norlavex.admin.module.message.contact.ContactActivity;
import com.norlavex.admin.module.message.room.RoomActivity;
import com.norlavex.admin.service.data.sql.pri.PrivateDbRequestTask;
import com.norlavex.admin.system.library.interfaces.DBRequestInterface;

import java.util.ArrayList;
import java.util.List;

public class MessageFragment extends Fragment implements DBRequestInterface {

    private List<ChannelEntity> channels = new ArrayList<>();
    private ChannelEntity pickChannel = new ChannelEntity();

    private ListView lvChannels;
    private ChannelListAdapter lvAdapterChannel;
    private TextView tvEmptyHint;
    private ImageButton btnContact;

    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        // The inflated view is kept across calls, so listener setup and the initial load happen
        // only once per fragment instance.
        if(view != null) {
            return view;
        }
        view = inflater.inflate(R.layout.ac_message_main, container, false);

        btnContact = (ImageButton) view.findViewById(R.id.message_main_contact);
        btnContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ContactActivity.class);
                startActivity(intent);
            }
        });

        lvChannels = (ListView) view.findViewById(R.id.message_main_list);
        lvAdapterChannel = new ChannelListAdapter(getActivity());
        tvEmptyHint = (TextView) view.findViewById(R.id.message_main_empty_hint);
        lvChannels.setEmptyView(tvEmptyHint);
        lvChannels.setAdapter(lvAdapterChannel);
        lvChannels.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
                enterChannelRoom(index);
            }
        });

        PrivateDbRequestTask dbTask = new PrivateDbRequestTask(getActivity(), this,
                PrivateDbRequestTask.LOAD_CHANNELS, getString(R.string.msg_request));
        dbTask.execute();

        return view;
    }

    private void enterChannelRoom(int index) {
        // Reads from the adapter rather than the channels field, because row positions follow the
        // adapter's sorted order.
        pickChannel = lvAdapterChannel.getChannel(index);

        Intent intent = new Intent(getActivity(), RoomActivity.class);
        intent.putExtra(RoomActivity.EXTRA_CHANNEL_INFO, pickChannel.sender);
        // Started through the host activity, so the result with request code 1003 arrives in the
        // activity's onActivityResult, not in this fragment.
        getActivity().startActivityForResult(intent, 1003);
    }

    public void refresh() {
        // No task is started without an attached activity. Unlike the first load, this one passes
        // an empty message string.
        if(getActivity() != null) {
            PrivateDbRequestTask dbTask = new PrivateDbRequestTask(getActivity(), this, PrivateDbRequestTask.LOAD_CHANNELS, "");
            dbTask.execute();
        }
    }

    @Override
    public void onDBRequestTaskCompleted(int requestID, List<?> resultList) {
        if(requestID == PrivateDbRequestTask.LOAD_CHANNELS) {
            // The adapter sorts this same list object in place, so the next comparison sees the
            // old channels in display order.
            if(!compareLists(channels, (List<ChannelEntity>) resultList)) {
                channels = (List<ChannelEntity>) resultList;
                lvAdapterChannel.update(channels);
            }
        }
    }

    /**
     * Returns true only when both lists have the same size and every position matches on last
     * message id and unread flag. For example, two lists of three channels where only the third's
     * unread flag differs return false, which triggers an update.
     */
    private boolean compareLists(List<ChannelEntity> l1, List<ChannelEntity> l2) {
        boolean compare = false;
        if(l1.size() == l2.size()) {
            compare = true;
            for(int i=0; i<l1.size(); i++) {
                ChannelEntity o1 = l1.get(i);
                ChannelEntity o2 = l2.get(i);
                if(o1.lastMsg.id != o2.lastMsg.id) {
                    compare = false;
                    break;
                }
                if(o1.sender.unread != o2.sender.unread) {
                    compare = false;
                    break;
                }
            }
        }
        return compare;
    }
}
