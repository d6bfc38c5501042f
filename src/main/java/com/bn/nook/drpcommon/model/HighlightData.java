/*
 * Pairs a graphics region with an article URL string; the no-argument constructor leaves both null
 * until the setters fill them in.
 */
package com.bn.nook.drpcommon.model;

import android.graphics.Region;

public class HighlightData {
	private Region region;
	private String articleUrl;
	
	public HighlightData(){	}
	
	public HighlightData(Region region, String articleUrl){
		this.region = region;
		this.articleUrl = articleUrl;
	}
	
	public Region getRegion() {
		return region;
	}
	
	public void setRegion(Region region) {
		this.region = region;
	}
	
	public String getArticleUrl() {
		return articleUrl;
	}
	
	public void setArticleUrl(String articleUrl) {
		this.articleUrl = articleUrl;
	}
}
