/*
 * Runs the chat room for one message channel, which must be passed in as a serialized
 * ChannelInfoEntity under EXTRA_CHANNEL_INFO. Stored messages are read from the account's private
 * database in pages of MESSAGE_BATCH_LOAD as the user scrolls up. A self-reposting task on the
 * main-thread handler asks the server for new messages every 30 seconds, and a broadcast receiver
 * adds pushed message IDs while the screen is resumed; both write into the same list adapter.
 * Outgoing text, uploaded pictures (sent as a marker text), emoji spans, menu actions and the
 * private-to-group channel conversion all go out as HTTP requests whose replies return to
 * onJHttpRequestSuccess, where an identifier string chooses the branch. The channel entity is
 * shared state: the server's channel-info reply overwrites its topic, code and type, which later
 * handlers read.
 */
package com.norlavex.admin.module.message.room;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.lannorix.alib.network.JHttpRequestInterface;
import com.lannorix.alib.ui.customize.JToast;
import com.lannorix.alib.utils.data.JSimpleJSONArray;
import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.norlavex.admin.R;
import com.norlavex.admin.entity.message.ChannelInfoEntity;
import com.norlavex.admin.entity.message.EmojiEntity;
import com.norlavex.admin.entity.message.MessageEntity;
import com.norlavex.admin.module.launch.TTApplication;
import com.norlavex.admin.module.order.create.CreateOrderActivity;
import com.norlavex.admin.module.product.snapshot.PickProductActivity;
import com.norlavex.admin.service.data.sp.TTAdminAccount;
import com.norlavex.admin.service.data.sp.TTAdminSP;
import com.norlavex.admin.service.data.sql.pri.PrivateDbHandler;
import com.norlavex.admin.service.network.HttpRequestHelper;
import com.norlavex.admin.service.network.JHttpPostRequest;
import com.norlavex.admin.service.notification.MessageReceiver;
import com.norlavex.admin.service.share.SocialShareHelper;
import com.norlavex.admin.service.share.SocialShareManager;
import com.norlavex.admin.service.sync.KeepAliveService;
import com.norlavex.admin.system.library.interfaces.MessageInterface;
import com.norlavex.admin.system.tool.Tool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own callback for HTTP replies, for message IDs from MessageReceiver and for
 * Weibo share responses. Each request passes this as its listener, and the identifier string given
 * to the request selects the branch in onJHttpRequestSuccess.
 */
public class RoomActivity extends FragmentActivity
        implements JHttpRequestInterface, MessageInterface, IWeiboHandler.Response{
    private final static String TAG = "TT-ChatRoom";
    /**
     * Request code for RoomMenuActivity; the chosen action comes back as the "menu_action" extra
     * in onActivityResult.
     */
    public final static int CHANNEL_CALL_MENU = 1001;
    public static final String EXTRA_CHANNEL_INFO = "channel_info";
    public static final int CHANNEL_PICK_PIC = 1011;
    /**
     * Matched in onActivityResult, where the returned "snapshot_version" is appended to a
     * localized prefix and sent as an ordinary text message.
     */
    public static final int CHANNEL_VIEW_SNAPSHOT = 1012;
    /**
     * Page size for every database read: the first load uses offset 0, and each scroll-to-top load
     * uses the number of rows already shown as its offset.
     */
    public final static int MESSAGE_BATCH_LOAD = 20;

    /**
     * 导航栏按钮区域
     */
    private ImageButton btnReturn;
    private ImageButton btnMenu;
    private ImageButton btnOrderCheck;

    /**
     * 频道信息与表情选择
     */
    private ChannelInfoEntity channel;
    private TextView tvReceiver;
    /**
     * Parsed from assets/emoji.xml; the emoji grid's click handler reads this list by grid
     * position.
     */
    private List<EmojiEntity> emojis;
    private ImageButton ivPickEmojiBtn;
    private GridView layoutEmoji;

    /**
     * 聊天内容列表
     */
    private ListView lvMessage;
    private RoomMsgListAdapter lvAdapterMessage;

    /**
     * 输入栏
     */
    private EditText etInputMsg;
    private Button btnSendMsg;

    /**
     * 邀请码展示模块
     */
    private LinearLayout layoutCRInvitePanel;
    private TextView tvCRInviteCode;
    private FrameLayout btnCRInviteCodeCopy;
    private ImageButton btnCRInviteClose;

    private LinearLayout btnShareWeChat;
    private LinearLayout btnShareMM;
    private LinearLayout btnShareSina;
    private LinearLayout btnShareQQ;
    private LinearLayout layoutSharePanel;

    /**
     * 服务器消息拉取
     */
    private FetchMsgTask fetchMsgTask;
    /**
     * Created during activity construction on the main thread, so the polling task runs on the UI
     * thread.
     */
    private Handler handler = new Handler();

    /**
     * 消息接收器
     */
    private MessageReceiver messageReceiver;

    /**
     * 拍照／图片／本地数据
     */
    private PrivateDbHandler db;
    private TTAdminAccount account;
    private TTAdminSP sp;
    /**
     * Set only after a picked image has been scaled and written as PNG; sendPic uploads whatever
     * file this holds.
     */
    private File sendPicFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no channel there is nothing to show, so the activity finishes before any layout or
        // field is set; onDestroy's check on sp covers this path.
        if(!getIntent().hasExtra(EXTRA_CHANNEL_INFO)){
            finish();
        } else {
            channel = (ChannelInfoEntity)getIntent().getSerializableExtra(EXTRA_CHANNEL_INFO);
            account = TTAdminAccount.getInstance(this);
            sp = new TTAdminSP(this);
            // Marks this channel as the active one. onDestroy clears the mark only if it still
            // holds this id, so a room that has since written its own id keeps it.
            sp.setInt( TTAdminSP.TT_CHANNEL_ACTIVE, channel.id );

            setContentView(R.layout.ac_message_room);

            /*************************************************************
             * 初始化本地数据所需要的DB HANDLER
             */
            db = new PrivateDbHandler(account.getID());
            // Clears any notification shown for this channel now that its room is open.
            db.clearNotification(this, channel.id); // clear the notification

            /*
             * 初始化相关的组件View，并向服务器获取当前渠道的信息
             */
            initiateViewComponents();
            // The reply to this request only refreshes views, so the views must be built first.
            // Until the reply arrives, the screen shows the topic and code from the intent.
            fetchChannelInfo();


            /**
             * 启动服务器拉取流程
             * 拉取消息成功后，需要在对应的LIST ADAPTER中进行新增，以及在DB中INSERT
             */
            fetchMsgTask = new FetchMsgTask();
            // post runs the first fetch after onCreate returns; from then on, FetchMsgTask
            // reschedules itself.
            handler.post(fetchMsgTask);
        }
    }


    /**
     * Builds the header buttons, then the invite panel, input bar and emoji grid.
     * fillDataIntoViews runs last because it writes into tvReceiver and tvCRInviteCode. The
     * input-bar listeners refer to layoutEmoji, which is assigned later in initEmojiGridView; this
     * works because those listeners fire only after setup.
     */
    private void initiateViewComponents(){
        /**
         * 按钮区域。按钮点击回调
         */
        tvReceiver = (TextView)findViewById(R.id.message_channel_room_receiver);

        btnReturn = (ImageButton)findViewById(R.id.message_channel_room_return);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves with RESULT_OK and an empty intent, the same result the back key produces
                // in onKeyDown.
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        btnMenu = (ImageButton)findViewById(R.id.message_channel_room_menu);
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu's choice returns through onActivityResult under CHANNEL_CALL_MENU,
                // where each menu_action value selects an action.
                Intent in = new Intent(RoomActivity.this, RoomMenuActivity.class);
                in.putExtra( "channel_type", channel.type );
                startActivityForResult(in, CHANNEL_CALL_MENU);
            }
        });

        btnOrderCheck = (ImageButton)findViewById(R.id.message_channel_room_check_order);
        btnOrderCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the same screen with the same extra as the MENU_CHECK_DEAL menu action.
                Intent in = new Intent(RoomActivity.this, OrderListActivity.class);
                in.putExtra( "order_channel", channel.id );
                startActivity(in);
            }
        });

        /**
         * 邀请码面板与分享组件
         */
        initiateInvitePanel();

        /**
         * 消息输入栏／消息列表区域
         */
        initiateMsgInputBar();

        /**
         * 表情表格
         */
        initEmojiGridView();

        /**
         * 填充频道标题与邀请码
         */
        fillDataIntoViews();
    }

    private void initiateMsgInputBar(){
        lvMessage = (ListView)findViewById(R.id.message_channel_room_msg_list);

        /**
         * 加载初始化的消息数据
         */
        lvAdapterMessage = new RoomMsgListAdapter(RoomActivity.this, this.loadMessagesFromDB(0));
        // The first page is read at offset 0, so at most MESSAGE_BATCH_LOAD rows are loaded.
        // Selecting count-1 opens the list on its last row; later pages arrive through the scroll
        // listener.
        lvMessage.setAdapter(lvAdapterMessage);
        lvMessage.setSelection(lvAdapterMessage.getCount()-1);
        lvMessage.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // 点击消息时关闭键盘
                Tool.closeSoftKeyboard(RoomActivity.this, view);
                // Tapping any message row closes the soft keyboard and hides the emoji grid,
                // giving the list the full screen again.
                if( layoutEmoji.getVisibility() == View.VISIBLE ){
                    layoutEmoji.setVisibility( View.GONE );
                }
            }
        });

        /**
         * 监听上拉事件，以便实现动态的数据加载
         */
        lvMessage.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // The adapter's async work is turned off while the list moves. When scrolling
                // stops it is turned back on and the list is redrawn, so rows passed over during
                // the scroll are refreshed.
                if( scrollState == SCROLL_STATE_IDLE ){
                    lvAdapterMessage.enableAsyncTask();
                    lvAdapterMessage.notifyDataSetChanged();

                    // Older pages load only when scrolling stops with row 0 visible. The offset
                    // equals the current row count: with 20 rows shown, offset 20 asks the
                    // database for the next 20.
                    if( absListView.getFirstVisiblePosition() == 0 ){
                        int prevCount = lvAdapterMessage.getCount();

                        // 加载之前的消息
                        List<MessageEntity> msgs = RoomActivity.this.loadMessagesFromDB(prevCount);
                        // An empty page means there is nothing older, and the list is left as it
                        // is; each later stop at the top runs the query again.
                        if( msgs.size() > 0 ){
                            /**
                             * 插入更早的消息，并保持当前的可视位置
                             */
                            lvAdapterMessage.insert(msgs);
                            // When the batch lands ahead of the existing rows, index msgs.size()
                            // is the row that was on top before the insert. For example, after 20
                            // older rows are added, the old first row is now at index 20 and stays
                            // in view.
                            lvMessage.setSelection( msgs.size() );
                        }
                    }
                } else {
                    lvAdapterMessage.disableAsyncTask();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        /**
         * 输入栏以及子组件交互
         */
        etInputMsg = (EditText)findViewById(R.id.message_channel_room_input);
        // The focus listener below does not fire when the field already has focus, so this click
        // listener covers a tap on a focused field and still hides the emoji grid.
        etInputMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( layoutEmoji.getVisibility() == View.VISIBLE ){
                    layoutEmoji.setVisibility( View.GONE );
                }
            }
        });

        etInputMsg.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if( hasFocus && layoutEmoji.getVisibility() == View.VISIBLE ){
                    layoutEmoji.setVisibility( View.GONE );
                }
            }
        });

        btnSendMsg = (Button)findViewById(R.id.message_channel_room_send);
        btnSendMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The raw text is sent; sendMessage ignores an empty string. The field is cleared
                // only in the API_send_msg success branch, so the text stays in place when a send
                // fails.
                String msg = etInputMsg.getText().toString();
                sendMessage(msg);
            }
        });

        ivPickEmojiBtn = (ImageButton)findViewById(R.id.message_channel_room_pick_emoji);
        ivPickEmojiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is closed only when the grid is about to open; closing the grid
                // leaves the keyboard alone.
                if( layoutEmoji.getVisibility() != View.VISIBLE ){
                    // 代表是要进行切换表情的，应该要关闭系统内置的键盘
                    Tool.closeSoftKeyboard(RoomActivity.this, getCurrentFocus());
                }

                // 表情／系统之间进行切换
                layoutEmoji.setVisibility( (layoutEmoji.getVisibility()==View.VISIBLE)?View.GONE:View.VISIBLE );
            }
        });
    }

    private void initiateInvitePanel(){
        layoutCRInvitePanel = (LinearLayout)findViewById(R.id.message_channel_room_cr_invite_panel);
        tvCRInviteCode = (TextView)findViewById(R.id.message_channel_room_cr_invite_code);
        btnCRInviteCodeCopy = (FrameLayout)findViewById(R.id.message_channel_room_cr_invite_code_copy);
        btnCRInviteCodeCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies channel.code as it is at the moment of the tap: the intent's value until
                // the channel-info reply replaces it.
                Tool.setClipboard(RoomActivity.this, channel.code);

                /**
                 * 显示Toast
                 */
                String msg = getString(R.string.message_room_cr_invite_copy);
                JToast.customize(RoomActivity.this, msg, R.mipmap.icon_toast, JToast.DFT_SHORT);
            }
        });

        /**
         * 分享模块接入
         */
        layoutSharePanel = (LinearLayout)findViewById(R.id.share_panel);
        // The share buttons inside the invite panel are always shown; the panel itself is hidden
        // or shown through layoutCRInvitePanel.
        layoutSharePanel.setVisibility( LinearLayout.VISIBLE );

        btnShareWeChat = (LinearLayout)findViewById(R.id.share_panel_wechat);
        btnShareWeChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each share button passes one MEDIA constant; shareInviteCode builds the content
                // for that platform from channel.code.
                shareInviteCode(SocialShareManager.MEDIA.WECHAT);
            }
        });

        btnShareMM = (LinearLayout)findViewById(R.id.share_panel_momento);
        btnShareMM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareInviteCode(SocialShareManager.MEDIA.CIRCLE);
            }
        });

        btnShareSina = (LinearLayout)findViewById(R.id.share_panel_sina);
        btnShareSina.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareInviteCode(SocialShareManager.MEDIA.SINA);
            }
        });

        btnShareQQ = (LinearLayout)findViewById(R.id.share_panel_qq);
        btnShareQQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareInviteCode(SocialShareManager.MEDIA.QQ);
            }
        });

        btnCRInviteClose = (ImageButton)findViewById(R.id.message_channel_room_cr_invite_close);
        btnCRInviteClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only hides the panel. The MENU_CREATE_CR action on a "cr" channel shows it again
                // with a fade-in.
                layoutCRInvitePanel.setVisibility(View.GONE);
            }
        });
    }

    private void initEmojiGridView(){
        layoutEmoji = (GridView)findViewById(R.id.message_channel_room_emoji_container);
        layoutEmoji.setOnItemClickListener(gridViewEmojiItemClickListener);

        // 从assets中读取表情配置
        try {
            InputStream input = getResources().getAssets().open("emoji.xml");
            // Any failure here, while reading the asset, parsing it or resolving an image, is
            // caught below and only printed. The grid then has no adapter and shows no emojis.
            emojis = RoomMsgParser.parseEmojiList(input);

            /**
             * 然后填充表情
             */
            addEmojis(this, emojis, layoutEmoji);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 将表情填充到表格中
     * @param ctx
     * @param emojis
     * @param emojiGridView
     * @throws Exception
     */
    public void addEmojis(Context ctx, List<EmojiEntity> emojis,
                           GridView emojiGridView) throws Exception {
        // Each emoji name is turned into a drawable resource id by reflection on R.mipmap. A name
        // with no matching field throws NoSuchFieldException, which aborts the whole fill; null
        // entries are skipped.
        HashMap<String, Object> map = null;

        ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
        EmojiEntity entity;
        Field field;
        for (int i = 0; i < emojis.size(); i++) {
            entity = emojis.get(i);

            if (entity != null) {
                map = new HashMap<String, Object>();

                field = R.mipmap.class.getDeclaredField(entity.getName());
                // The field is static, so the object argument to getInt is ignored and the id is
                // read straight from the class.
                int resId = field.getInt(R.mipmap.class);

                map.put("ItemImage", resId);
                lstImageItem.add(map);
            }
        }

        // SimpleAdapter binds the Integer stored under "ItemImage" to the message_emoji_iv
        // ImageView as a resource id, one cell per map.
        SimpleAdapter saImageItems = new SimpleAdapter(ctx, lstImageItem,

                R.layout.gi_message_emoji, new String[]{"ItemImage"},
                new int[]{R.id.message_emoji_iv});

        // A transparent selector stops the default highlight from showing over a tapped emoji
        // cell.
        emojiGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        emojiGridView.setAdapter(saImageItems);
    }

    /**
     * 准备好在线的数据之后，即应该进行更新
     */
    private void fillDataIntoViews(){
        // An empty topic leaves the title as it was, whether that is the layout's text or an
        // earlier value. This runs twice: once at setup with the intent's values, and again after
        // the channel-info reply.
        if( channel.topic.length() > 0 ){
            tvReceiver.setText(channel.topic);
        }
        tvCRInviteCode.setText(channel.code);
    }

    /**
     * Activity's life-circle event
     */
    @Override
    public void onResume() {
        super.onResume();

        /*
         * 这里需要通过注册的方式去加载消息接收器
         * 启动消息的广播拦截任务
         */
        messageReceiver = new MessageReceiver();
        messageReceiver.setListener(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(KeepAliveService.INCOME_MESSAGE);

        registerReceiver(messageReceiver, filter);
    }

    @Override
    public void onPause() {
        // Unregisters the receiver created in the matching onResume. Polling by FetchMsgTask is
        // not paused here; it keeps running until onDestroy.
        super.onPause();

        /*
         * 在paused之后，应该要unregister掉消息接收器
         */
        unregisterReceiver(messageReceiver);
    }

    /**
     * Gives up the active-channel mark only when it still holds this channel's id, then stops
     * further polling before the normal teardown. sp is null only when onCreate finished early for
     * lack of a channel.
     */
    @Override
    protected void onDestroy(){
        // 仅当活动频道仍为当前频道时才清除
        if( sp != null && sp.getInt(TTAdminSP.TT_CHANNEL_ACTIVE, -1) == channel.id ){
            sp.setInt(TTAdminSP.TT_CHANNEL_ACTIVE, -1);
        }

        /*
         * to terminate the msg fetching service
         */
        if( fetchMsgTask != null ){
            // Removes the pending repost, so no later fetch is scheduled for this room.
            fetchMsgTask.disable();
        }

        /**
         * 一并执行原有的Destroy
         */
        super.onDestroy();
    }


    /**
     * 此回调方法会被MessageReceiver触发
     * @param messageID
     */
    @Override
    public void onReceiveMessage(int messageID) {
        // The broadcast carries only an ID, so the full record is read from the private database
        // before it is added to the list. The null check skips this when the list was never set
        // up.
        if( lvAdapterMessage != null ) {
            MessageEntity msg = db.loadMessageRecordByID(this, messageID);
            lvAdapterMessage.insert( msg );
        }
    }

    /**
     * 监听BACK与MENU按钮操作
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first press of back (repeat count 0) leaves with RESULT_OK, as the return button
        // does. Held-key repeats fall through to super, and the menu key acts like a tap on the
        // menu button.
        boolean isReturn = true;
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);

            finish();
        } else if( keyCode == KeyEvent.KEYCODE_MENU ){
            btnMenu.performClick();
        } else {
            isReturn = super.onKeyDown(keyCode, event);
        }

        return isReturn;
    }


    /**
     *  ********************************************************
     *  Private Routine ******************************************
     */

    /**
     * 从数据库加载消息
     * @param offset
     * @return
     */
    private List<MessageEntity> loadMessagesFromDB(int offset){
        // The offset counts rows already shown. Offset 0 returns the first MESSAGE_BATCH_LOAD
        // rows, offset 20 the next 20, and an empty list comes back once none are left.
        return db.loadMessageRecords( this, channel.id, offset, MESSAGE_BATCH_LOAD );
    }

    /**
     * 向服务器获取当前渠道的信息
     */
    private void fetchChannelInfo(){
        HashMap<String, Object> data = new HashMap<String, Object>();
        // The reply arrives as "API_channel_info" and updates channel topic, code and type.
        data.put("channel", channel.id);

        String url = HttpRequestHelper.genURL(this, R.string.api_message_channel_info);
        Map<String,String> params = HttpRequestHelper.genParams(this, data, true);

        JHttpPostRequest request = new JHttpPostRequest(this, this, "API_channel_info", url, params, "");
        request.execute(TTApplication.getInstance());
    }

    private void sendMessage(String msg){
        // Only the empty string is rejected; whitespace-only text is still sent.
        if( msg.length() == 0 ){
            return;
        }

        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put( "channel", channel.id );
        data.put( "msg", msg );

        String url = HttpRequestHelper.genURL(this, R.string.api_message_channel_send);
        Map<String,String> params = HttpRequestHelper.genParams( this, data, true );

        // Typed text, emoji codes, snapshot versions and picture markers all go out through this
        // request. Its success branch clears the input and stores the message locally.
        JHttpPostRequest request = new JHttpPostRequest( this, this, "API_send_msg", url, params, getString( R.string.msg_request ) );
        request.execute(TTApplication.getInstance());
    }

    /**
     * 由PR渠道转换为CR渠道
     * 1、需要带上CHANNEL的TOPIC信息
     * 2、需要带上PM的渠道信息
     * @param topic
     */
    private void createCR(String topic){
        // An empty topic produces a prompt toast and no request. Otherwise the topic and the
        // current channel's id (sent as "pm") are posted, and the reply goes to "API_pr_to_cr".
        if( topic.length() == 0 ){
            String msg = getString( R.string.message_room_pr_invite_topic );
            JToast.customize( this, msg, R.mipmap.icon_toast, JToast.DFT_SHORT );
        } else {
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("topic", topic );
            data.put("pm", channel.id );

            String url = HttpRequestHelper.genURL(this, R.string.api_message_cr_create);
            Map<String,String> params = HttpRequestHelper.genParams(this, data, true);

            JHttpPostRequest request = new JHttpPostRequest(this, this, "API_pr_to_cr", url, params, getString(R.string.msg_request));
            request.execute(TTApplication.getInstance());
        }
    }

    /**
     * 打开文件浏览器，然后获取相应的文件路径
     */
    private void pickPicture(){
        //用户可以打开相册，进行图片的选择
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The picked image comes back in onActivityResult under CHANNEL_PICK_PIC.
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), CHANNEL_PICK_PIC);
    }

    public void sendPic(){
        // Does nothing until a picked image has been written to sendPicFile. The file goes up as
        // the multipart field "imagefile" with cat "channel", and the reply branch "API_send_pic"
        // turns the returned key into a marker message.
        if( sendPicFile != null ) {
            //准备JSON参数
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put( "cat", "channel" );

            //填充URL跟参数
            String url = HttpRequestHelper.genURL(this, R.string.api_message_channel_send_pic);
            Map<String,String> params = HttpRequestHelper.genParams(this, data, true);

            //发送请求
            JHttpPostRequest request = new JHttpPostRequest(this, this, "API_send_pic", url, params, getString(R.string.msg_request));
            request.addFile("imagefile", sendPicFile);
            request.execute( TTApplication.getInstance() );
        }
    }

    /**
     * 分享邀请码到指定平台
     * @param media
     */
    private void shareInviteCode(SocialShareManager.MEDIA media){
        // A new manager is built for each tap. The Sina and QQ calls also receive this activity,
        // and the Sina result returns through onNewIntent into onResponse.
        SocialShareManager share = new SocialShareManager(this);
        switch( media ){
            case WECHAT:
                share.shareToWechat(SocialShareHelper.forShareInviteCode( RoomActivity.this, channel.code, SocialShareManager.MEDIA.WECHAT ));
                break;
            case CIRCLE:
                share.shareToCircle(SocialShareHelper.forShareInviteCode(RoomActivity.this, channel.code, SocialShareManager.MEDIA.CIRCLE));
                break;
            case SINA:
                share.shareToSina( this, SocialShareHelper.forShareInviteCode(RoomActivity.this, channel.code, SocialShareManager.MEDIA.SINA));
                break;
            case QQ:
                share.shareToQQ( this, SocialShareHelper.forShareInviteCode(RoomActivity.this, channel.code, SocialShareManager.MEDIA.QQ) );
                break;
        }
    }

    /**
     * Activity's Call Back Routine
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Three branches keyed on request code, each needing RESULT_OK and non-null data. A
        // cancelled or empty result from any child screen is ignored.
        if( requestCode == CHANNEL_VIEW_SNAPSHOT
                && resultCode == RESULT_OK
                && data != null ){

            // 获取选择快照的版本
            String msg = getString(R.string.tour_details_snapshot_version);
            msg += data.getStringExtra("snapshot_version");
            sendMessage(msg);
        } else if( requestCode == CHANNEL_CALL_MENU
                && resultCode == RESULT_OK
                && data != null ) {
            // A missing extra reads as -1, which matches no case and does nothing.
            int action = data.getIntExtra("menu_action", -1);
            switch (action) {
                case RoomMenuActivity.MENU_SEND_PIC:
                    this.pickPicture();
                    break;
                case RoomMenuActivity.MENU_SEND_PRO:
                    Intent inProduct = new Intent(this, PickProductActivity.class);
                    inProduct.putExtra("channel_id", channel.id);
                    startActivity(inProduct);
                    break;
                case RoomMenuActivity.MENU_CHECK_DEAL:
                    Intent inOrderList = new Intent(this, OrderListActivity.class);
                    inOrderList.putExtra("order_channel", channel.id);
                    startActivity(inOrderList);
                    break;
                case RoomMenuActivity.MENU_CREATE_ORDER:
                    Intent inOrder = new Intent(this, CreateOrderActivity.class);
                    inOrder.putExtra("channel_id", channel.id);
                    startActivity(inOrder);
                    break;
                case RoomMenuActivity.MENU_CREATE_CR:
                    // The same menu item does two things. On a "pr" channel it asks the server to
                    // create a group channel with the topic typed in the menu; on a "cr" channel
                    // it shows the invite panel with a 400 ms fade-in. Any other type does
                    // nothing.
                    if( channel.type.equals( "pr" ) ){
                        String cr_topic = data.getStringExtra("create_cr_topic");
                        this.createCR(cr_topic);
                    } else if( channel.type.equals( "cr" ) ){
                        layoutCRInvitePanel.setVisibility(View.VISIBLE);
                        YoYo.with( Techniques.FadeIn ).duration(400).playOn(layoutCRInvitePanel);
                    }
                    break;
                case RoomMenuActivity.MENU_MORE_SETTING:
                    Intent inSystemSetting = new Intent(this, RoomSettingActivity.class);
                    inSystemSetting.putExtra("channel_type", channel.type);
                    inSystemSetting.putExtra("channel_id", channel.id);
                    inSystemSetting.putExtra("self_id", account.getID());
                    startActivity(inSystemSetting);
                    break;
                default:

                    break;
            }
        } else if( requestCode == CHANNEL_PICK_PIC
                && resultCode == RESULT_OK
                && data != null ){

            // Decoding, scaling, writing the file and starting the upload all run one after
            // another on the UI thread.
            runOnUiThread( new Runnable() {
                @Override
                public void run() {

                    Uri selectedImageUri = data.getData();
                    try {
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImageUri);

                        // 尝试本地缩放
                        bitmap = Tool.getResizedBitmap(bitmap, 500);

                        // 准备文件名称
                        long seed = System.currentTimeMillis()/1000;
                        sendPicFile = new File(Environment.getExternalStorageDirectory(),
                                seed + ".png");

                        // 写入文件
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // PNG is lossless, and Bitmap.compress ignores the quality value for that
                        // format.
                        bitmap.compress( Bitmap.CompressFormat.PNG, 100, bos);
                        byte[] bitmapData = bos.toByteArray();

                        // Try-with-resources closes the stream even when the write fails; the
                        // IOException is caught below, and sendPic is then skipped.
                        try (FileOutputStream fos = new FileOutputStream(sendPicFile)) {
                            fos.write(bitmapData);

                            fos.flush();
                        }

                        // The upload starts only after the file has been fully written and closed.
                        sendPic();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } );
        }
    }


    /**
     * JHttpRequest's Interface
     * @param identifier
     * @param object
     */

    @Override
    public void onJHttpRequestSuccess(String identifier, Object object) {
        // Replies are routed by the identifier each request was created with; an identifier with
        // no case is ignored.
        switch( identifier ){
            case "API_channel_info":
                JSimpleJSONObject channelObj = new JSimpleJSONObject( object.toString() );
                channel.topic = channelObj.getString("topic", "");
                channel.code = channelObj.getString("code", "");
                // Missing keys fall back to "". An empty topic keeps the current title, and an
                // empty type matches neither "pr" nor "cr" in the MENU_CREATE_CR branch. The type
                // is read from the "mode" key.
                channel.type = channelObj.getString("mode", "");

                fillDataIntoViews();
                break;
            case "API_fetch_msg":
                List<MessageEntity> msgs = new ArrayList<MessageEntity>();

                JSimpleJSONArray msgArray = new JSimpleJSONArray( object.toString() );
                for( int i=0; i<msgArray.getSize(); ++i ){
                    MessageEntity msg = new MessageEntity();
                    msg.decode( msgArray.getJSONObject(i) );

                    // 尝试判断是否已经存在
                    if( db.checkMessageRecord(this, msg.id) == -1 ) {
                        msg.channel = channel.id;
                        msg.status = MessageEntity.STATUS_READ;

                        msgs.add(msg);
                    }
                }

                // Nothing is written when every fetched message was already stored or the reply
                // was empty.
                if( msgs.size() > 0 ) {
                    /**
                     * 持久化并插入新消息
                     */
                    db.insertMessageRecords(RoomActivity.this, msgs);
                    lvAdapterMessage.insert(msgs);
                }

                break;
            case "API_send_msg":
                // 本地完成消息排入，并且在完成后，自动进行ScrollBottom操作
                etInputMsg.setText("");

                JSimpleJSONObject msgObj = new JSimpleJSONObject( object.toString() );
                MessageEntity msg = new MessageEntity();
                msg.decode( msgObj );
                msg.channel = channel.id;
                msg.status = MessageEntity.STATUS_READ;
                // The sender is rebuilt from the local account, replacing whatever decode set:
                // account id, nickname as topic, avatar as image.
                msg.sender = new ChannelInfoEntity();
                msg.sender.id = account.getID();
                msg.sender.topic = account.getNickname();
                msg.sender.image = account.getAvatar();

                // 本地执行消息插入
                db.insertMessageRecord(RoomActivity.this, msg);
                lvAdapterMessage.insertSelf(msg);
                // After the own message is added, the list jumps to its last row.
                lvMessage.setSelection(lvAdapterMessage.getCount() - 1);

                break;
            case "API_send_pic":
                JSimpleJSONObject image = new JSimpleJSONObject( object.toString() );
                // The path is built as cat + "/" + image_key; when both are missing it is just
                // "/", of length 1, and nothing is sent. For example, cat "channel" and key "abc"
                // produce the text "[tt_image:channel/abc:]".
                String pic = image.getString("cat", "") + "/" + image.getString("image_key", "");

                if( pic.length() > 1 ){
                    sendMessage( "[tt_image:" + pic + ":]" );
                }
                break;
            case "API_pr_to_cr":
                JSimpleJSONObject obj = new JSimpleJSONObject(object.toString());
                // The new group channel is saved locally and opened in a fresh room as type "cr".
                // This private room then returns RESULT_OK, with the intent that started it as the
                // result data, and finishes.
                int newChannelID = obj.getInteger("channel", -1);
                String code = obj.getString("code", "");
                String topic = obj.getString("topic", "");

                // 存储和生成新的CHANNEL
                db.insertCRChannel(this, newChannelID, topic, code);

                // 启动对应的渠道
                Intent in = new Intent(this, RoomActivity.class);
                ChannelInfoEntity crInfo = new ChannelInfoEntity();
                crInfo.id = newChannelID;
                crInfo.topic = topic;
                crInfo.type = "cr";
                crInfo.code = code;
                in.putExtra( EXTRA_CHANNEL_INFO, crInfo );

                startActivity(in);

                // 本地PR渠道作废
                in = getIntent();
                setResult(RESULT_OK, in);
                finish();
                break;
        }
    }

    @Override
    public void onJHttpRequestFailed(String identifier, int errno) {
        // An empty translation means this error gets no toast.
        String msg = HttpRequestHelper.translateErrorCode(this, identifier, errno);
        if( msg.length() > 0 ){
            JToast.customize( this, msg, R.mipmap.icon_toast, JToast.DFT_SHORT );
        }
    }

    /**
     * Sina Call Back Function
     * @param baseResponse
     */
    @Override
    public void onResponse(BaseResponse baseResponse) {
        // Handles the Weibo share result, which reaches this method through onNewIntent.
        SocialShareHelper.handleSinaShareResponse(this, baseResponse);
    }

    // Weibo returns a share's result by starting this room again (single top): handed on to onResponse
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        WeiboShareSDK.createWeiboAPI(this, getString(R.string.app_social_sina_appid)).handleWeiboResponse(intent, this);
    }

    /**
     *  ***********************************************************
     *  Private Classes ******************************************
     */
    /**
     * private classes for message fetching from server
     * usage: let it schedule automatically, always check the newest message
     */
    private class FetchMsgTask implements Runnable {
        /**
         * In seconds; 30 becomes a postDelayed delay of 30000 ms.
         */
        private int period = 30;

        @Override
        public void run() {
            this.fetch();
            handler.postDelayed(this, period*1000);
        }

        public void disable(){
            // Removes only pending posts of this runnable; other work on the handler is untouched.
            handler.removeCallbacks(this);
        }

        /**
         * private fetch data routine
         */
        private void fetch(){
            Log.d( TAG, "------------- Message Fetching --------" );

            // The ID the database reports as last for this channel is sent as "first", with "last"
            // fixed at -1. Any message already stored is dropped again by the duplicate check in
            // the "API_fetch_msg" branch.
            int lastID = db.getLastMessageID(RoomActivity.this, channel.id);

            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("channel", channel.id);
            data.put("first", lastID);
            data.put("last", -1);

            String url = HttpRequestHelper.genURL(RoomActivity.this, R.string.api_message_get);
            Map<String,String> params = HttpRequestHelper.genParams(RoomActivity.this, data, true);

            JHttpPostRequest request = new JHttpPostRequest(RoomActivity.this, RoomActivity.this, "API_fetch_msg", url, params, "");
            request.execute(TTApplication.getInstance());
        }
    }


    /**
     * 变量声明（EVENT LISTENER...）
     */
    private AdapterView.OnItemClickListener gridViewEmojiItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

            // The grid position indexes the emojis list. The text goes in at the selection start,
            // and any selected text stays in place.
            EmojiEntity emoji = emojis.get(position);
            int cursor = etInputMsg.getSelectionStart();
            try {
                // Looks up the emoji's image by name on R.mipmap, the same reflection lookup
                // addEmojis uses to fill the grid.
                Field field = R.mipmap.class.getDeclaredField(emoji.getName());
                int resId = field.getInt(R.mipmap.class);

                Drawable drawable = getResources().getDrawable( resId );
                // The image is drawn as a square of 6/5 of the input's line height: a 40 px line
                // gives a 48 px emoji.
                drawable.setBounds(0, 0, etInputMsg.getLineHeight()*6/5, etInputMsg.getLineHeight()*6/5); // 设置表情图片的显示大小

                // The span covers the emoji's code text, so getText().toString() in the send
                // button's handler sends that code and not the image.
                String str = emoji.getCode();
                SpannableString ss = new SpannableString(str);
                ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);

                ss.setSpan(span, 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                etInputMsg.getText().insert(cursor, ss);

            } catch (Exception e) {
                // A failed lookup only prints the error, and nothing is inserted into the input.
                e.printStackTrace();
            }
        }
    };
}
