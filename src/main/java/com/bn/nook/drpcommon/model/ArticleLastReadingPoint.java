/*
 * Holds one mutable vertical scroll offset, set when constructed and changeable later through its
 * setter.
 */
package com.bn.nook.drpcommon.model;

public class ArticleLastReadingPoint {

	private int scrollY;
	
	public ArticleLastReadingPoint(int scrollY){
		this.scrollY = scrollY;
	}
	
	public void setScrollY(int scrollY){
		this.scrollY = scrollY;
	}
	
	public int getScrollY(){
		return scrollY;
	}
}
