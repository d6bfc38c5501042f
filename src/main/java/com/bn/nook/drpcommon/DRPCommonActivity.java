/*
 * Runs a tabbed reader for page-image publications that also have an article text view.
 * openProduct opens the content through the ContentReader singleton and reads the reading
 * direction on a background task. It then queues a ParsingTask whose pages, title, articles and
 * table of contents arrive as messages on UIHandler, which drives the UI state. Two PageGallery
 * views share that state: contentGallery shows page images, and articlesGallery shows article
 * views while textView is visible ("text mode"). In landscape a gallery position p > 0 stands for
 * the spread of pages 2p-1 and 2p, so positions and page indexes are converted back and forth
 * throughout. Subclasses supply the abstract hooks for messages not handled here, usage and
 * performance logging, bookmarks, settings and MIME types.
 */
package com.bn.nook.drpcommon;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CacheManager;
import android.webkit.PluginData;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;

import com.bn.nook.drpcommon.adapters.ArticlesAdapter;
import com.bn.nook.drpcommon.adapters.ContentAdapter;
import com.bn.nook.drpcommon.bookmarks.IBookmarkHandler;
import com.bn.nook.drpcommon.content.ContentReader;
import com.bn.nook.drpcommon.controllers.BasicScaleGestureDetector;
import com.bn.nook.drpcommon.controllers.IScaleGestureDetector;
import com.bn.nook.drpcommon.controllers.ImageViewTouchEventsController;
import com.bn.nook.drpcommon.misc.PageAutoTurnerLauncher;
import com.bn.nook.drpcommon.model.Article;
import com.bn.nook.drpcommon.model.Page;
import com.bn.nook.drpcommon.model.Page.ArticleLink;
import com.bn.nook.drpcommon.model.TableOfContent;
import com.bn.nook.drpcommon.model.UsageData;
import com.bn.nook.drpcommon.tasks.BaseTask;
import com.bn.nook.drpcommon.tasks.ParsingTask;
import com.bn.nook.drpcommon.tasks.TaskManager;
import com.bn.nook.drpcommon.utils.Utils;
import com.bn.nook.drpcommon.views.AdapterView;
import com.bn.nook.drpcommon.views.ArticleView;
import com.bn.nook.drpcommon.views.ControlBarHolder;
import com.bn.nook.drpcommon.views.FooterView;
import com.bn.nook.drpcommon.views.HeaderView;
import com.bn.nook.drpcommon.views.ImageViewTouch;
import com.bn.nook.drpcommon.views.PageGallery;
import com.bn.nook.drpcommon.views.SelectArticleView;
import com.bn.nook.drpcommon.views.TextView;
import com.bn.nook.drpcommon.views.TipBubble;
import com.bn.nook.drpcommon.widgets.ProgressIndicator;
import com.bn.nook.epub.License;
import com.bn.nook.epub.Meta.ReadingDirection;
import com.bn.nook.reader.commonui.BrightnessSettings;
import com.bn.nook.reader.commonui.ReaderCommonConfView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class DRPCommonActivity extends TabActivity implements TabHost.OnTabChangeListener {
	protected static final String TAG = "AF/DRP/DRPCommonActivity";
	/**
	 * Message codes handled by UIHandler; codes it does not recognise are passed to
	 * handleUIMessage.
	 */
	public static final int	SHOW_TOOLBAR_CMD       	= 100;
	public static final int ERROR_CMD			   	= 101;
	public static final int	HIDE_TOOLBAR_CMD       	= 105;
	public static final int	PAGE_CLICKED_CMD		= 107;
	public static final int	GOTO_PAGE_CMD			= 103;
	public static final int TEXTVIEW_GOTO_PAGE_CMD 	= 104;
	public static final int HIDE_TEXT_PREVIEW 	   	= 108;
	public static final int PAGE_CHANGED_EVENT		= 109;
	public static final int REPORT_USAGE_CMD	    = 110;
	/**
	 * Pages in book order, set from CMD_SET_PAGES; a null list means parsing has not delivered
	 * yet, and most readers check for that.
	 */
	protected ArrayList<Page> pages;
	/**
	 * Holds page positions, meaning the current page (in landscape the first page of the spread)
	 * or the first page of an article, not page numbers.
	 */
	protected ArrayList<Integer> bookmarks;
	protected ArrayList<Article> articles;
	protected TableOfContent toc;
	/**
	 * Selected contentGallery position, not a page index: in landscape position 3 stands for pages
	 * 5 and 6. It stays -1 from openProduct until the gallery reports a selection.
	 */
	protected int curPageIndex = -1;
	protected PageGallery contentGallery;
	protected PageGallery articlesGallery;
	/**
	 * Created in onCreate, so its messages run on the thread that created the activity; views,
	 * tasks and this class all post to it.
	 */
	protected Handler handler;
	protected TaskManager taskManager;
	protected HeaderView headerView;
	protected FooterView footerView;
	protected ViewGroup topFrame;
	protected ProgressIndicator contentProgress;
	protected ProgressIndicator articleProgress;
	protected TextView textView;
	protected TipBubble	tipBubble;
	protected String path;
	protected String ean;
	protected TouchEventsController touchEventsController;
	private AlertDialog alertDialog;
	/**
	 * Set while a bookmark toggle is being applied; see the BOOKMARK_STATE_CHANGED_CMD case for
	 * when it clears.
	 */
	protected boolean bookmarkLock = false;
	/**
	 * A value of 1 marks a sideloaded product; bookmark usage events are not reported for it.
	 */
	protected int bookDna = -1;
	protected int orientation  = Configuration.ORIENTATION_UNDEFINED;
	protected long loadingStartTime = 0;
	/**
	 * When set, orientation changes, bookmark loading in onStart and incoming CMD_SET_BOOKMARKS
	 * messages are ignored.
	 */
	protected boolean ignoreNewIntents = false;
	/**
	 * Written by performPrefetchContent before it starts its worker thread, which then reads it.
	 */
	private int previousSelection = 0;
	/**
	 * Starts at -1 so the first article change is treated as new, with no ARTICLE_VIEWED report
	 * for a previous article.
	 */
	private int previousArticlePosition = -1;
	protected ReadingDirection readingDirection = ReadingDirection.leftToRight;
	protected SelectArticleView selectArticleView;
	private Animation previewOutAnimation;
	private Animation previewInAnimation;
	/**
	 * Prevents hideTextPreview from restarting the fade-out while one is already running.
	 */
	private boolean previewOutAnimationStarted = false;
    protected View modeBtnFrame;
	private ControlBarHolder controlBar;
	/**
	 * Static, so it is shared by every instance; openProduct sets it to the path and then to the
	 * name ContentReader reports, which is what the parsing task receives.
	 */
	protected static String latestFile;
    private ReaderCommonConfView removeAllBookmarksConfView;
	
	//R.ids
	protected int topFrameId = R.id.topFrame;
	protected int headerViewId = R.id.header;
	protected int selectArticleViewId = R.id.select_article_view;
	protected int contentProgressId = R.id.content_progress;
	protected int articleProgressId = R.id.article_progress;
	protected int textViewId = R.id.text_frame;
	protected int tipBubbleId = R.id.tip_bubble_view;	
	
	protected int contentGalleryId = R.id.image_view;
	protected int articlesGalleryId = R.id.articles_view;
	
	protected int modeBtnId = R.id.mode_btn;
	protected int modeBtnFrameId = R.id.mode_btn_frame;
	protected int navBarId = R.id.cnp_navbar_layout;
	protected int textOptionsViewId = R.id.text_options_view;
	protected int brightnessViewId = R.id.brightness_view;
    
	/**
	 * Order matters: the handler must exist before views receive it, headerView must be found
	 * before initModeBtn hands it the mode button, and updateLayout needs modeBtnFrame and
	 * selectArticleView to be initialised.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate..");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		orientation = Utils.getOrientation(this);
		taskManager = new TaskManager(getApplication());
		handler = new UIHandler();
		
		topFrame = (ViewGroup) findViewById(topFrameId);
		headerView = (HeaderView) findViewById(headerViewId);
		headerView.setHandler(handler);
		headerView.setOrientation(orientation);
		footerView = (FooterView) findViewById(R.id.footer);
		footerView.setHandler(handler);
		getTabHost().setOnTabChangedListener(this);
		controlBar = new ControlBarHolder(this, getTabHost(), navBarId, textOptionsViewId, brightnessViewId);
		controlBar.setHandler(handler);
		controlBar.adjustTabHeights(orientation);
		contentProgress = (ProgressIndicator) findViewById(contentProgressId);
		contentProgress.setImageSrc(R.drawable.progress_indicator_background);
		articleProgress = (ProgressIndicator) findViewById(articleProgressId);		
		articleProgress.setImageSrc(0);
		textView = (TextView) findViewById(textViewId);
		tipBubble = (TipBubble) findViewById(tipBubbleId);
		alertDialog = new AlertDialog.Builder(this).create();

		initSelectArticleView();
		initModeBtn();
		initContentGallery();
		initArticlesGallery();
		initAnimations();
		initTouchEventsController();
		initRemoveAllBookmarksConfView();
		
		updateLayout();
		// A missing system setting falls back to 255, full brightness.
		int sysBrightness = BrightnessSettings.getInt(this.getContentResolver(), 
					 						 		  "screen_brightness", 
					 						 		  255);
		setBrightness (sysBrightness);
	}
	
	/**
	 * Applies a 0..255 system brightness value to this window only. Values of 30 or less are
	 * raised to 30, so 20 becomes 30/255, about 0.118, while 255 gives 1.0.
	 */
	private void setBrightness (int brightnessValue)
	{
		 Log.d(TAG, "setBrightness: "+brightnessValue);
		 //min brightness = 30
		 if (brightnessValue<=30)
			 brightnessValue = 30;
		 
		 WindowManager.LayoutParams windowAttrs = this.getWindow().getAttributes();
		 windowAttrs.screenBrightness = brightnessValue/255.0F;	
		 Log.d(TAG, "windowAttrs.screenBrightness: "+brightnessValue);
		 if (windowAttrs.screenBrightness<=0)
			 windowAttrs.screenBrightness = 0.11764706F;
		 
		 this.getWindow().setAttributes(windowAttrs);
	}
			
	
	/**
	 * The brightness is read again on resume, since the system setting may have changed while the
	 * activity was paused.
	 */
	@Override
	protected void onResume() {		
		super.onResume();
		int sysBrightness = BrightnessSettings.getInt(this.getContentResolver(), 
				 										"screen_brightness", 
				 										255);			
		
		setBrightness (sysBrightness);
	}
	

	/**
	 * Stops background tasks first, then logs the close and closes the shared ContentReader.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		taskManager.stop();
		closeProduct();
	}

	private void initSelectArticleView() {
		selectArticleView = (SelectArticleView) findViewById(selectArticleViewId);
		selectArticleView.setHandler(handler);		
	}

	/**
	 * The frame is a larger touch target around the mode button. It forwards every touch and click
	 * to the button and consumes the touch itself, so the views behind it never see the touch.
	 */
	private void initModeBtn() {
		headerView.setModeBtn((ImageView) findViewById(modeBtnId));
		modeBtnFrame = findViewById(modeBtnFrameId);
		modeBtnFrame.setOnTouchListener (new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				headerView.getModeBtn().onTouchEvent(event);
				return true;
			}
		});
		modeBtnFrame.setOnClickListener (new View.OnClickListener(){
			public void onClick(View v) {
				headerView.getModeBtn().performClick();
			}
		});

	}

	private void initContentGallery() {
		contentGallery = (PageGallery) findViewById(contentGalleryId);
		contentGallery.setHandler(handler);
		contentGallery.setEnableFling(true);
		
		// The pending PAGE_CHANGED_EVENT is dropped before a new one is posted, so quick
		// successive swipes lead to one prefetch and one usage report. arg1 carries the position,
		// but the handler reads the gallery's selection again.
		contentGallery.setOnFinishedMovementCallback(new PageGallery.IOnFinishedMovementCallback() {
			public void onFinishedMovement(PageGallery sender) {
				int position = sender.getSelectedItemPosition();
					
					handler.removeMessages(PAGE_CHANGED_EVENT);
					Message msg = handler.obtainMessage(PAGE_CHANGED_EVENT,
							position, -1);
					handler.sendMessage(msg);
			}
		});
		contentGallery.setSupportVerticalScrolls(false);

		contentGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				curPageIndex = position;
				// The progress bar counts pages, so a landscape position is mapped to the left
				// page of its spread: position 3 gives page 5, and position 0 stays 0.
				contentProgress.setCurPage(orientation == Configuration.ORIENTATION_PORTRAIT ? 
												curPageIndex :
												((curPageIndex > 0) ? (2 * curPageIndex - 1) : curPageIndex));				
				checkForTextIndicator(position);
				if (selectArticleView.getVisibility() == View.VISIBLE) {
					selectArticleView.setVisibility(View.GONE);
				}
				closeFooter();

				// The bound is checked on the gallery position while the lookup uses the mapped
				// page index, position 2 reading page 3 in landscape.
				if (pages != null && position >= 0	&& position < pages.size()) {
					Page page = pages.get(orientation == Configuration.ORIENTATION_PORTRAIT ? position
							: position > 0 ? (2 * position - 1) : position);
					setBookmarkImg(page.getPageNumber());
				}
				((ContentAdapter)contentGallery.getAdapter()).setCenterPosition(position);
				// Ends the timing started by perfLogStart for OPEN_BOOK or GO_TO_PAGE once a page
				// is selected.
				perfLogStop();
			}

			public void onNothingSelected(AdapterView<?> parent) {
				checkForTextIndicator(-1);
			}
		});
	}

	/**
	 * Edge taps do not turn articles. The gallery gets its own handler: SHOW_TOOLBAR_CMD is
	 * forwarded to UIHandler with both args 0, and every other message goes straight to the
	 * subclass's handleUIMessage, bypassing UIHandler's switch.
	 */
	private void initArticlesGallery() {
		articlesGallery = (PageGallery) findViewById(articlesGalleryId);
		articlesGallery.setSupportPageTurnOnEdgeTap(false);
		articlesGallery.setOffscreenPrefetchXDelta(40);
		articlesGallery.setHandler(new Handler(){
			public void handleMessage(Message msg) {
				switch(msg.what) {
					case SHOW_TOOLBAR_CMD: {
						handler.obtainMessage(SHOW_TOOLBAR_CMD, 0, 0).sendToTarget();
					}
					break;
					default:
						handleUIMessage(msg);
				}
			}
		});
		// After each swipe between articles, the progress is shown again in text mode, any tip is
		// hidden and onArticleChanged updates state for the new article.
		articlesGallery.setOnFinishedMovementCallback(new PageGallery.IOnFinishedMovementCallback() {
			public void onFinishedMovement(PageGallery sender) {
				if( isTextMode() ){
					articleProgress.show();
				}
				if(tipBubble != null && tipBubble.getVisibility() == View.VISIBLE){
					tipBubble.hide();
				}
				onArticleChanged(sender.getSelectedItemPosition());
			}
		});		
	}
	
	/**
	 * The delegate covers the whole display bounds. dispatchTouchEvent also feeds every event to
	 * the same controller directly.
	 */
	private void initTouchEventsController()
	{
		DisplayMetrics dm = getResources().getDisplayMetrics();
		Rect r = new Rect(0,0,dm.widthPixels,dm.heightPixels);
		touchEventsController = new TouchEventsController(this);
		topFrame.setTouchDelegate(new TouchDelegate(r, touchEventsController));
	}
	
	/**
	 * textView stays VISIBLE during the fade-out, so isTextMode stays true until onAnimationEnd
	 * hides it. Only then does checkForTextIndicator recompute the header buttons for the current
	 * page and the started flag clear.
	 */
	private void initAnimations() {		
		previewOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		previewOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			public void onAnimationStart(Animation animation) {								
			}
			
			public void onAnimationRepeat(Animation animation) {				
			}
			
			public void onAnimationEnd(Animation animation) {				
				textView.setVisibility(View.GONE);
				checkForTextIndicator(curPageIndex);
				previewOutAnimationStarted = false;
			}
		});
		previewInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);		
	}
		
	void initRemoveAllBookmarksConfView()
	{
		// Either button closes the dialog. Bookmarks are removed only for the OK button, with a
		// bookmark handler present and a non-empty list.
		removeAllBookmarksConfView = new ReaderCommonConfView(this,
												getResources().getString(R.string.remove_all_bookmarks_conf_title),
												getResources().getString(R.string.remove_all_bookmarks_conf_text));
        removeAllBookmarksConfView.getGoButton().setText(getResources().getString(R.string.remove_all_button_lable));
        removeAllBookmarksConfView.setTitleImageResId(R.drawable.r_header_removebook);
        removeAllBookmarksConfView.setButtonOnclickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				
				if(    (getBookmarkHandler() != null)						
					&& (v.getId() == removeAllBookmarksConfView.getOkButtonId())
					&& (bookmarks != null)
					&& (bookmarks.size() > 0)) {
					// The handler is called with -1 as the page and this ean. Without asynchronous
					// updates the local list is emptied now, and the same list object is then
					// posted as a CMD_SET_BOOKMARKS message either way.
					getBookmarkHandler().removeBookmark(-1, ean);
					if(!getParameters().asyncBookmarksUpdate()) {
						bookmarks.clear();
					}
					// bookmarks loaded
					handler.obtainMessage(IBookmarkHandler.CMD_SET_BOOKMARKS, bookmarks).sendToTarget();
				}
				alertDialog.dismiss();
			}
		});		
	}
	
	/**
	 * Logs PRODUCT_CLOSED directly rather than through the handler, since it also runs from
	 * onDestroy.
	 */
	protected void closeProduct() {
		UsageData data = new UsageData(UsageTags.PRODUCT_CLOSED, ean);
		usageLog(data.event, data.data);
		ContentReader.getInstance().close();
	}

	/**
	 * Resets reader state for a new book. Failures stop at the error dialog or credential dialog;
	 * otherwise loading continues asynchronously: direction task, then ParsingTask, then CMD_SET_*
	 * messages on UIHandler.
	 */
	protected void openProduct(String path, int bookDNA, String ean) {		
		Log.i(TAG, "openProduct path: " + path + " bookDNA: " + bookDNA + " ean: " + ean);
		latestFile = path;
		this.path = path;
		this.ean = ean;
		bookDna = bookDNA;
		
		// GOTO_PAGE_CMD logs the time elapsed since this moment.
		loadingStartTime = System.currentTimeMillis();
		curPageIndex = -1;
		
		// Stopped by perfLogStop when the gallery is first made visible in GOTO_PAGE_CMD or when a
		// page is selected.
		perfLogStart(Action.OPEN_BOOK);

		// The header is shown only in portrait; landscape gives its space to the spread.
		if(headerView != null) {
			headerView.setTitle("");
			headerView.hideAlwaysModeBtn();
			headerView.setVisibility(orientation == Configuration.ORIENTATION_PORTRAIT ? View.VISIBLE : View.GONE);
		}
		if (selectArticleView != null && selectArticleView.getVisibility() == View.VISIBLE) {
			selectArticleView.setVisibility(View.GONE);
		}		
		closeFooter();
		if (selectArticleView != null && selectArticleView.getVisibility() == View.VISIBLE) {
			selectArticleView.setVisibility(View.GONE);
		}

		// Tasks from the previous book are cancelled before the manager is started again, so stale
		// parsing results are not posted.
		taskManager.cancelTasks();

		// GOTO_PAGE_CMD treats INVISIBLE as "first navigation": it builds a fresh adapter, selects
		// the page and only then shows the gallery.
		contentGallery.setVisibility(View.INVISIBLE);
		if (contentGallery.getAdapter() != null) {
			((ContentAdapter) contentGallery.getAdapter()).clearCache();
		}
		if (articlesGallery != null) {
			// The articles adapter stays null until CMD_SET_ARTICLES supplies a new one.
			articlesGallery.setAdapter(null);
		}
		
		taskManager.start();

		// book DNA 1 is a sideloaded product
		final String usage = (bookDna == 1 ? UsageTags.SIDELOAD_PRODUCT_OPENED : UsageTags.PRODUCT_OPENED);
		// curPageIndex was reset to -1 above, so the data always ends in ";-1", for example
		// "<ean>;Purchased;-1".
		handler.obtainMessage(REPORT_USAGE_CMD, new UsageData(usage, ean + ";Purchased;" + curPageIndex)).sendToTarget();

		try{
			// The intent's MIME type is passed with the path. OPEN_FAILED and exceptions post
			// ERROR_CMD, DECRYPTION_FAILED asks for credentials, and all three return before
			// parsing starts.
			ContentReader.OpenResult result = ContentReader.getInstance().open(path, getIntent().getType(), this);
			
			if(result == ContentReader.OpenResult.OPEN_FAILED) {
				Message msg = handler.obtainMessage(ERROR_CMD, getResources().getString(R.string.unable_to_open_book));
				handler.sendMessage(msg);
				return;
			}
			
			if(result == ContentReader.OpenResult.DECRYPTION_FAILED) {
				showUserCredentialDialog();
				return;
			}
		} catch (Exception e) {
			Log.e(TAG, "Error opening file " + path, e);
			Message msg = handler.obtainMessage(ERROR_CMD, getResources().getString(R.string.unable_to_open_book));
			handler.sendMessage(msg);
			return;
		}
			
		latestFile = ContentReader.getInstance().getFileName();

		// The direction is read off the UI thread; onPostExecute runs back on it. A null direction
		// queues no ParsingTask, so no pages arrive for this book.
		AsyncTask<Void, Void, ReadingDirection> readingDirectionTask = new AsyncTask<Void, Void, ReadingDirection>() {
			@Override
			protected ReadingDirection doInBackground(Void... params) {
				return ContentReader.getInstance()
						.getReadingDirection();
			}

			@Override
			protected void onPostExecute(ReadingDirection readingDir) {
				if (readingDir != null) {
					readingDirection = readingDir;

					if (footerView != null) {
						footerView
								.setReadLeftToRight(readingDirection == ReadingDirection.leftToRight);
					}
					if (controlBar != null) {
						controlBar
								.setReadLeftToRight(readingDirection == ReadingDirection.leftToRight);
					}
					// The parser gets the direction so page order matches it; its results come
					// back as CMD_SET_* messages.
					ParsingTask parsingTask = new ParsingTask(latestFile, DRPCommonActivity.this, readingDirection);
					parsingTask.setHandler(handler);
					addAppTask(parsingTask);
				}				
			}
		};
		readingDirectionTask.execute();					
	}

	protected void closeFooter() {
		if(footerView.isOpened()) {
			footerView.animateClose();
		}
	}

	/**
	 * With fast set the view disappears at once; otherwise it fades out and
	 * previewOutAnimationStarted blocks a second call. It also resets the header, footer buttons
	 * and control-bar dialogs, and drops pending text-view page syncs.
	 */
	protected void hideTextPreview(boolean fast) {
		if (textView.getVisibility() == View.VISIBLE && !previewOutAnimationStarted) {
			if (!fast) {
				previewOutAnimationStarted = true;
				textView.startAnimation(previewOutAnimation);
			} else {
				textView.setVisibility(View.GONE);
			}
			headerView.setTextMode(false, false);
			if(footerView.isOpened()) {
				footerView.animateClose();
			}			
			footerView.hideButton(FooterView.FIND_BUTTON);
			footerView.hideButton(FooterView.TEXT_BUTTON);
			controlBar.closeAllDialogs();
			footerView.showPreview();
			handler.removeMessages(TEXTVIEW_GOTO_PAGE_CMD);
			// performGotoPage only moves while isTextMode is true. After a fade start the view is
			// still visible, so the gallery jumps to the article's first page. After a fast hide
			// it is already GONE, so no jump happens.
			if (articles != null && articlesGallery != null) {
				Article article = articles.get(articlesGallery.getSelectedItemPosition());
				performGotoPage(article.getPages().get(0));
			}
		}
		// The tip is hidden even when the text view was not showing.
		hideTipBubble();
	}

	/**
	 * Returns the content gallery position, or the footer's page index when content is false.
	 */
	public int getCurPageIndex(boolean content) {
		return content ? curPageIndex : footerView.getCurPageIndex(); 
	}
	
	/**
	 * Converts a page index to a gallery position in landscape: (int)(g/2 + 0.5 + (g odd ? 1 :
	 * 0)), so 0 gives 0, 1 and 2 give 1, 3 and 4 give 2. This inverts the 2p-1 mapping. The
	 * gallery only moves in text mode and when the target differs.
	 */
	protected void performGotoPage(int gotoPage) {
		if (orientation != Configuration.ORIENTATION_PORTRAIT) {
			gotoPage = (int) ((gotoPage / 2) + 0.5 + ((gotoPage % 2 == 0) ? 0 : 1));
		}
		Log.d(TAG, "Go to page from text view: " + gotoPage);
		if (isTextMode() && gotoPage != curPageIndex) {
			contentGallery.setFadeSelection(gotoPage);
		}	
	}

	/**
	 * Text mode is defined only by textView being visible; a missing view counts as not in text
	 * mode.
	 */
	protected boolean isTextMode() {
		return textView != null ? textView.getVisibility() == View.VISIBLE : false;
	}

	/**
	 * Preloads the images on both sides of a gallery position on a new thread. It reads a local
	 * copy of pages and skips the work in text mode. Position 0 loads only 1, and the last
	 * position loads only its predecessor.
	 */
	protected void performPrefetchContent(final int position) {
		previousSelection = position;
		Log.w("DRPCommonActivity", "performPrefetchContent() " + position);
		new Thread(new Runnable() {
			public void run() {
				final ArrayList<Page> pages = DRPCommonActivity.this.pages;
				if (pages != null && previousSelection >= 0
						&& position < pages.size() && !isTextMode()) {
					ContentAdapter contentAdapter = (ContentAdapter) contentGallery
							.getAdapter();
					
					// always preload left and right pages
					if (position < pages.size() - 1) {
						// Fetch next image
						contentAdapter.loadImage(position + 1);
					}
					if ( position > 0) {
						// Fetch previous image
						contentAdapter.loadImage(position - 1);
					}
				}
			}
		}).start();
	}

	/**
	 * Updates the header bookmark icon for the given value through isCurrentPageBookmarked.
	 */
	protected void setBookmarkImg(int curPage) {
		headerView.setBookmarked(isCurrentPageBookmarked(curPage));
	}

	/**
	 * Outside text mode the argument is looked up in bookmarks as is. In text mode it is ignored,
	 * and the first page of the selected article is looked up instead; with no valid selection it
	 * looks up -1. A null list means not bookmarked.
	 */
	protected boolean isCurrentPageBookmarked(int curPage) {
		int pagePosition = -1;
		if (!isTextMode()) {			
			pagePosition = curPage;
		} else {
			if (articles != null && articlesGallery != null) {
				if (articlesGallery.getSelectedItemPosition() >= 0 && articlesGallery.getSelectedItemPosition() < articles.size()) {
					Article article = articles.get(articlesGallery.getSelectedItemPosition());
					pagePosition = article.getPages().get(0);
				}
			}
		}
		return bookmarks != null && bookmarks.contains(pagePosition);
	}

	/**
	 * Three outcomes: an open article list is closed and the mode button is restored; a closed
	 * footer is opened when toggleToc is set, synced to the current page, with the page progress
	 * hidden; otherwise the footer closes.
	 */
	private void pageClicked(boolean toggleToc) {
		Log.e("TEST", "pageClicked");
		if (selectArticleView.getVisibility() == View.VISIBLE) {			
			selectArticleView.setVisibility(View.GONE);
			headerView.setModeBtnPressed(false);
			if (headerView.isMultipleArticles() || !isTextMode()) {
				headerView.showModeBtn();
			}
			closeFooter();
		} else if (!footerView.isOpened() && toggleToc) {
			footerView.setVisibility(View.VISIBLE);
			performSyncPreview();
			footerView.animateOpen();
			contentProgress.hide();
		} else {
			closeFooter();
			if (selectArticleView.getVisibility() == View.VISIBLE) {
				selectArticleView.setVisibility(View.GONE);
			}
			headerView.setModeBtnPressed(false);
		}
	}

	/**
	 * Maps the current position to a page index for the footer preview. Landscape doubles it, so
	 * position 2 previews page 4, the right page of its spread.
	 */
	private void performSyncPreview() {
		int idx = curPageIndex;
		if (orientation != Configuration.ORIENTATION_PORTRAIT) {
			idx = idx * 2;
		}
		if (pages != null && idx >= 0 && idx < pages.size()) {
			footerView.syncNavigationPreview(idx);
		}		
	}

	/**
	 * Chooses what "text mode" opens for the visible page or spread. A single article on the only
	 * page with articles is opened directly. When both pages have articles, their union by index
	 * is listed, or opened if it holds one article. Otherwise the page's own article list is
	 * shown. Example: landscape position 2 reads pages 3 and 4; with articles {5} and {5,6} the
	 * union {5,6} is listed.
	 */
	private void showTextPreview(int position) {
		if (orientation == Configuration.ORIENTATION_LANDSCAPE && position > 0) {
			position = 2 * position - 1;
		}
		if (pages != null && position >= 0 && position < pages.size()) {
			Page page = pages.get(position);
			Page nextPage = null;	
			// The neighbour page is considered only in landscape, so portrait never merges.
			if (pages != null && position+1 >= 0 && position+1 < pages.size() && orientation == Configuration.ORIENTATION_LANDSCAPE) {
				nextPage = pages.get(position+1);
			}			
			if (page.getArticles() != null && page.getArticles().size() == 1 && 
				(nextPage == null || nextPage.getArticles() == null || nextPage.getArticles().size() == 0)) {
				showArticle(page.getArticles().get(0).getIndex());
			} else if (nextPage != null && nextPage.getArticles() != null && nextPage.getArticles().size() == 1 && 
					   (page == null || page.getArticles() == null || page.getArticles().size() == 0)) {
				showArticle(nextPage.getArticles().get(0).getIndex());
			} else if (nextPage != null && nextPage.getArticles() != null && nextPage.getArticles().size() != 0) {
				List<ArticleLink> bothArticles = new ArrayList<ArticleLink>();
				if (page != null && page.getArticles() != null) {
					for(int i = 0, end = page.getArticles().size(); i < end; i++) {
						bothArticles.add(page.getArticles().get(i));
					}
				}
				if (nextPage != null && nextPage.getArticles() != null) {
					for(int i = 0, end = nextPage.getArticles().size(); i < end; i++) {
						boolean found = false;
						for(int j = 0, endj = bothArticles.size(); !found && j < endj; j++) {
							if (bothArticles.get(j).getIndex() == nextPage.getArticles().get(i).getIndex()) {
								found = true;
							}
						}
						if (!found) {
							bothArticles.add(nextPage.getArticles().get(i));
						}
					}
				}
				if (bothArticles.size() > 1) {
					selectArticleView.showArticles(bothArticles);
					selectArticleView.setVisibility(View.VISIBLE);
					selectArticleView.startAnimation(previewInAnimation);
					headerView.setModeBtnPressed(true);
				} else {
					showArticle(page.getArticles().get(0).getIndex());
				}
			} else {
				selectArticleView.showArticles(page.getArticles());
				selectArticleView.setVisibility(View.VISIBLE);
				selectArticleView.startAnimation(previewInAnimation);
				headerView.setModeBtnPressed(true);				
			}			
		} 
	}

	/**
	 * Opens the article at articleIndex in the articles gallery and hides the selection list.
	 */
	private void showArticle(int articleIndex) {		
		selectArticleView.setVisibility(View.GONE);		
		headerView.setModeBtnPressed(false);
		// Launch effects run only when the text view was hidden: fade-in, usage report, the
		// footer buttons and, at the end, the article progress.
		boolean launching = textView.getVisibility() != View.VISIBLE;
		if (launching) {
			textView.setVisibility(View.VISIBLE);			
			textView.startAnimation(previewInAnimation);
			// Gallery children are indexed relative to the first visible position. An article that
			// is not laid out gives null, and false is reported.
			ArticleView articleView = (ArticleView) articlesGallery.getChildAt(articleIndex - articlesGallery.getFirstVisiblePosition());
			boolean scrolledToBottom = articleView != null ? articleView.isScrolledToBottom() : false;
			handler.obtainMessage(REPORT_USAGE_CMD, new UsageData(UsageTags.ARTICLE_VIEW_LAUNCHED, ean + ";" + Boolean.toString(scrolledToBottom))).sendToTarget();	
			footerView.showButton(FooterView.FIND_BUTTON);
			footerView.showButton(FooterView.TEXT_BUTTON);
			footerView.hidePreview();
		}		
		headerView.hideModeBtn();
		articlesGallery.setSelection(articleIndex, true);
		// The tip is shown once, after the selection, whose movement hides a shown tip. The
		// setting is cleared before it is displayed.
		if (getSettings().isShowArticleTip()) {
			getSettings().setShowArticleTip(false);
			showTipBubble(Tip.ARTICLE_SWIPE);														
		}			
		if (launching) {
			articleProgress.show();
		}		
	}	
	
	/**
	 * Maps the tip to its string; a zero id shows nothing. The bubble is placed one bubble width
	 * in from the right edge of topFrame, at half its height.
	 */
	protected void showTipBubble(Tip tip) {
		int msgId = 0;
		switch (tip) {
		case ARTICLE_SWIPE:
			msgId = R.string.article_swipe_tip;
			break;
		default:
			break;
		}
		if (msgId > 0) {						
			tipBubble.showTipBubbleWithText(msgId, topFrame.getWidth() - getResources().getDimensionPixelSize(R.dimen.tip_bubble_width), 
							 topFrame.getHeight()/2, getResources().getDimensionPixelSize(R.dimen.tip_bubble_width), 135,
							 2, null, false);
		}		
	}
	
	protected void hideTipBubble(){
		tipBubble.hide();		
	}	

	/**
	 * Decides whether the header's mode button is shown and whether the page counts as having
	 * several articles. A position with no pages, including -1 from onNothingSelected, hides the
	 * button. In landscape, position p reads the left page 2p-1 and then the right page 2p;
	 * position 0 reads pages 0 and 1.
	 */
	protected void checkForTextIndicator(int position) {
		if (orientation == Configuration.ORIENTATION_LANDSCAPE && position > 0) {
			position = 2 * position - 1;
		}
		if (position >= 0 && position < pages.size()) {
			Page firstPage = null;
			if (pages != null && position >= 0 && position < pages.size()) {
				firstPage = pages.get(position);			
				if (firstPage.getArticles() != null && firstPage.getArticles().size() > 0) {
					headerView.setTextMode(false, firstPage.getArticles().size() > 1);
					// The button stays visible with one article only when not already in text
					// mode; with several it always stays, so the user can pick another.
					if (firstPage.getArticles().size() > 1 || !isTextMode()) {
						headerView.showModeBtn();
					} else {
						headerView.hideModeBtn();
					}	
				} else {
					headerView.setTextMode(false, false);
					headerView.hideModeBtn();
				}										
			}
			// The right page can override the left page's result. If only the right page has
			// articles, its own count decides. If both have articles, any index on the right that
			// differs from one on the left counts as multiple: {5} with {6} is multiple, {5} with
			// {5} is not.
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				position++;
				if (pages != null && position >= 0 && position < pages.size()) {
					Page page = pages.get(position);
					if (page.getArticles() != null && page.getArticles().size() > 0
						&& (firstPage == null || firstPage.getArticles() == null || firstPage.getArticles().size() == 0)) {
						headerView.setTextMode(false, page.getArticles().size() > 1);
						if (page.getArticles().size() > 1 || !isTextMode()) {
							headerView.showModeBtn();
						} else {
							headerView.hideModeBtn();
						}		
					} else {
						if (firstPage != null && firstPage.getArticles() != null && firstPage.getArticles().size() != 0) {
							boolean found = false;
							if (page != null && page.getArticles() != null) {
								for(int j = 0, endj = firstPage.getArticles().size(); !found && j < endj; j++) {
									int article = firstPage.getArticles().get(j).getIndex();
									for(int k = 0, endk = page.getArticles().size(); !found && k < endk; k++) {
										if (page.getArticles().get(k).getIndex() != article) {
											found = true;
										}
									}
								}
							}
							headerView.setTextMode(false, found || firstPage.getArticles().size() > 1);	
							if (found || firstPage.getArticles().size() > 1 || !isTextMode()) {
								headerView.showModeBtn();
							} else {
								headerView.hideModeBtn();
							}
						} else {
							headerView.setTextMode(false, false);
							headerView.hideModeBtn();
						}
					}					
				}					
			}													
		} else {
			headerView.setTextMode(false, false);
			headerView.hideModeBtn();
		}
	}
	
	/**
	 * Reports ARTICLE_CHANGED on every settle. Only when the position differs from
	 * previousArticlePosition does it report ARTICLE_VIEWED for the old article and ARTICLE_OPENED
	 * for the new one, close the footer, update the bookmark icon and reset the header.
	 */
	private void onArticleChanged(int position) {
		Article article = articles.get(position);
		handler.obtainMessage(REPORT_USAGE_CMD, new UsageData(UsageTags.ARTICLE_CHANGED, ean + ";" + article.getArticleId())).sendToTarget();
		if (selectArticleView.getVisibility() == View.VISIBLE) {
			selectArticleView.setVisibility(View.GONE);
		}
		headerView.hideModeBtn();
		if (isTextMode()) {
			articleProgress.setCurPage(position);
			articleProgress.show();
		}
		if (previousArticlePosition != position) {
			if (previousArticlePosition >= 0 && previousArticlePosition < articles.size()) {
				handler.obtainMessage(REPORT_USAGE_CMD, new UsageData(UsageTags.ARTICLE_VIEWED, articles.get(previousArticlePosition).getTitle())).sendToTarget();
			}
			closeFooter();
			handler.obtainMessage(REPORT_USAGE_CMD, new UsageData(UsageTags.ARTICLE_OPENED, article.getTitle())).sendToTarget();
			int pagePosition = article.getPages().get(0);
			if (orientation != Configuration.ORIENTATION_PORTRAIT) {
				// Same page-to-position conversion as performGotoPage: article page 7 becomes
				// landscape position 4.
				pagePosition = (int) ((pagePosition / 2) + 0.5 + ((pagePosition % 2 == 0) ? 0 : 1));				
			}
			if (pages != null && position >= 0 && pagePosition < pages.size()) {
				Page page = pages.get(pagePosition);
				setBookmarkImg(page.getPageNumber());
			}
			previousArticlePosition = position;
			headerView.setTextMode(false, false);
			headerView.hideModeBtn();
		}
		perfLogStop();
	}
	
	/**
	 * Overridable factory used by CMD_SET_ARTICLES.
	 */
	protected BaseAdapter createArticlesAdapter(String path, ArrayList<Article> articles, boolean fullsizeBitmaps, int orientation) {
		return new ArticlesAdapter(this, path, articles, fullsizeBitmaps, orientation);
	}

	/**
	 * Overridable factory used when GOTO_PAGE_CMD first fills the content gallery.
	 */
	protected BaseAdapter createContentAdapter(ArrayList<Page> pages, int orientation) {
		return new ContentAdapter(this,	pages, orientation);
	}

	public String getJsInjection() {
		return getResources().getString(R.string.helper);
	}

	public Handler getHandler() {
		return handler;
	}

	/**
	 * Sets fixed pixel sizes and right margins per orientation. The mode button is 31 high with a
	 * margin of 72 or 6, its touch frame is 200x50 with 35 or 5, and the article list is 400 wide
	 * with 66 or 9. Portrait values are first in each pair.
	 */
	protected void updateLayout() {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 31);
		params.gravity = Gravity.RIGHT | Gravity.TOP;
		params.rightMargin = (orientation == Configuration.ORIENTATION_PORTRAIT ? 72 : 6);
		params.topMargin = 7;
		headerView.getModeBtn().setLayoutParams(params);
		headerView.getModeBtn().requestLayout();		
				
		params = new FrameLayout.LayoutParams(200, 50);
		params.gravity = Gravity.RIGHT | Gravity.TOP;
		params.rightMargin = (orientation == Configuration.ORIENTATION_PORTRAIT ? 35 : 5);
		modeBtnFrame.setLayoutParams(params);
		modeBtnFrame.requestLayout();
		
		params = new FrameLayout.LayoutParams(400, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.RIGHT | Gravity.TOP;
		params.rightMargin = (orientation == Configuration.ORIENTATION_PORTRAIT ? 66 : 9);
		params.topMargin = 38;
		selectArticleView.setLayoutParams(params);
		selectArticleView.requestLayout();
	}	

	/**
	 * The touch controller sees every event first. When it returns true, the event never reaches
	 * the normal view dispatch.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean b = touchEventsController.onTouchEvent(ev);
		switch (ev.getAction()) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				if (!handler.hasMessages(PAGE_CHANGED_EVENT) && contentGallery != null) {
				} 
		}
		if (!b) {
			b = super.dispatchTouchEvent(ev);
			switch (ev.getAction()) {
				default:				
			}
		}
		return b;
	}
	
	/**
	 * Home and Back close every overlay and leave text mode at once; volume keys are passed to
	 * PageAutoTurnerLauncher. The super call still runs in every case, so Back keeps its normal
	 * effect.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_BACK:
			dismissAlertDialog();
			closeFooter();
			controlBar.closeAllDialogs();
			hideTextPreview(true);
			if (selectArticleView.getVisibility() == View.VISIBLE) {
				selectArticleView.setVisibility(View.GONE);
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			PageAutoTurnerLauncher.checkStartPosition(keyCode, this);
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void addAppTask(BaseTask task) {
		taskManager.addTask(task);
	}

	/**
	 * Acts only when the orientation really changes and ignoreNewIntents is clear. The old
	 * selection is converted to the new layout: portrait page 5 becomes landscape position 3, and
	 * landscape 3 becomes portrait 5. A new adapter is built, the old cache is cleared after the
	 * swap and both neighbours are preloaded. Any exception is logged and may leave the update
	 * half done.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (orientation != newConfig.orientation && !ignoreNewIntents) {
			orientation = newConfig.orientation;
			controlBar.adjustTabHeights(orientation);
			Log.v(TAG, "New Configuration " + newConfig.orientation);
			try {
				headerView.setOrientation(orientation);
				contentGallery.setOrientation(orientation);
				if (pages != null && pages.size() > 0) {
					contentProgress.setPagesCount(pages.size());
				}
				if (selectArticleView.getVisibility() == View.VISIBLE) {
					selectArticleView.setVisibility(View.GONE);
				}
				contentProgress.setOrientation(newConfig.orientation);
				headerView.setVisibility(orientation == Configuration.ORIENTATION_PORTRAIT ? View.VISIBLE : View.GONE);
				updateLayout();
				if (contentGallery != null && contentGallery.getAdapter() != null) {
					Log.v(TAG, "Reload content gallery");
					curPageIndex = contentGallery.getSelectedItemPosition();
					if (newConfig.orientation != Configuration.ORIENTATION_PORTRAIT) {						
						curPageIndex = (int) ((curPageIndex / 2) + 0.5 + ((curPageIndex % 2 == 0) ? 0 : 1));
					} else {
						curPageIndex = curPageIndex > 0 ? 2 * curPageIndex - 1
								: curPageIndex;
					}
					ContentAdapter oldAdapter = (ContentAdapter) contentGallery.getAdapter();
					contentGallery.setAdapter(new ContentAdapter(this, pages, newConfig.orientation));
					((ContentAdapter) contentGallery.getAdapter()).notifyDataSetChanged();
					contentGallery.postInvalidateDelayed(500);
					contentGallery.setSelection(curPageIndex, false);
					
					if (oldAdapter != null) {
						oldAdapter.clearCache();
					}
					if (pages != null && curPageIndex < pages.size() - 1) {
						((ContentAdapter) contentGallery.getAdapter()).loadImage(curPageIndex + 1);												
					}
					if (curPageIndex > 0) {
						((ContentAdapter) contentGallery.getAdapter()).loadImage(curPageIndex - 1);
					}
				}
				if (articlesGallery != null) {
					ArticlesAdapter adapter = (ArticlesAdapter) articlesGallery.getAdapter();
					if (adapter != null) {
						adapter.setOrientation(orientation);
						articlesGallery.setSelection(articlesGallery.getSelectedItemPosition());
					}
				}
				footerView.requestLayout();
			} catch (Exception e) {
				Log.e(TAG, "failed to change configuration", e);
			}
		}
	}

	/**
	 * Redraws the article views without changing the selection.
	 */
	public void refreshArticlesUI() {
		if (articlesGallery != null && articlesGallery.getAdapter() !=null) {
			ArticlesAdapter adapter = (ArticlesAdapter) articlesGallery.getAdapter();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Required by OnTabChangeListener; tab changes need no action here.
	 */
	public void onTabChanged(String tabId) {

	}

	/**
	 * Closes overlays and leaves text mode without animation, then recomputes the header buttons,
	 * since the fast hide skips the fade-out end that normally does this.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		dismissAlertDialog();
		closeFooter();
		if(controlBar != null) {
			controlBar.closeAllDialogs();
		}
		hideTextPreview(true);
		if (selectArticleView != null && selectArticleView.getVisibility() == View.VISIBLE) {
			selectArticleView.setVisibility(View.GONE);
		}
		if (curPageIndex >= 0 && pages != null && curPageIndex < pages.size()) {
			checkForTextIndicator(curPageIndex);
		}
	}

	/**
	 * Same cleanup as onPause, without the header refresh.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		dismissAlertDialog();
		closeFooter();
		controlBar.closeAllDialogs();
		hideTextPreview(true);
		if (selectArticleView != null && selectArticleView.getVisibility() == View.VISIBLE) {
			selectArticleView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Reloads bookmarks for the current ean each time the activity becomes visible, unless
	 * ignoreNewIntents is set.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");
		if(!ignoreNewIntents) {
			Log.d(TAG, "Loading bookmarks");
			getBookmarkHandler().loadBookmarks(ean);
		}
	}

	/**
	 * The content view is set after show because the dialog installs its own layout when first
	 * shown, which would replace a view set earlier.
	 */
	protected void showAlertDialog(Alert alert){
        switch(alert){
			case REMOVE_ALL_BOOKMARKS: {
				alertDialog.show();
				alertDialog.setContentView(removeAllBookmarksConfView);
			}
			break;
			default:
			break;
        }
	}
    
	protected void dismissAlertDialog(){
		if((alertDialog != null) && (alertDialog.isShowing())){
			alertDialog.dismiss();
		}
	}	
	
	/**
	 * Supplies the view that pinch zoom acts on: the selected page view, only while the footer is
	 * closed and text mode is off; otherwise null.
	 */
	public class TouchEventsController extends ImageViewTouchEventsController {
		public TouchEventsController(DRPCommonActivity ctx) {
			super(ctx);
		}

		@Override
		public ImageViewTouch getScalableObject() {
			return !footerView.isOpened() && textView.getVisibility() != View.VISIBLE ? 
							(ImageViewTouch) contentGallery.getSelectedView() : null;
		}
	}
	
	public PluginData getPluginData(String url, Map<String, String> headers) {
		Log.v(TAG, "Process url: " + url);
		PluginData data = null;
		if (url.startsWith("http://127.0.0.1/")) {
			String cType = null;
			if (url.endsWith("css")) {
				cType = "text/css";
			} else if (url.endsWith("gif")) {
				cType = "image/gif";
			} else if (url.endsWith("png")) {
				cType = "image/png";
			} else if (url.endsWith("jpg")) {
				cType = "image/jpeg";
			} else if (url.endsWith("xml")) {
				cType = "text/html; charset=utf-8";
			} else if (url.endsWith("js")) {
				cType = "text/javascript";
			} else if (url.endsWith(".tiff")) {
				cType = "image/tiff";
			} else {
				Log.e(TAG, "Unknown content type, text/html will be used by default");
				return createEmptyPluginData("text/html");
			}
			InputStream in = null;
			try {
				int pos = url.indexOf("/android_asset/");
				if (pos != -1) {
					//check asset url
					String assetName = url.substring("/android_asset/".length() + pos, url.length());
					Log.w(TAG, "Loading asset: " + assetName);
					in = getAssets().open(assetName);
				} else {
					//content url
					String entryName = url.replace("http://127.0.0.1/", "");
					in = ContentReader.getInstance().get(entryName);
				}

			} catch (Exception e) {
				Log.e(TAG, "failed to process request, url: " + url, e);
				return createEmptyPluginData("text/html");				
			}
			if (in == null) {
				Log.e(TAG, "failed to process request, url: " + url);
				data = createEmptyPluginData("text/html");								
			} else {
				long length = 0;
				try {
					// available() gives only the stream's estimate of readable bytes, so the
					// length header is that estimate; it stays 0 if the call throws.
					length = in.available();
				} catch (IOException ignored) {
				}
				Map<String, String[]> response = buildHeaders(length, cType);
				data = new PluginData(in, length, response, 200);
			}
		} else {
			data = createEmptyPluginData("text/html");						
		}
		return data;		
	}

	/**
	 * Response used for every failure and for non-loopback URLs: the given content type, a body
	 * taken from the literal's bytes, and status 200.
	 */
	private PluginData createEmptyPluginData(String contentType) {
		byte bytes[] = "".getBytes();		
		Map<String, String[]> response = buildHeaders(bytes.length, contentType);				
		return new PluginData(new ByteArrayInputStream(bytes), bytes.length, response, 200);
	}

	/**
	 * Keys are lower-cased header names, and each value is a pair of the original name and the
	 * value: content-length maps to {"Content-Length", "1234"}.
	 */
	private 
	Map<String,String[]> buildHeaders(long length, String contentType) {
		Map<String, String[]> headers = new HashMap<String, String[]>();
		addHeader(headers, "Content-Type", contentType);
		addHeader(headers, "Content-Length", length);
		return headers;
	}

	private void addHeader(Map<String, String[]> headers, String name, Object val) {
		String[] kv = new String[2];
		kv[0] = name;
		kv[1] = val.toString();
		headers.put(name.toLowerCase(), kv);
	}	

	/**
	 * No cache result is ever supplied, so callers always get null.
	 */
	public CacheManager.CacheResult service(String uri, Map<String, String> headers) {
		return null;
	}

	/**
	 * Any result for request code 101 finishes the activity, whatever the result code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 101) {
			finish();
		}
	}

	/**
	 * Receives every UIHandler message code not handled below, and every articles-gallery message
	 * except SHOW_TOOLBAR_CMD.
	 */
	protected abstract void handleUIMessage(Message msg);
	
	protected abstract void showErrorDialog(String message);
	
	/**
	 * Called once CMD_SET_PAGES has stored the pages.
	 */
	protected abstract void readLastReadingPoint();

	public abstract boolean unlockContent(License license);

	protected abstract void usageLog(String category, String desc);
	
	public void reportKpi(String name){}
	
	/**
	 * Paired with perfLogStop; starts happen in openProduct and on page jumps in GOTO_PAGE_CMD.
	 */
	protected abstract void perfLogStart(Action action);

	protected abstract void perfLogStop();
	
	public abstract void showUserCredentialDialog();

	/**
	 * Some callers check for null before use, but onStart and the bookmark toggle call it
	 * directly.
	 */
	protected abstract IBookmarkHandler getBookmarkHandler();
	
	public abstract Set<String> getImageMIMETypes();
	
	public abstract ISettings getSettings();
	
	/**
	 * Its asyncBookmarksUpdate flag decides whether this class updates the bookmark list itself
	 * and posts it, or leaves that to the handler.
	 */
	public abstract IParameters getParameters();
	
	public abstract String getMIMEType(String name);
	
	public abstract String getCBZMIMEType();
	
	public abstract String getActivationLocation();
	
	public IScaleGestureDetector createScaleGestureDetector(){
		return new BasicScaleGestureDetector();
	}

    /**
     * Central dispatcher for the activity's commands, running on the thread that created it in
     * onCreate. Every exception is caught and logged, so a bad message is dropped instead of
     * ending the activity.
     */
    private class UIHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {			
			try {
				switch (msg.what) {
					case GOTO_PAGE_CMD: {
						// obj is a page index, converted to a gallery position in landscape. The
						// first navigation after openProduct (gallery INVISIBLE) builds the
						// adapter, selects the position, shows the gallery and stops the OPEN_BOOK
						// timer.
						int gotoPage = (Integer) msg.obj;
						if (orientation != Configuration.ORIENTATION_PORTRAIT) {
							gotoPage = (int) ((gotoPage / 2) + 0.5 + ((gotoPage % 2 == 0) ? 0 : 1));														
						}
						if (contentGallery.getVisibility() == View.INVISIBLE) {
							ContentAdapter oldAdapter = null;
							if (contentGallery != null && contentGallery.getAdapter() != null) {
								oldAdapter = (ContentAdapter) contentGallery.getAdapter();
							}
							contentGallery.setAdapter(createContentAdapter(pages, orientation));
							contentGallery.setSelection(gotoPage, false);
							if(oldAdapter != null) {
								oldAdapter.clearCache();
							}
						}
						// The range check compares the gallery position with the page count. A
						// jump to a new position selects without animation, reports a Scrubber
						// page turn and leaves text mode with a fade.
						if (gotoPage >= 0 && pages != null && gotoPage < pages.size()) {
							Log.d(TAG, "Go to page: " + gotoPage);
							if (loadingStartTime != 0) {
								Log.i(TAG, "magazine loading time: " + (System.currentTimeMillis() - loadingStartTime) + "ms");								
							}
							if (gotoPage != curPageIndex) {
								if (contentGallery.getVisibility() == View.VISIBLE) {
									perfLogStart(Action.GO_TO_PAGE);
								}
								contentGallery.setSelection(gotoPage, false);
								handler.obtainMessage(REPORT_USAGE_CMD, new UsageData(UsageTags.PAGE_TURNED, ean + ";Scrubber;" + gotoPage)).sendToTarget();
								hideTextPreview(false);
							}
							closeFooter();
							if (contentGallery.getVisibility() == View.INVISIBLE) {
								contentGallery.setVisibility(View.VISIBLE);								
								perfLogStop();
							}
						}
					} break;

					case SHOW_TOOLBAR_CMD:
						pageClicked(true);
						break;

					// The page progress shows only while the footer is closed, with the same
					// position-to-left-page mapping as selection.
					case PageGallery.MOVE_STARTED_CMD: {
						if (!footerView.isOpened()) {
							contentProgress.setCurPage(orientation == Configuration.ORIENTATION_PORTRAIT ? 
													   curPageIndex : ((curPageIndex > 0) ? (2 * curPageIndex - 1) : curPageIndex));							
							contentProgress.show();
						}
					} break;

					case PageGallery.MOVE_FINISHED_CMD:
						break;
					
					// arg1 carries the page index to sync the content gallery to while in text
					// mode.
					case TEXTVIEW_GOTO_PAGE_CMD:{
						performGotoPage(msg.arg1);							
					} break;
					
					case HeaderView.MODE_CHANGED_CMD: {												
						// arg1 == TEXT_MODE shows the preview. If the article list was open, pageClicked
						// closes it and only the header mode is reset.
						boolean showTextPreview = msg.arg1 == HeaderView.TEXT_MODE;
						if (showTextPreview) {
							boolean selectArticleVisible = selectArticleView.getVisibility()==View.VISIBLE;
							pageClicked(false);
							if (!selectArticleVisible) {
								showTextPreview(curPageIndex);
							} else {
								headerView.setTextMode(false);
							}													
						} else {
							hideTextPreview(false);
						}						
					} break;
					
					case PAGE_CHANGED_EVENT: {
						// Prefetches around the page where the swipe settled and reports a Swipe
						// turn; the position is -1 when there is no gallery.
						int position = -1;
						if (contentGallery != null) {
							position = contentGallery.getSelectedItemPosition();  
							performPrefetchContent(position);
						}
						handler.obtainMessage(REPORT_USAGE_CMD, new UsageData(UsageTags.PAGE_TURNED, ean + ";Swipe;" + position)).sendToTarget();
					} break;
					
					case HIDE_TOOLBAR_CMD:
						closeFooter();
						break;
					case HIDE_TEXT_PREVIEW:
						hideTextPreview(false);
						break;
					
					case HeaderView.BOOKMARK_STATE_CHANGED_CMD: {
						// bookmarkLock drops repeated toggles while one is in progress. Paths that
						// change nothing clear it at once. After an add or a remove it stays set
						// until a CMD_SET_BOOKMARKS message clears it.
						if (!bookmarkLock) {
							bookmarkLock = true;
							boolean bookmark = msg.arg1 == HeaderView.BOOKMARKED;
							// Outside text mode the current spread maps to its left page; in text
							// mode the selected article's first page is used. Without one, -1
							// fails the range check and the lock clears.
							int pagePosition = -1;
							if(!isTextMode()) {
								pagePosition = orientation == Configuration.ORIENTATION_PORTRAIT ? curPageIndex
										: curPageIndex > 0 ? (2 * curPageIndex - 1) : curPageIndex;
							}
							else {
								if (articles != null && articlesGallery != null) {
									if (articlesGallery.getSelectedItemPosition() >= 0 && articlesGallery.getSelectedItemPosition() < articles.size()) {
										Article article = articles.get(articlesGallery.getSelectedItemPosition());
										pagePosition = article.getPages().get(0);
									}
								}
							}

							if (pages != null && pagePosition >= 0 && pagePosition < pages.size()) {
								Page page = pages.get(pagePosition);
	
								if (!bookmark) {
									if (isCurrentPageBookmarked(page.getPageNumber())) {
										// The cast selects remove(Object), so the value
										// pagePosition is removed: with [3, 10], page 3 is removed
										// rather than index 3.
										bookmarks.remove((Integer) pagePosition);
										getBookmarkHandler().removeBookmark(page.getPageNumber(), ean);
										if (bookDna != 1) {
											handler.obtainMessage(REPORT_USAGE_CMD, new UsageData(UsageTags.BOOKMARK_REMOVED,	ean + ";" + page.getPageNumber())).sendToTarget();
										}
									} else {
										bookmarkLock = false;
									}
								} else {
									// bookmarks holds page positions, not page numbers. A null
									// list silently cancels the add.
									if (bookmarks != null    && !isCurrentPageBookmarked(page.getPageNumber())) {
										bookmarks.add(pagePosition);
										getBookmarkHandler().addBookmark(page.getPageNumber(), bookDna, ean);
										if(!getParameters().asyncBookmarksUpdate()){
		         										 handler.obtainMessage(IBookmarkHandler.CMD_SET_BOOKMARKS, bookmarks).sendToTarget();	
		        								 }
										if (bookDna != 1) {												
											handler.obtainMessage(REPORT_USAGE_CMD, new UsageData(UsageTags.BOOKMARK_ADDED, ean + ";" + page.getPageNumber())).sendToTarget();
										}
									} else {
										bookmarkLock = false;
									}
								}
							} else {
								bookmarkLock = false;
							}
						}
                                              } break;

					case ERROR_CMD:
						showErrorDialog((String) msg.obj);
						break;

					case ParsingTask.CMD_SET_PAGES: {						
						// Stores the pages, sizes the progress, fills the footer, restores the
						// last reading point and requests bookmarks.
						Log.d(TAG, "Load magazine pages");
						pages = (ArrayList<Page>) msg.obj;
						if (pages != null && pages.size() > 0) {
							contentProgress.setPagesCount(pages.size());
						}
						footerView.loadPages(pages);
						readLastReadingPoint();
						if(getBookmarkHandler() != null) {
							getBookmarkHandler().loadBookmarks(ean);
						}
					} break;
					
					case ControlBarHolder.REMOVE_ALL_BOOKMARKS_CMD:{
						showAlertDialog(Alert.REMOVE_ALL_BOOKMARKS);					
                                             } break;	
					
					case IBookmarkHandler.CMD_SET_BOOKMARKS: {
		         						 // The list object in the message replaces the field,
		         						 // refreshes the icon and the control bar's list, and
		         						 // releases bookmarkLock. While ignoreNewIntents is set
		         						 // the message is dropped and the lock stays as it was.
		         						 if (!ignoreNewIntents) {
		         							 bookmarks = (ArrayList<Integer>) msg.obj;
		         						 if (pages != null && curPageIndex >= 0 && curPageIndex < pages.size()) {
		         							 Page page = pages.get(orientation == Configuration.ORIENTATION_PORTRAIT ? curPageIndex
		             								 : curPageIndex > 0 ? (2 * curPageIndex - 1) :  curPageIndex);
		         							 setBookmarkImg(page.getPageNumber());
		         						 }
		         						 controlBar.loadBookmarks(bookmarks, articles, pages);
		         						 bookmarkLock = false;
		        					 }
		         					} break;
									
					case ParsingTask.CMD_SET_TITLE: {
						Log.d(TAG, "Set magazine title");
						headerView.setTitle((String) msg.obj);
					} break;
					// Reselects the current article without animation.
					case 80790:{
						articlesGallery.setSelection(articlesGallery.getSelectedItemPosition(), false);
					  } break;
					case ParsingTask.CMD_SET_ARTICLES: {
						Log.d(TAG, "Load magazine articles");
						// A new adapter is always built with full-size bitmaps, and the article
						// count sizes the article progress.
						articles = (ArrayList<Article>) msg.obj;

						if (articles != null){
							articleProgress.setPagesCount(articles.size());
						}
						articlesGallery.setAdapter(createArticlesAdapter(path, articles, true, orientation));
						selectArticleView.setArticles(articles);						
						controlBar.loadArticles(articles);
					} break;

					case ParsingTask.CMD_SET_TOC:
						// With a table of contents present, GO_TO_ARTICLE_CMD navigates by it
						// instead of by articles.
						toc = (TableOfContent) msg.obj;
						controlBar.loadArticles(toc);
						break;
					case REPORT_USAGE_CMD:{
						// Usage events are posted here from many places so that usageLog always
						// runs on this handler's thread.
						UsageData data = (UsageData)msg.obj;
						usageLog(data.event, data.data);						
                                         } break;
					case SelectArticleView.SELECT_ARTICLE_CMD:{
                     Log.d("TRACE", "SELECT_ARTICLE_CMD");
                     // Ignored unless the article list is still visible, so a late selection after
                     // the list closed opens nothing.
                     if (selectArticleView.getVisibility()==View.VISIBLE) {
                         Page.ArticleLink article = (Page.ArticleLink)msg.obj;
                         showArticle(article.getIndex());
                     } 									
                     } break;	
					// Each toggle closes every dialog before opening one, so at most one
					// control-bar dialog is open. FIND_BUTTON in arg1 does nothing, and unknown values
					// close the footer.
					case FooterView.CONTROL_BUTTON_CLICKED_CMD:
						// control bar button pressed, arg1 selects the dialog
						switch (msg.arg1) {
							case FooterView.CONTENT_BUTTON:
								if (controlBar.isNavbarShown()) {
									controlBar.closeAllDialogs();
								} else {
									controlBar.closeAllDialogs();
									controlBar.showNavbar();
								}
								break;
							case FooterView.FIND_BUTTON:
								break;
							case FooterView.BRIGHTNESS_BUTTON:
								if (controlBar.isBrightnessViewShown()) {
									controlBar.closeAllDialogs();
								} else {
									controlBar.closeAllDialogs();
									controlBar.showBrightnessView();
								}
								break;
							case FooterView.TEXT_BUTTON:
								if (controlBar.isTextOptionsShown()) {
									controlBar.closeAllDialogs();
								} else {
									controlBar.closeAllDialogs();
									controlBar.showTextOptions();
								}
								break;
							default:
								closeFooter();
								break;
						}
						break;
					// obj is an index into bookmarks, not a page. Example: with [0, 7] and index
					// 1, page 7 becomes landscape position 4. Text mode is left at once, and the
					// jump is reported only when the position changes.
					case ControlBarHolder.GO_TO_BOOKMARK_CMD:{
						((IDRPReaderApp)(getApplication())).setDirty(true);
						Integer i=(Integer)msg.obj;	
						if (selectArticleView.getVisibility() == View.VISIBLE) {
                            selectArticleView.setVisibility(View.GONE);
                        }						
						if((i>=0) && (i<bookmarks.size())){
							int pageIndex = bookmarks.get(i);
	                        if (orientation != Configuration.ORIENTATION_PORTRAIT) {
	                        	pageIndex = (int) ((pageIndex / 2) + 0.5 + ((pageIndex % 2 == 0) ? 0 : 1));	                        	
	                        }
							hideTextPreview(true);							
							if (pageIndex != curPageIndex) {
								contentGallery.setSelection(pageIndex, false);
								handler.obtainMessage(REPORT_USAGE_CMD, new UsageData(UsageTags.PAGE_TURNED, ean + ";Bookmark;" + pageIndex)).sendToTarget();
	                        }							
						}
					      } break;
				
					case ControlBarHolder.GO_TO_ARTICLE_CMD:{
						((IDRPReaderApp)(getApplication())).setDirty(true);
						Integer i=(Integer)msg.obj;	
						hideTextPreview(true);
						if(toc != null) {
							if((i>=0) && (i<toc.size())){
						        // chapterNo is parsed as a page index; a value that is not a
						        // number throws and is logged by the outer catch.
						        int pageIndex = Integer.parseInt(toc.get(i).chapterNo); 
						        if (orientation != Configuration.ORIENTATION_PORTRAIT) {
						        	pageIndex = (int) ((pageIndex / 2) + 0.5 + ((pageIndex % 2 == 0) ? 0 : 1));	                        	
		                        }
		                        if (pageIndex != curPageIndex) {
									contentGallery.setSelection(pageIndex,false);					
									handler.obtainMessage(REPORT_USAGE_CMD, new UsageData(UsageTags.PAGE_TURNED, ean + ";Pub TOC;" + pageIndex)).sendToTarget();
		                        }
							}
						} else {
							// Without a table of contents, the row's id, an article index, selects
							// the article, and navigation goes to that article's first page.
							if((i>=0) && (i<articles.size())){
								int pageIndex = articles.get(i).getPages().get(0); 
                                if (orientation != Configuration.ORIENTATION_PORTRAIT) {
                                	pageIndex = (int) ((pageIndex / 2) + 0.5 + ((pageIndex % 2 == 0) ? 0 : 1));                        	
                                }
                                if (pageIndex != curPageIndex) {
    								contentGallery.setSelection(pageIndex,false);						
    								handler.obtainMessage(REPORT_USAGE_CMD, new UsageData(UsageTags.PAGE_TURNED, ean + ";Pub TOC;" + pageIndex)).sendToTarget();
                                }
							}
						}
					} break;
					
					case FooterView.ON_FOOTER_OPENED_CMD:{
						// The page progress is hidden while the footer covers it.
						contentProgress.hide();
					} break;
					
					case FooterView.ON_FOOTER_CLOSED_CMD:{
						// Closing the footer also closes any control-bar dialog opened from it.
						controlBar.closeAllDialogs();
					} break;

					default:
						handleUIMessage(msg);
						break;
				}
			} catch (Exception ex) {
				Log.e(TAG, "failed to process command", ex);
			}			
		}
	}
    
    /**
     * Event names passed to usageLog as UsageData.event.
     */
    private class UsageTags {
    	public static final String PRODUCT_OPENED  			 		 = "DrpReader__product_opened";
    	public static final String SIDELOAD_PRODUCT_OPENED 			 = "DrpReader__sideload_product_opened";
    	public static final String PAGE_TURNED    	 	 	 		 = "DrpReader__page_turned";
    	public static final String BOOKMARK_ADDED    	 	 		 = "DrpReader__bookmark_added";
    	public static final String BOOKMARK_REMOVED  	 	 		 = "DrpReader__bookmark_removed";
    	public static final String PRODUCT_CLOSED    	 	 		 = "DrpReader__product_closed";
    	
    	public static final String ARTICLE_VIEW_LAUNCHED      	   	 = "DrpReader__article_view_launched";
    	public static final String ARTICLE_CHANGED 	  	   	 	 	 = "DrpReader__article_changed";
    	public static final String ARTICLE_OPENED 	  	   	 	 	 = "DrpReader__article_opened";
    	public static final String ARTICLE_VIEWED 	  	   	 	 	 = "DrpReader__article_viewed";
    }
    
    /**
     * Tips that showTipBubble knows how to place.
     */
    public enum Tip{
    	 ARTICLE_SWIPE;
    }
    
    /**
     * Dialogs that showAlertDialog can open.
     */
    public enum Alert{
    	 REMOVE_ALL_BOOKMARKS;
    }
    
    /**
     * Operations timed by perfLogStart and perfLogStop.
     */
    public static enum Action { 
        GO_TO_PAGE, 
        OPEN_BOOK 
    }    
    
}
