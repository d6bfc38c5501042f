package com.bn.nook.drpcommon.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An article of the book: its file, id, title and the numbers of the pages it appears on.
 */
public class Article {
	private String ref;
	private String articleId;
	private String title;
	private String summary;
	private List<Integer> pages = new ArrayList<Integer>();

	public String getRef() {
		return ref;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}

	public String getArticleId() {
		return articleId;
	}

	public void setArticleId(String articleId) {
		this.articleId = articleId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	/**
	 * Never null; callers add page numbers to it.
	 */
	public List<Integer> getPages() {
		return pages;
	}
}
