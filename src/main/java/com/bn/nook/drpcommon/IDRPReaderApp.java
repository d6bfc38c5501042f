package com.bn.nook.drpcommon;

import android.os.Handler;

import com.bn.nook.drpcommon.tasks.BaseTask;

/**
 * The reader's application object: task pools, the bookmark observer and the dirty flag of user data.
 */
public interface IDRPReaderApp {
	/** Runs the task on the application's pool. */
	public void addTask(BaseTask task);

	/** Stops the running and queued tasks. */
	public void cancelTasks();

	/** Creates the task pools. */
	public void loadExecutorServices();

	/** Binds the bookmark handling of the book with this ean to the activity's handler. */
	public void init(Handler handler, String ean);

	/** True when user data changed since the last sync. */
	public boolean isDirty();

	public void setDirty(boolean dirty);
}
