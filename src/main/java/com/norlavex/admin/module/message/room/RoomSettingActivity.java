/*
 * Settings screen for one chat channel, with a back button and a mute toggle. The mute state is
 * read from the account's private database for the channel id passed in the intent. Each tap flips
 * the state, swaps the icon, writes the new value back and shows a toast.
 */
package com.norlavex.admin.module.message.room;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.lannorix.alib.ui.customize.JToast;
import com.norlavex.admin.R;
import com.norlavex.admin.service.data.sp.TTAdminAccount;
import com.norlavex.admin.service.data.sql.pri.PrivateDbHandler;

public class RoomSettingActivity extends Activity {
	
	private int channelID = -1;
	private String channelType = "pr";
	private TTAdminAccount account;
	private PrivateDbHandler db;
	private ImageButton btnReturn;
	private ImageButton btnMute;
	private boolean mute = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a channel_id extra the id is -1, and that value is then used for the mute lookup
		// and for every write.
		this.channelID = this.getIntent().getIntExtra("channel_id", -1);
		this.channelType = this.getIntent().getStringExtra("channel_type");
		this.account = TTAdminAccount.getInstance(this);
		setContentView(R.layout.ac_message_room_setting);
		this.db = new PrivateDbHandler(this.account.getID());
		initiateViewComponents();
	}
	
	private void initiateViewComponents() {
		this.btnReturn = (ImageButton)findViewById(R.id.channel_room_setting_return);
		this.btnReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The state is read after the layout is set, so the icon matches the stored value before
		// any tap.
		this.mute = this.db.checkChannelMute(this, this.channelID);
		this.btnMute = (ImageButton)findViewById(R.id.channel_room_setting_mute);
		this.btnMute.setImageResource(this.mute ? R.mipmap.icon_checked_u : R.mipmap.icon_checked);
		this.btnMute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mute = !mute;
				btnMute.setImageResource(mute ? R.mipmap.icon_checked_u : R.mipmap.icon_checked);
				db.setChannelMute(RoomSettingActivity.this, channelID, mute);
				// The toast follows the new state: the mute_n text when muting and the mute_y text
				// when unmuting.
				String txtShow = mute ? getString(R.string.message_room_setting_mute_n) : getString(R.string.message_room_setting_mute_y);
				JToast.customize(RoomSettingActivity.this, txtShow, R.mipmap.icon_toast, JToast.DFT_SHORT);
			}
		});
	}

}
