/*
 * Pairs a bitmap with a page number; both stay unset (null and zero) until their setters run.
 */
package com.bn.nook.drpcommon.model;

import android.graphics.Bitmap;

public class BitmapHolder {
	private Bitmap bmp;
	private int page;
	
	public Bitmap getBmp(){
		return bmp;
	}
	
	public void setBmp(Bitmap bitmap){
		this.bmp = bitmap;
	}
	
	public int getPage(){
		return page;
	}
	
	public void setPage(int page){
		this.page = page;
	}
}
