/*
 * Stand-in for the platform reader library's brightness settings access: a small working
 * replacement written from its callers.
 */
package com.bn.nook.reader.commonui;

import android.content.ContentResolver;

public class BrightnessSettings {
	/**
	 * Reads an integer of the system settings (for example "screen_brightness"), or def when it is
	 * not set.
	 */
	public static int getInt(ContentResolver resolver, String name, int def) {
		return android.provider.Settings.System.getInt(resolver, name, def);
	}
}
