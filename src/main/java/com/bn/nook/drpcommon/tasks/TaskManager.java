/*
 * Runs BaseTask instances on two fixed thread pools: five threads for tasks added through addTask
 * and two for those added through addMainTask. start must run before tasks are added, and each
 * added task first receives the Application. stop lets queued and running tasks finish.
 */
package com.bn.nook.drpcommon.tasks;

import android.app.Application;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskManager {
	private static final String TAG = TaskManager.class.getSimpleName();
	private static final int THREADS_COUNT = 5;
    private static final int MAIN_THREADS_COUNT = 2;

	private Application app;
	private ExecutorService execSvc;
	private ExecutorService mainExecSvc;

	public TaskManager(Application app) {
		this.app = app;
	}

	public void start() {
		try {			
			execSvc = Executors.newFixedThreadPool(THREADS_COUNT);
		}
		catch(Exception e) {
			Log.e(TAG, "Failed to start thread pool", e);
		}
		
        try {
            mainExecSvc = Executors.newFixedThreadPool(MAIN_THREADS_COUNT);
        }
        catch(Exception e) {
            Log.e(TAG, "Failed to start thread pool", e);
        }
	}

	public void stop() {
		if(execSvc != null) {
			execSvc.shutdown();
		}
        if(mainExecSvc != null) {
            mainExecSvc.shutdown();
        }
	}

     public void addMainTask(BaseTask task) {
         addTask(task, mainExecSvc);
     }

    public void addTask(BaseTask task) {
        addTask(task, execSvc);
    }

	/**
	 * A failed submission is logged and the task is dropped; this covers a pool that is still null
	 * before start, and a shut-down pool that refuses the task.
	 */
	private void addTask(BaseTask task, ExecutorService execSvc){
		try{
			task.setApp(app);
			execSvc.execute(task);
		}
		catch(Exception e){
			Log.e(TAG, "Failed to add " + task.toString() + " task", e);
		}
	}

	public void cancelTasks(){
		// Unlike stop, queued tasks are dropped and running ones interrupted. Tasks added after
		// this are refused until start runs again.
		if(execSvc != null) {
			execSvc.shutdownNow();
		}
        if(mainExecSvc != null) {
            mainExecSvc.shutdownNow();
        }
	}
}
