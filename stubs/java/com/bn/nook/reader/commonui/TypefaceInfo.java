/*
 * Stand-in for the platform reader library's typeface description: a small working replacement
 * written from its callers.
 */
package com.bn.nook.reader.commonui;

/**
 * A typeface the text options offer: its id (the stored setting value), its family name and its
 * font file.
 */
public class TypefaceInfo {
	public final int id;
	public final String name;
	public final String path;

	public TypefaceInfo(int id, String name, String path) {
		this.id = id;
		this.name = name;
		this.path = path;
	}
}
