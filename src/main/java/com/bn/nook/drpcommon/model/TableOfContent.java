package com.bn.nook.drpcommon.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The publisher's table of contents, in book order.
 */
public class TableOfContent {
	private List<Item> items = new ArrayList<Item>();

	public int size() {
		return items.size();
	}

	public Item get(int index) {
		return items.get(index);
	}

	public void add(Item item) {
		items.add(item);
	}

	/**
	 * An entry; chapterNo holds the page index as a string.
	 */
	public static class Item {
		public String chapterNo;
		public String chapterName;
		public String thumbnail;
		public String summary;
	}
}
