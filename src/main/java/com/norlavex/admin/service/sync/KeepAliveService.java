/*
 * Runs a background thread that periodically posts a keep-alive request for a logged-in account,
 * sending the newest known message id per channel. When the response reports newer messages, it
 * raises a notification and a broadcast. The wait between requests is 60 seconds while the app is
 * in the foreground and 300 seconds in the background, rechecked every second. The account and
 * period fields are shared by the loop thread and the request callbacks, and a failed request
 * shortens the period.
 */
package com.norlavex.admin.service.sync;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.lannorix.alib.network.JHttpRequestInterface;
import com.lannorix.alib.utils.data.JSimpleJSONArray;
import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.norlavex.admin.R;
import com.norlavex.admin.module.launch.TTApplication;
import com.norlavex.admin.service.data.sp.TTAdminAccount;
import com.norlavex.admin.service.data.sql.pri.PrivateDbHandler;
import com.norlavex.admin.service.network.HttpRequestHelper;
import com.norlavex.admin.service.network.JHttpPostRequest;
import com.norlavex.admin.service.notification.TTNotification;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class KeepAliveService extends Service implements Runnable, JHttpRequestInterface{
	private static final String TAG = KeepAliveService.class.getSimpleName();
	
	private static final int PERIOD_LONG = 5*60;//second
	private static final int PERIOD_SHORT = 60;//second
	private TTAdminAccount account;
	private Thread thread;
	
	private int period = PERIOD_LONG;
	public static final String INCOME_MESSAGE = "com.norlavex.admin.broadcast.action.INCOME_MESSAGE";
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Repeated start commands reuse the running thread; START_STICKY asks the system to
		// recreate the service after it is killed.
		if(thread == null){
			thread = new Thread(this);
			thread.start();
		}
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		if(thread != null){
			// The interrupt ends the loop through the InterruptedException thrown by the current
			// or next sleep in run.
			thread.interrupt();
			thread = null;
		}
		super.onDestroy();
	}

	@Override
	public void run() {
		try{
			while(true){
				Log.d(TAG, "-----------------Keep Alive Request-------------------");
				account = TTAdminAccount.getInstance(this.getApplicationContext());
				// Without a positive ID and a non-empty token, no request is sent and the short
				// period is used.
				if(account.getID() > 0 && account.getToken().length() > 0){
					sendKeepAliveRequest();
				}else{
					period = PERIOD_SHORT;
				}
				// The loop bound is reread every second: switching from 300 to 60 at i = 100 ends
				// the wait at once, while switching from 60 to 300 at i = 30 stretches it to 300
				// seconds.
				for (int i = 0; i < period; i++) {
					if(isAppIsInBackground(this) && period == PERIOD_SHORT){
						Log.d(TAG, "***APP GOES TO BACKGROUND");
						period = PERIOD_LONG;
					}else if(!isAppIsInBackground(this) && period == PERIOD_LONG){
						Log.d(TAG, "***APP GOES TO FOREGROUND");
						period = PERIOD_SHORT;
					}
					Thread.sleep(1000);
				}
			}
		}catch(InterruptedException e){
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unchecked")
	private void sendKeepAliveRequest(){
		PrivateDbHandler db = new PrivateDbHandler(account.getID());
		
		// Merges saved pairs with the database's last ids, keeping the larger id per channel:
		// saved 5 and database 8 gives 8, while saved 9 and database 8 keeps 9.
		HashMap<Integer, Integer> channelMsgPairs = db.loadChannelMsgPair(this);
		HashMap<Integer, Integer> tempPairs = db.getLastMsgIDs(this);
		
		Iterator<Map.Entry<Integer, Integer>> it = tempPairs.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, Integer> pair = it.next();
			int channel = pair.getKey();
			int last_msg_id = pair.getValue();
			if(channelMsgPairs.containsKey(channel) && channelMsgPairs.get(channel) >= last_msg_id){
				continue;
			}
			channelMsgPairs.put(channel, last_msg_id);
		}
				
		JSONArray channelMsg = new JSONArray();
		it = channelMsgPairs.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, Integer> pair = it.next();
			int channel = pair.getKey();
			int last_msg_id = pair.getValue();
			JSONObject temp = new JSONObject();
			temp.put("channel", channel);
			temp.put("last_msg_id", last_msg_id);
			channelMsg.add(temp);
		}
		
		// request
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("channel_msg", channelMsg);
		data.put("device_type", "a");
		data.put("device_token", account.getTokenXG());
		
		String url = HttpRequestHelper.genURL(this, R.string.api_system_keepalive);
		Map<String, String> params = HttpRequestHelper.genParams(this, data, true);
		JHttpPostRequest request = new JHttpPostRequest(this, this, HttpRequestHelper.ID_KEEPALIVE, url, params, "");
		request.execute(TTApplication.getInstance());
	}
	
	public static boolean isAppIsInBackground(Context context) {
	    boolean isInBackground = true;
	    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    // Above KitKat it looks for this package in a foreground process; otherwise it checks the
	    // top activity of the most recent task.
	    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT){
	        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
	        for(ActivityManager.RunningAppProcessInfo processInfo : runningProcesses){
	            if(processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
	                for(String activeProcess : processInfo.pkgList){
	                    if(activeProcess.equals(context.getPackageName())){
	                        isInBackground = false;
	                    }
	                }
	            }
	        }
	    }else{
	        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
	        ComponentName componentInfo = taskInfo.get(0).topActivity;
	        if(componentInfo.getPackageName().equals(context.getPackageName())){
	            isInBackground = false;
	        }
	    }

	    return isInBackground;
	}

	@Override
	public void onJHttpRequestSuccess(String identifier, Object result) {
		switch(identifier){
		case HttpRequestHelper.ID_KEEPALIVE:
			JSimpleJSONObject obj = new JSimpleJSONObject(result.toString());
			// The stored token is replaced by the one in the response.
			account.setToken(obj.getString("token", ""));
			
			PrivateDbHandler db = new PrivateDbHandler(account.getID());
			JSimpleJSONArray notifyArray = obj.getJSONArray("latest_msg");
			int notifyValidCount = 0;
			for(int i=0; i<notifyArray.getSize(); i++)
			{
				JSimpleJSONObject notifyObj = notifyArray.getJSONObject(i);
				int channel = notifyObj.getInteger("channel", -1);
				int msg_id = notifyObj.getInteger("latest_msg_id", -1);
				int msg_existed = db.getLastMessageID(this, channel);
				// Skips channels whose local lookup returns -1 and messages not newer than the
				// local last id; missing fields read as -1.
				if(msg_existed == -1 || msg_id <= msg_existed){
					continue;
				}
				db.insertNotification(this, channel, msg_id);
				// New messages are always stored, but only unmuted channels count toward the
				// notification.
				if(!db.checkChannelMute(this, channel)){
					notifyValidCount++;
				}
			}
			
			if(notifyValidCount > 0){
				TTNotification.notifyMessages(getApplicationContext(), notifyValidCount);
				
				Intent intent = new Intent();
		        intent.setAction(INCOME_MESSAGE);
		        sendBroadcast(intent);
			}
			break;
		}
	}

	@Override
	public void onJHttpRequestFailed(String identifier, int code) {
		// Switches to the short period so the next attempt comes sooner, unless the loop finds the
		// app in the background and restores the long one.
		period = PERIOD_SHORT;
		Log.e(TAG, "KeepAlive Request Failed!");
	}
}
