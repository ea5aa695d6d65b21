/*
 * Runs a fixed list of sync tasks, acting as their listener, and reports overall progress and
 * completion to its own listener.
 */
package com.norlavex.admin.service.sync;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class DataSyncManager implements DataSyncTaskInterface{
	private static final String TAG = DataSyncManager.class.getSimpleName();
	private Context ct;
	private DataSyncTaskInterface listener;
	private List<DataSyncTask> tasks;
	
	private int completed = 0;
	
	public DataSyncManager(Context context, DataSyncTaskInterface dataSyncListener){
		ct = context;
		listener = dataSyncListener;
		tasks = new ArrayList<DataSyncTask>();
        
        // Only the rate task is registered, so a single completion already equals the list size.
        tasks.add(new DataSyncTask(ct, this, DataSyncTask.MODE.RATE));
	}
	
	public void start(){
		for(DataSyncTask task : tasks){
			task.execute();
		}
	}
	
	@Override
	public void onDataSyncProgress(int progress) {
	}

	@Override
	public void onDataSyncCompleted() {
		completed++;
		if(completed == tasks.size()){
			listener.onDataSyncCompleted();
		}else{
			// Progress is the completed share in percent using integer division, e.g. 1 of 3 tasks
			// gives 33.
			listener.onDataSyncProgress(completed*100/tasks.size());
		}
	}

	@Override
	public void onDataSyncFailed() {
		// A failure from any task is reported to the listener as completion.
		listener.onDataSyncCompleted();
	}
}
