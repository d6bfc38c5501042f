/*
 * Application object that runs background work on two fixed thread pools: five threads for addTask
 * and two for addMainTask. Each task is first handed a reference back to the app. init creates a
 * BookmarkHandler and watches the client bookmarks URI, so any change marks the data dirty and
 * reloads bookmarks for the stored ean. After cancelTasks, loadExecutorServices must run again
 * before tasks can execute.
 */
package com.bn.nook.drpreader;

import android.app.Application;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

import com.bn.nook.db.Bookmarks;
import com.bn.nook.drpcommon.IDRPReaderApp;
import com.bn.nook.drpcommon.tasks.BaseTask;
import com.bn.nook.drpreader.bookmarks.BookmarkHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DRPReaderApp extends Application implements IDRPReaderApp {	
	private static final String TAG = DRPReaderApp.class.getSimpleName();
	
	private static final int THREADS_COUNT = 5;
	private static final int MAIN_THREADS_COUNT = 2;
	private boolean dirty = false;
	private String ean;
	
	private BookmarkHandler bookmarkHandler;
	private ExecutorService execSvc;
	private ExecutorService mainExecSvc;
	
	@Override
	public void addTask(BaseTask task) {
		// Any exception is logged and the task does not run. This includes rejection after
		// cancelTasks and a pool not yet created by loadExecutorServices.
		try {
			task.setApp(this);
			execSvc.execute(task);
       	} catch (Exception ex) {
       		Log.e(TAG, "Failed to add " + task + " task", ex);
       	}
	}
	
	/**
	 * Uses the two-thread pool, so these tasks do not queue behind work on the five-thread pool.
	 */
	public void addMainTask(BaseTask task) {
		try {
			task.setApp(this);
			mainExecSvc.execute(task);
       	} catch (Exception ex) {
       		Log.e(TAG, "Failed to add " + task + " task", ex);
       	}
	}
	
	@Override
	public void cancelTasks() {
		if (execSvc != null) {
			// shutdownNow interrupts running tasks and drops queued ones.
			execSvc.shutdownNow();
		}
		if (mainExecSvc != null) {
			mainExecSvc.shutdownNow();
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Names the XmlPull SAX2 driver as the SAX reader implementation for code that creates
		// readers from this system property.
		System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
		loadExecutorServices();
	}
	
	@Override
	public void loadExecutorServices() {
		try {
			execSvc = Executors.newFixedThreadPool(THREADS_COUNT);
     	} catch (Exception ex) {
     		Log.e(TAG,"Failed to start thread pool",ex);
     	}
	
		// A separate try lets this pool be created even if the first one failed.
		try {
			mainExecSvc = Executors.newFixedThreadPool(MAIN_THREADS_COUNT);
     	} catch (Exception ex) {
     		Log.e(TAG,"Failed to start thread pool",ex);
     	}
	}
	
	@Override
	public void init(Handler handler, String ean) {
		this.ean = ean;
		ContentResolver cr = getContentResolver();
		bookmarkHandler = new BookmarkHandler(handler, cr);
		// A registration failure is ignored, leaving bookmarkHandler set but no observer.
		try {
			cr.registerContentObserver(Bookmarks.CONTENT_URI_CLIENT, true, bookmarkObserver);
		} catch(Exception ex) {
			
		}
	}
	
	/**
	 * The Handler is created while the app object is constructed, so onChange runs on that
	 * thread's looper.
	 */
	private final ContentObserver bookmarkObserver = new ContentObserver(new Handler()) {
	    public boolean deliverSelfNotifications() {
	        return false;
	    }
	    
	    public void onChange(boolean selfChange) {
	    	// dirty is set even when init has not run and bookmarkHandler is still null.
	    	dirty = true;
	    	if (bookmarkHandler != null) {
	    		bookmarkHandler.loadBookmarks(ean);
	    	}
	    }
	};
	
	public BookmarkHandler getBookmarkHandler() {
		return bookmarkHandler;
	}
	
	@Override
	public void onTerminate() {
		ContentResolver cr = getContentResolver();
		cr.unregisterContentObserver(bookmarkObserver);
		// shutdown lets queued tasks finish while refusing new ones.
		execSvc.shutdown();
		mainExecSvc.shutdown();
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	@Override
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
}
