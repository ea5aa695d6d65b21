/*
 * Downloads rate records changed since the last sync and stores them in the public database. The
 * constructor picks the API and the starting update time from the mode, execute posts the request,
 * and the success callback decodes the JSON array, writes the rates, saves the newest stored
 * update time in shared preferences and tells the listener.
 */
package com.norlavex.admin.service.sync;

import android.content.Context;
import android.util.Log;

import com.lannorix.alib.network.JHttpRequestInterface;
import com.lannorix.alib.utils.data.JSimpleJSONArray;
import com.norlavex.admin.R;
import com.norlavex.admin.entity.tour.TourRateEntity;
import com.norlavex.admin.module.launch.TTApplication;
import com.norlavex.admin.service.data.sp.TTAdminSP;
import com.norlavex.admin.service.data.sql.pub.PublicDbHandler;
import com.norlavex.admin.service.network.HttpRequestHelper;
import com.norlavex.admin.service.network.JHttpPostRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DataSyncTask implements JHttpRequestInterface{
	private static final String TAG = DataSyncTask.class.getSimpleName();
	private Context ct;
	private DataSyncTaskInterface listener;
	
	private MODE mode = MODE.RATE;
	private int api = -1;
	private String update = "";
	private int offset = 0;
	public enum MODE{RATE};
	public static String SYNC_RATE_DATE = "tt_sync_rate_dt";
	public static String SYNC_TIME_DEFAULT = "20000101000000";
	
	private SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
	private SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
	private TTAdminSP sp;
	
	/**
	 * Order matters: mode and preferences must be set before setSyncAPI and setLastSyncDate read
	 * them.
	 */
	public DataSyncTask(Context context, DataSyncTaskInterface dataSyncListener, MODE syncMode){
		ct = context;
        sp = new TTAdminSP(ct);
		listener = dataSyncListener;
		mode = syncMode;
		setSyncAPI();
		setLastSyncDate();
	}
	
	public void execute(){
		//request
		HashMap<String, Object> data = new HashMap<String, Object>();
		// The request time uses the same compact pattern as SYNC_TIME_DEFAULT.
		data.put("dt", sdf2.format(new Date()));
		data.put("update", update);
		data.put("offset", offset);
		
		String url = HttpRequestHelper.genURL(ct, api);
		Map<String, String> params = HttpRequestHelper.genParams(ct, data, false);
		// The mode name serves as the request identifier.
		JHttpPostRequest request = new JHttpPostRequest(ct, this, mode.toString(), url, params, "");
		request.execute(TTApplication.getInstance());
	}
	
	public void setSyncAPI(){
		switch(mode){
		case RATE:
			api = R.string.api_update_rate;
			break;
		}
	}
	
	public void setLastSyncDate(){
		PublicDbHandler tourDB = new PublicDbHandler();
		switch(mode){
		case RATE:
			// The database's latest rate update time is passed as the default for the preference
			// lookup.
			update = sp.getStr(SYNC_RATE_DATE, tourDB.getRateLastUpdateTime(ct, sdf1, sdf2));
			break;
		}
		
		// Null or empty falls back to SYNC_TIME_DEFAULT, so the request always carries an update
		// time.
		if(update==null || update.length()==0){
			update = SYNC_TIME_DEFAULT;
		}
	}
	
	@Override
	public void onJHttpRequestSuccess(String identifier, Object result) {
		PublicDbHandler tourDB = new PublicDbHandler();
		
		switch(mode){
		case RATE:
			JSimpleJSONArray rateArray = new JSimpleJSONArray(result.toString());
			Log.d(TAG, "insert rates ---> "+rateArray.getSize());
			
			List<TourRateEntity> rates= new ArrayList<TourRateEntity>();
			for(int i=0; i<rateArray.getSize(); i++){
				TourRateEntity rate = new TourRateEntity();
				rate.decode(rateArray.getJSONObject(i));
				rates.add(rate);
			}
			tourDB.updateDBRates(ct, rates);
			
			// Reading the time back from the database after the write lets the next sync continue
			// from the newest stored rate.
			sp.setStr(SYNC_RATE_DATE, tourDB.getRateLastUpdateTime(ct, sdf1, sdf2));
			listener.onDataSyncCompleted();
			break;
		}
	}

	@Override
	public void onJHttpRequestFailed(String identifier, int code) {
		listener.onDataSyncFailed();
	}

}
