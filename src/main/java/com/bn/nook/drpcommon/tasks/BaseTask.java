/*
 * Runnable base for background work that reports its outcome to an optional Handler. run calls the
 * subclass's onRun and then onComplete, and any Throwable from either goes to onFailed. Each
 * outcome posts TASK_COMPLETE_EVENT or TASK_FAILED_EVENT, using the subclass's own message
 * whenever getMessage supplies one.
 */
package com.bn.nook.drpcommon.tasks;

import android.app.Application;
import android.os.Handler;
import android.os.Message;

public abstract class BaseTask implements Runnable {
	public static final int TASK_COMPLETE_EVENT = 5000;
	public static final int TASK_FAILED_EVENT = 5001;

	protected Application app;
	protected Handler handler;
	
	public void setApp(Application app) {
		this.app = app;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public Handler getHandler() {
		return handler;
	}
	
	@Override
	public void run() {
		try {
			onRun();
			onComplete();
		}
		catch(Throwable t) {
			onFailed();
		}
	}

	protected abstract void onRun() throws Throwable;
	/**
	 * Returning null makes the base class send an empty message that carries only the event code.
	 */
	protected abstract Message getMessage(int msgId);

	protected void onFailed() {
		if(handler != null) {
			Message msg = getMessage(TASK_FAILED_EVENT);
			if(msg == null) {
				handler.sendEmptyMessage(TASK_FAILED_EVENT);
			} else {
				handler.sendMessage(msg);
			}
		}
	}

	protected void onComplete() {
		if(handler != null) {
			Message msg = getMessage(TASK_COMPLETE_EVENT);
			if(msg == null) {
				handler.sendEmptyMessage(TASK_COMPLETE_EVENT);
			} else {
				handler.sendMessage(msg);
			}
		}
	}
}
