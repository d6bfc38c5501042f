/*
 * Stand-in for the device platform's interface: a small working replacement written from its
 * callers. The device told it of USB mass storage; here the start or a test does.
 */
package com.bn.nook.platform;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide access to the platform's storage events.
 */
public class PlatformIface {
	private static final PlatformIface sImpl = new PlatformIface();

	/**
	 * Listeners are matched by identity: the context only names the caller (the reader registers
	 * with its application context and unregisters with the activity).
	 */
	private final List<PlatformStorageEventListenerProxy> listeners =
			new CopyOnWriteArrayList<PlatformStorageEventListenerProxy>();

	public static PlatformIface getImpl() {
		return sImpl;
	}

	public void registerStorageEventListener(Context context, PlatformStorageEventListenerProxy listener) {
		listeners.add(listener);
	}

	public void unregisterStorageEventListener(Context context, PlatformStorageEventListenerProxy listener) {
		listeners.remove(listener);
	}

	/** Tells the listeners that USB mass storage was connected or disconnected. */
	public void notifyUsbMassStorageConnectionChanged(boolean connected) {
		for (PlatformStorageEventListenerProxy listener : listeners) {
			listener.onUsbMassStorageConnectionChanged(connected);
		}
	}
}
