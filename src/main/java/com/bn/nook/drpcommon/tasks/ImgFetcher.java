/*
 * Loads one page's bitmap from url and url2 through ImageUtils on a background thread, optionally
 * scaled to a given width and height. onRun wraps the bitmap with its page number in a holder, and
 * getMessage hands that holder to the Handler with CMD_IMAGE_FETCHED as arg1. If onRun never
 * created a holder, the base class falls back to an empty message.
 */
package com.bn.nook.drpcommon.tasks;

import android.os.Message;
import android.os.Process;

import com.bn.nook.drpcommon.model.BitmapHolder;
import com.bn.nook.drpcommon.utils.ImageUtils;

public class ImgFetcher extends BaseTask{
	
	public static final int CMD_IMAGE_FETCHED = 201;

	private static final String TAG = "AF/DRP/ImgFetcher";
	
	private int page;
	private BitmapHolder bh = null;
	private String url;
	private String url2;
	private boolean loadScaledImages;
	private int screenWidth = -1;
	private int screenHeight = -1;
	
	public ImgFetcher(String url,String url2,int page){
		this(url, url2, page, false, -1, -1);
	}

	public ImgFetcher(String url,String url2,int page, boolean loadScaledImage, int width, int height)
	{
		this.url = url;
		this.url2 = url2;
		this.page = page;
		this.loadScaledImages = loadScaledImage;
		this.screenWidth = width;
		this.screenHeight = height;
	}
	/*
	 * Fetch the image in background.
	 */
	@Override
	public void onRun() {	
		Process.setThreadPriority(Process.THREAD_PRIORITY_LESS_FAVORABLE);
		
		bh = new BitmapHolder();
		bh.setPage(page);
		// The first-page flag passed to either loader is true only for page 0; the width and
		// height are read only on the scaled path.
		if (loadScaledImages) {
			bh.setBmp(ImageUtils.loadScaledMultiBitmap(url, url2, page == 0, screenWidth, screenHeight));			
		}
		else {
			bh.setBmp(ImageUtils.loadMultiBitmap(url, url2, page == 0));
		}
	}


	@Override
	protected Message getMessage(int msgId) {		
		// The holder is created before loading begins, so if the loader throws, TASK_FAILED_EVENT
		// still carries the holder, with its bitmap unset.
		if(bh == null || handler == null) {
			return null;
		}
		
		return handler.obtainMessage(msgId, CMD_IMAGE_FETCHED, 0, bh);
	}	
}
