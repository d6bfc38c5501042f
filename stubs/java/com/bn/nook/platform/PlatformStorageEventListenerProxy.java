/*
 * Stand-in for the device platform's storage event listener: a small working replacement written
 * from its callers.
 */
package com.bn.nook.platform;

/**
 * Receives storage events through PlatformIface.
 */
public abstract class PlatformStorageEventListenerProxy {
	/** USB mass storage was connected (the volumes are taken away) or disconnected. */
	public abstract void onUsbMassStorageConnectionChanged(boolean connected);

	public abstract void onStorageStateChanged(String path, String oldState, String newState);
}
