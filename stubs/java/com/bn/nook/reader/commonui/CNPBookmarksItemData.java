/*
 * Stand-in for the platform reader library's bookmark list item: a small working replacement
 * written from its callers.
 */
package com.bn.nook.reader.commonui;

/**
 * One row of the bookmarks tab: its position, its label (for example "Page 12"), the title of the
 * article on that page and the path of its thumbnail.
 */
public class CNPBookmarksItemData {
	private final int id;
	private final String title;
	private final String content;
	private final String thumbnail;

	public CNPBookmarksItemData(int id, String title, String content, String thumbnail) {
		this.id = id;
		this.title = title;
		this.content = content;
		this.thumbnail = thumbnail;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getThumbnail() {
		return thumbnail;
	}
}
