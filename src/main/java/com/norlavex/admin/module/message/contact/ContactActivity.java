/*
 * Shows the contacts loaded from the private database, with a strip of index letters, and opens
 * conversations. Tapping a contact first looks up a stored "pr" channel for that contact. If none
 * is found (-1), the server is asked to create one; the returned id is saved locally and the room
 * is opened. Menu results lead to search, creating a "cr" channel or joining one by code; create
 * and join responses both build a "cr" channel, save it and enter it. Results from search or a
 * "pr" room reload the list, and the list and index are rebuilt only when compareLists sees a
 * change.
 */
package com.norlavex.admin.module.message.contact;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lannorix.alib.network.JHttpRequestInterface;
import com.lannorix.alib.ui.customize.JToast;
import com.lannorix.alib.utils.PinYin;
import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.norlavex.admin.R;
import com.norlavex.admin.entity.message.ChannelInfoEntity;
import com.norlavex.admin.module.launch.TTApplication;
import com.norlavex.admin.module.message.room.RoomActivity;
import com.norlavex.admin.service.data.sp.TTAdminAccount;
import com.norlavex.admin.service.data.sql.pri.PrivateDbHandler;
import com.norlavex.admin.service.data.sql.pri.PrivateDbRequestTask;
import com.norlavex.admin.service.network.HttpRequestHelper;
import com.norlavex.admin.service.network.JHttpPostRequest;
import com.norlavex.admin.system.library.interfaces.DBRequestInterface;
import com.norlavex.admin.system.library.view.ViewCreator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContactActivity extends Activity implements JHttpRequestInterface, DBRequestInterface {

    private static final String TAG = ContactActivity.class.getSimpleName();

    // Reference Codes
    public static final int CONTACT_CALL_MENU = 1001;
    /**
     * These request codes, together with CONTACT_CALL_MENU, tell onActivityResult which launched
     * screen has returned.
     */
    public static final int CONTACT_ADD_NEW = 1002;
    public static final int CONTACT_ENTER_PR = 1003;

    // components
    private ImageButton btnReturn;
    private ImageButton btnMenu;
    private LinearLayout lvContactIndexContainer;
    private ListView lvContacts;
    private ContactListAdapter lvAdapterContacts;
    private TextView tvEmptyHint;

    // hashing contacts A-Z
    private HashMap<String, Integer> lvContactIndex;

    private TTAdminAccount account;
    /**
     * The list currently shown. It starts empty, so a first load that is also empty counts as
     * unchanged and leaves the adapter untouched.
     */
    private List<ChannelInfoEntity> contacts = new ArrayList<>();
    /**
     * Contact picked by the last tap. The asynchronous API_pr_create response reads it again, so
     * it has to still name that contact when the response arrives.
     */
    private ChannelInfoEntity pickReceiver = new ChannelInfoEntity();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        account = TTAdminAccount.getInstance(this);

        setContentView(R.layout.ac_message_contact);

        initiateViewComponents();

        // Loads asynchronously; the list fills in when onDBRequestTaskCompleted receives
        // LOAD_CONTACTS.
        refreshData();
    }

    private void initiateViewComponents() {

        btnReturn = (ImageButton) findViewById(R.id.message_contact_return);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ContactActivity.this.finish();
            }
        });

        btnMenu = (ImageButton) findViewById(R.id.message_contact_menu);
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ContactActivity.this, ContactMenuActivity.class);
                // The menu reports the chosen action back through onActivityResult under
                // CONTACT_CALL_MENU.
                startActivityForResult(intent, CONTACT_CALL_MENU);
            }
        });

        lvContactIndexContainer = (LinearLayout) findViewById(R.id.message_contact_index);

        lvContacts = (ListView) findViewById(R.id.message_contact_list);
        tvEmptyHint = (TextView) findViewById(R.id.message_contact_list_empty_hint);
        lvAdapterContacts = new ContactListAdapter(this);
        // The hint is shown in place of the list whenever the adapter is empty.
        lvContacts.setEmptyView(tvEmptyHint);
        lvContacts.setAdapter(lvAdapterContacts);
        lvContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                initiateMessagePR(position);
            }
        });
    }

    private void refreshData() {
        PrivateDbRequestTask dbTask = new PrivateDbRequestTask(this, this, PrivateDbRequestTask.LOAD_CONTACTS, "");
        dbTask.execute();
    }

    private void setContactIndexList() {
        // Both the views and the map are rebuilt from scratch, so letters from an earlier list do
        // not remain.
        lvContactIndexContainer.removeAllViewsInLayout();
        // LinkedHashMap keeps letters in the order they first appear in the adapter, which is the
        // order of the strip.
        lvContactIndex = new LinkedHashMap<>();
        for (int i = 0; i < lvAdapterContacts.getCount(); i++) {
            ChannelInfoEntity contact = lvAdapterContacts.getItem(i);
            String index = PinYin.getPinYinHeadChar(contact.topic.substring(0, 1)).toUpperCase();
            // Only the first position for each letter is kept. Example: head letters A, B, B at
            // positions 0, 1, 2 give A→0 and B→1.
            if (lvContactIndex.get(index) == null) {
                lvContactIndex.put(index, i);
            }
        }
        List<String> indexList = new ArrayList<String>(lvContactIndex.keySet());
        for (String index : indexList) {
            TextView tv = ViewCreator.createTextView(this, ViewCreator.LABEL_INDEX);
            tv.setText(index);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TextView selectedIndex = (TextView) view;
                    // Looks up the tapped letter's first position and scrolls the list there.
                    lvContacts.setSelection(lvContactIndex.get(selectedIndex.getText()));
                }
            });
            lvContactIndexContainer.addView(tv);
        }
    }

    private void initiateMessagePR(int position) {
        pickReceiver = lvAdapterContacts.getContact(position);
        PrivateDbHandler db = new PrivateDbHandler(account.getID());
        // -1 means no "pr" channel is stored for this contact yet, which sends the request to the
        // server instead.
        int channelID = db.getPRChannel(this, pickReceiver.id);
        if (channelID != -1) {
            enterMessagePR(channelID);
        } else {
            HashMap<String, Object> data = new HashMap<>();
            data.put("receiver", pickReceiver.id);
            String url = HttpRequestHelper.genURL(this, R.string.api_message_pr_initiate);
            Map<String, String> params = HttpRequestHelper.genParams(this, data, true);
            // The last argument is a progress message, unlike the empty one used for the
            // background channel fetch.
            JHttpPostRequest request = new JHttpPostRequest(this, this, "API_pr_create", url, params, getString(R.string.msg_request));
            request.execute(TTApplication.getInstance());
        }
    }

    private void enterMessagePR(int channelID) {
        // Builds the channel locally from the picked contact's topic and code plus the given id,
        // so no channel record has to be loaded.
        ChannelInfoEntity channel = new ChannelInfoEntity();
        channel.id = channelID;
        channel.type = "pr";
        channel.topic = pickReceiver.topic;
        channel.code = pickReceiver.code;
        Intent intent = new Intent(this, RoomActivity.class);
        intent.putExtra(RoomActivity.EXTRA_CHANNEL_INFO, channel);
        startActivityForResult(intent, CONTACT_ENTER_PR);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //点击菜单
        if (requestCode == CONTACT_CALL_MENU && resultCode == RESULT_OK && data != null) {
            // The -1 default matches no case, so a result without an action does nothing.
            int action = data.getIntExtra("menu_action", -1);
            switch (action) {
                case ContactMenuActivity.MENU_SEARCH:
                    Intent intent = new Intent(this, ContactSearchActivity.class);
                    startActivityForResult(intent, CONTACT_ADD_NEW);
                    break;
                case ContactMenuActivity.MENU_CREATE_CR:
                    String topic = data.getStringExtra("create_cr_topic");
                    createCR(topic);
                    break;
                case ContactMenuActivity.MENU_JOIN_CR:
                    String code = data.getStringExtra("join_cr_code");
                    joinCR(code);
                    break;
            }
        }
        //返回联系人
        if (requestCode == CONTACT_ADD_NEW && resultCode == RESULT_OK) {
            // Reloads the list after returning from search, where new contacts may have been
            // added.
            refreshData();
        }
        //返回消息
        if (requestCode == CONTACT_ENTER_PR && resultCode == RESULT_OK) {
            refreshData();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The hardware menu key opens the same menu as the on-screen button.
            btnMenu.performClick();
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    private void createCR(String topic) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("topic", topic);
        String url = HttpRequestHelper.genURL(this, R.string.api_message_cr_create);
        Map<String, String> params = HttpRequestHelper.genParams(this, data, true);
        JHttpPostRequest request = new JHttpPostRequest(this, this, "API_cr_create", url, params, getString(R.string.msg_request));
        request.execute(TTApplication.getInstance());
    }

    private void joinCR(String code) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("code", code);
        String url = HttpRequestHelper.genURL(this, R.string.api_message_cr_join);
        Map<String, String> params = HttpRequestHelper.genParams(this, data, true);
        JHttpPostRequest request = new JHttpPostRequest(this, this, "API_cr_join", url, params, getString(R.string.msg_request));
        request.execute(TTApplication.getInstance());
    }

    private void enterCR(ChannelInfoEntity channel) {
        Intent intent = new Intent(this, RoomActivity.class);
        intent.putExtra(RoomActivity.EXTRA_CHANNEL_INFO, channel);
        startActivity(intent);
    }

    //
    // DB interface
    //

    @Override
    public void onDBRequestTaskCompleted(int identify, List<?> list) {
        switch (identify) {
            case PrivateDbRequestTask.LOAD_CONTACTS:
                // The list is cast to ChannelInfoEntity for the LOAD_CONTACTS identifier. The
                // adapter and index are updated only when compareLists returns false.
                if (!compareLists(contacts,  (List<ChannelInfoEntity>)list)) {
                    contacts = (List<ChannelInfoEntity>) list;
                    lvAdapterContacts.update(contacts);
                    // Must run after the adapter update, because the index reads its positions
                    // from the adapter.
                    setContactIndexList();
                }
                break;
        }
    }

    /**
     * Returns false when the sizes differ or when any position's image or topic fails the != test.
     * Otherwise it returns true, and two empty lists count as equal.
     */
    private boolean compareLists(List<ChannelInfoEntity> l1, List<ChannelInfoEntity> l2) {
        if (l1.size() == l2.size()) {
            for (int i = 0; i < l1.size(); i++) {
                ChannelInfoEntity o1 = l1.get(i);
                ChannelInfoEntity o2 = l2.get(i);
                if (o1.image != o2.image || o1.topic != o2.topic) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    // http interface

    @Override
    public void onJHttpRequestSuccess(String identifier, Object jsonData) {
        switch (identifier) {
            case "API_pr_create":
                // A missing "channel" field gives -1, and that value is still stored and used to
                // open the room.
                int channelID = new JSimpleJSONObject(jsonData.toString()).getInteger("channel", -1);
                //insert into sqlite
                PrivateDbHandler db1 = new PrivateDbHandler(account.getID());
                // Saving the mapping lets the next tap on this contact open the room directly
                // instead of asking the server again.
                db1.insertPRChannel(this, pickReceiver.id, channelID);
                //enter the conversation
                enterMessagePR(channelID);
                break;
            // Create and join share one path because both responses carry the channel, code and
            // topic.
            case "API_cr_create":
            case "API_cr_join":
                JSimpleJSONObject joinResult = new JSimpleJSONObject(jsonData.toString());
                ChannelInfoEntity channel = new ChannelInfoEntity();
                channel.type = "cr";
                channel.id = joinResult.getInteger("channel", -1);
                channel.code = joinResult.getString("code", "");
                channel.topic = joinResult.getString("topic", "");
                //insert into sqlite
                PrivateDbHandler db2 = new PrivateDbHandler(account.getID());
                db2.insertCRChannel(this, channel.id, channel.topic, channel.code);
                //enter the conversation
                enterCR(channel);
                break;
        }
    }

    @Override
    public void onJHttpRequestFailed(String identifier, int errorCode) {
        // An empty translated message means no toast is shown.
        String errorMsg = HttpRequestHelper.translateErrorCode(this, identifier, errorCode);
        if (errorMsg.length() > 0) {
            JToast.customize(this, errorMsg, R.mipmap.icon_toast, JToast.DFT_SHORT);
        }
    }

}
