/*
 * Stand-in for the platform reader library's contents list item: a small working replacement
 * written from its callers.
 */
package com.bn.nook.reader.commonui;

/**
 * One row of the contents tab: a chapter number (a publisher TOC entry's page, or an article's
 * first page), its name, and optionally a thumbnail path and a summary.
 */
public class CNPContentsItemData {
	private int id;
	private String chapterNo;
	private String chapterName;
	private String thumbnail;
	private String summary;

	public CNPContentsItemData() {
	}

	public CNPContentsItemData(int id, String chapterNo, String chapterName) {
		this.id = id;
		this.chapterNo = chapterNo;
		this.chapterName = chapterName;
	}

	public int getId() {
		return id;
	}

	public String getChapterNo() {
		return chapterNo;
	}

	public void setChapterNo(String chapterNo) {
		this.chapterNo = chapterNo;
	}

	public String getChapterName() {
		return chapterName;
	}

	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}
}
