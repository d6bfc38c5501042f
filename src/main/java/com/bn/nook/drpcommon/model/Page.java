package com.bn.nook.drpcommon.model;

import java.util.List;

/**
 * One page of a book: its image, its thumbnail and the links to the articles printed on it.
 */
public class Page {
	private int pageNumber;
	private String image;
	private String thumbnail;
	private List<ArticleLink> articles;

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	/**
	 * Null until the page gets its first article link.
	 */
	public List<ArticleLink> getArticles() {
		return articles;
	}

	public void setArticles(List<ArticleLink> articles) {
		this.articles = articles;
	}

	/**
	 * A link from the page to an article file; index is the article's position in the article list.
	 */
	public class ArticleLink {
		private String link;
		private int index;

		public ArticleLink(String link) {
			this.link = link;
		}

		public String getLink() {
			return link;
		}

		public int getIndex() {
			return index;
		}

		public void setIndex(int index) {
			this.index = index;
		}
	}
}
