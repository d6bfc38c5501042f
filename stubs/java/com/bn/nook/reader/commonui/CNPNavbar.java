/*
 * Stand-in for the platform reader library's navigation bar: a small working replacement written
 * from its callers.
 */
package com.bn.nook.reader.commonui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The navigation bar: a Bookmarks tab and a Contents tab in its XML children, the activity's tab
 * widget (@android:id/tabs) and tab content (@android:id/tabcontent). It switches the two tabs
 * itself, so they work whether or not the TabHost around them has been set up with them.
 */
public class CNPNavbar extends BubbleLayout implements View.OnClickListener {
	BookmarksTab bookmarksTab;
	ContentsTab contentsTab;
	private TabWidget tabs;
	private FrameLayout tabContent;

	public CNPNavbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	void addTabs() {
		tabs = (TabWidget) findViewById(android.R.id.tabs);
		tabContent = (FrameLayout) findViewById(android.R.id.tabcontent);
		bookmarksTab = new BookmarksTab(getContext());
		contentsTab = new ContentsTab(getContext());
		addTab(R.id.navbar_tab_bookmarks, R.string.commonui_bookmarks, bookmarksTab);
		addTab(R.id.navbar_tab_contents, R.string.commonui_contents, contentsTab);
		showTab(0);
	}

	void setTabContentHeight(int height) {
		ViewGroup.LayoutParams params = tabContent.getLayoutParams();
		params.height = height;
		tabContent.setLayoutParams(params);
	}

	private void addTab(int id, int labelId, View content) {
		TextView indicator = new TextView(getContext());
		indicator.setId(id);
		indicator.setText(labelId);
		indicator.setGravity(Gravity.CENTER);
		indicator.setBackground(markedBackground(android.R.attr.state_selected));
		indicator.setPadding(0, getPaddingTop(), 0, getPaddingTop());
		tabs.addView(indicator);
		// Set after addView, which gives the indicator a listener of the TabHost's own.
		indicator.setOnClickListener(this);
		tabContent.addView(content);
	}

	public void onClick(View indicator) {
		showTab(tabs.indexOfChild(indicator));
	}

	private void showTab(int index) {
		tabs.setCurrentTab(index);
		for (int i = 0; i < tabContent.getChildCount(); i++) {
			tabContent.getChildAt(i).setVisibility(i == index ? VISIBLE : GONE);
		}
	}

	/**
	 * The bookmarks tab: the list of bookmarks over the Clear All button.
	 */
	public static class BookmarksTab extends LinearLayout {
		final Button clearAllButton;
		private final ListView list;

		BookmarksTab(Context context) {
			super(context);
			setOrientation(VERTICAL);
			list = new ListView(context);
			list.setId(R.id.bookmarks_list);
			addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
			clearAllButton = new Button(context);
			clearAllButton.setId(R.id.bookmarks_clear_all);
			clearAllButton.setText(R.string.commonui_clear_all);
			addView(clearAllButton);
		}

		public ListView getBookmarksListView() {
			return list;
		}

		public void populateBookmarksList(CNPBookmarksListAdapter adapter) {
			list.setAdapter(adapter);
		}
	}

	/**
	 * The contents tab: the list of chapters (the publisher's TOC or the articles).
	 */
	public static class ContentsTab extends ListView {
		ContentsTab(Context context) {
			super(context);
			setId(R.id.contents_list);
		}

		public ListView getContentsListView() {
			return this;
		}

		public void populateChapterList(ArrayList<CNPContentsItemData> chapters) {
			setAdapter(new CNPContentsListAdapter(getContext(), chapters));
		}

		public void populateChapterList(CNPContentsListAdapter adapter) {
			setAdapter(adapter);
		}
	}
}
