/*
 * Shows a close button and a WebView from the article_view layout, sets the WebView up from the
 * activity's settings, and passes user events to an IArticleViewCallback. initialize must be
 * called before any touch or page error arrives, because the listeners call the callback directly.
 * Every touch goes through dispatchTouchEvent into ArticlesTouchListener. That listener records
 * which child the gesture started on. On release it saves the WebView scroll position as a last
 * reading point keyed by the WebView tag. A confirmed single tap becomes webviewClicked or
 * onClose, but only while the parent PageGallery is not scrolling. A failing page URL is reloaded
 * at most three times.
 */
package com.bn.nook.drpcommon.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.bn.nook.drpcommon.Constants;
import com.bn.nook.drpcommon.DRPCommonActivity;
import com.bn.nook.drpcommon.R;
import com.bn.nook.drpcommon.model.ArticleLastReadingPoint;
import com.bn.nook.reader.commonui.TypefaceInfo;

import java.util.List;

/**
 * Shows an WebView and listens to its events
 *
 * Is responsible for:
 * <ul>
 * <li>Listening to click/scroll events and telling the parent activity about it
 * </ul>
 */
public class ArticleView extends FrameLayout {
    protected static final String TAG = "AF/DRP/" + ArticleView.class.getSimpleName();

    /**
     * Kept as DRPCommonActivity because init reads its parameters and settings.
     */
    private DRPCommonActivity context;
    private View frame;
    private WebView webView;
    private View closeButton;
    /**
     * Null until initialize is called; the close click, error retries, reading-point saves and
     * taps all call it.
     */
    private IArticleViewCallback articleViewCallback;
    
    public interface IArticleViewCallback {
        public void onClose();
        public void webviewClicked();
        public void putPoint(String ref, ArticleLastReadingPoint point);
        /**
         * getFailedCount and incrementFailedCount keep the per-URL retry count; getPoint and
         * putPoint store reading points under the WebView tag string.
         */
        public int getFailedCount(String failingUrl);
        public void incrementFailedCount(String failingUrl);
        public ArticleLastReadingPoint getPoint(String ref);
    }
    
    public ArticleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // This cast means the view only works when inflated inside a DRPCommonActivity; any other
        // Context throws ClassCastException.
        this.context = (DRPCommonActivity) context;
        init();
    }

    public ArticleView(DRPCommonActivity context) {
        super(context);
        this.context = context;
        init();
    }

    public ArticleView(DRPCommonActivity context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }
    
    private void init()  {
        // Because this view is passed as the root, the layout is attached to it and inflate
        // returns the root, so frame is this ArticleView itself.
        frame = inflate(getContext(), R.layout.article_view, this);
        
        View closeBtn = frame.findViewById(R.id.popup_menu_close_button); 
        closeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                articleViewCallback.onClose();
            }
        });
        closeButton = closeBtn;        
        WebView webview = (WebView)frame.findViewById(R.id.web_view);        
        
        // Communicate with the document
        webview.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops every link navigation inside the page; only the loadUrl
                // calls made in code load pages.
                return true;
            }
            @Override public void onPageFinished(final WebView view, String url) {
                // After 400 ms the WebView is shown if it is still hidden, and requestLayout makes
                // it measure again.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (view.getVisibility() != View.VISIBLE) {
                            view.setVisibility(View.VISIBLE);
                            view.requestLayout();
                        }
                    }
                }, 400);
            }
            
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }
            
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // pauseTimers pauses JavaScript timers for all WebViews in the process, not just
                // this one.
                view.pauseTimers();
            }    
            
            @Override
            public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl) {
                Log.v(TAG, "onReceivedError: " + failingUrl + " " + errorCode + " -- " + description);
                // The retry runs only while the count is 0, 1 or 2, so a URL is reloaded at most
                // three times, each after a 100 ms delay.
                if (articleViewCallback.getFailedCount(failingUrl) < 3) {
                    articleViewCallback.incrementFailedCount(failingUrl);
                    view.postDelayed(new Runnable() {
                        public void run() {
                            view.loadUrl(failingUrl);
                        }
                    }, 100);
                }
            }
        });
        
        // Setup WebView
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        
        webview.setHorizontalScrollBarEnabled(false);
        webview.setVerticalScrollBarEnabled(false);
        webview.setFocusableInTouchMode(false);
        // Without focus the WebView does not take key focus; touches still reach it through
        // dispatchTouchEvent.
        webview.setFocusable(false);
        
        // Scroll style
        webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webview.setVerticalScrollbarOverlay (true);
        
        // Font
        List<TypefaceInfo> typefaces = context.getParameters().getAvailableTypefaces();
        // The typeface id is 1-based, so id 1 selects the first available typeface.
        TypefaceInfo typeface = typefaces.get(context.getSettings().getTypefaceId() - 1) ;
        webview.getSettings().setStandardFontFamily(typeface.name);
        
        // Default font size
        int fontSize = Constants.FONT_SIZE[context.getSettings().getFontSize() - 1];
        // FONT_SIZE is indexed the same 1-based way: a setting of 1 reads element 0.
        webview.getSettings().setDefaultFontSize(fontSize);

        // Assigned only at the end of init; isScrolledToBottom and the touch listener read this
        // field.
        webView = webview;
    }   
    
    /**
     * Set who will be notified of events
     */
    public void initialize(IArticleViewCallback callback) {
        articleViewCallback = callback;
    }
    
    /**
     * Example: measured height 800 plus scroll 1200 reaches content height 1000 at scale 2, so this
     * returns true.
     */
    public boolean isScrolledToBottom() {
        int pos = webView.getScrollY();                         // scroll positions
        // getContentHeight is in CSS pixels, so it is multiplied by the scale to compare it with
        // screen pixels.
        int bottom = (int) (webView.getContentHeight() * webView.getScale());  // bottom of content in pixels
        return webView.getMeasuredHeight() + pos >= bottom;
    }
    
    /**
     * A single instance per view, so downView and the gesture detector's state carry over from one
     * event to the next.
     */
    private ArticlesTouchListener articlesTouchListener = new ArticlesTouchListener();
    
    // Handles events for the article view, taps
    private class ArticlesTouchListener extends GestureDetector.SimpleOnGestureListener
            implements OnTouchListener {
        /**
         * Holds the child where the current gesture went down: closeButton, webView or the frame.
         * ACTION_MOVE, ACTION_UP and onSingleTapConfirmed read it.
         */
        View downView = null;
        
        // Helper
        private GestureDetector gestures = new GestureDetector(this);

        /**
         * One Rect reused for every hit test.
         */
        private Rect hit = new Rect();

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Every event goes to the detector first so it sees the whole sequence for tap
            // detection. ACTION_DOWN then forces handled to true, except on the close button.
            boolean handled = this.gestures.onTouchEvent(event);
            
            switch(event.getAction())  {
            case MotionEvent.ACTION_DOWN:
                // First, right corner button, in this view's coordinates like the event
                closeButton.getHitRect(hit);
                // Grows the hit area by 10 px on each side: 560,0,600,40 becomes 550,-10,610,50.
                hit.inset(-10, -10);
                if (hit.contains((int)event.getX(), (int)event.getY())) {
                    downView = closeButton;
                    // This break leaves handled as the detector's result. The click itself reaches
                    // the button's own listener through super.dispatchTouchEvent.
                    break;
                }
                // Second, WebView
                webView.getHitRect(hit);
                if (hit.contains((int) event.getX(), (int) event.getY())) {

                    downView = webView;                                    
                } else {
                    downView = v;
                }
                // Claiming the down event makes dispatchTouchEvent return true, so the rest of the
                // gesture keeps arriving.
                handled = true;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            // Cancel, outside and up all end a gesture in the same way.
            case MotionEvent.ACTION_UP:
                // Only gestures that started on the WebView hide the scrollbar and save a reading
                // point.
                if (downView == webView) {
                    if (webView.isVerticalScrollBarEnabled()) {
                        webView.setVerticalScrollBarEnabled(false);
                    }
                    
                    // Update last reading point
                    if (webView != null && webView.getTag() != null) {
                        ArticleLastReadingPoint point = articleViewCallback.getPoint((String)webView.getTag());
                        // An existing point is updated in place; otherwise a new one is created
                        // and handed to putPoint.
                        if (point != null) {
                            point.setScrollY(webView.getScrollY());
                        } else {
                            ArticleLastReadingPoint point1 = new ArticleLastReadingPoint(webView.getScrollY());
                            articleViewCallback.putPoint((String)webView.getTag(), point1);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (downView instanceof WebView) {
                    // The scrollbar shows only while dragging and is hidden again when the gesture
                    // ends.
                    downView.setVerticalScrollBarEnabled(true);
                }
                break;
            default:
                break;
            }
            
            return handled;
        }
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            boolean handled = false;
            // Block handling of click until we're finished scrolling
            PageGallery gallery = (PageGallery)(ArticleView.this.frame.getParent());
            // While the gallery is scrolling, or when there is no parent, the tap returns false
            // and is dropped.
            if (gallery != null && !gallery.isScrolling()) {
                if (downView instanceof WebView) {
                    articleViewCallback.webviewClicked();
                } else {
                    // cancel
                    articleViewCallback.onClose();
                }

                handled = true;
            }
            return handled;
        }
        
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The children get the event first. The listener then always runs on the same event, and
        // the event counts as handled if either side handled it.
        boolean handled = super.dispatchTouchEvent(ev);
        return this.articlesTouchListener.onTouch(this.frame, ev) || handled;
    }

}
