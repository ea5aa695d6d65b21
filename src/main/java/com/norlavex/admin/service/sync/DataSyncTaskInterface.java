/*
 * Callbacks through which sync tasks and the manager report progress, completion and failure.
 */
package com.norlavex.admin.service.sync;

public interface DataSyncTaskInterface {	
	public void onDataSyncProgress(int progress);
	public void onDataSyncCompleted();
	public void onDataSyncFailed();
}
