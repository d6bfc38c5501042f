/*
 * Extends the shared reader control bar, which provides the navbar, text options, brightness view
 * and their tabs. This class fills the contents and bookmarks tabs from the app's Article, Page
 * and TableOfContent models. A tap on a list row posts a GO_TO_* message and then HIDE_TOOLBAR_CMD
 * to the Handler given through setHandler; without a Handler, taps and clear-all do nothing. The
 * text-option setters write the activity's settings and call refreshArticlesUI. Settings are saved
 * only when dialogs close while text options are showing. The remaining glue overrides read their
 * defaults from the same settings and place bubble tips according to the footer state and the
 * screen orientation.
 */
package com.bn.nook.drpcommon.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TabHost;

import com.bn.nook.drpcommon.DRPCommonActivity;
import com.bn.nook.drpcommon.R;
import com.bn.nook.drpcommon.model.Article;
import com.bn.nook.drpcommon.model.Page;
import com.bn.nook.drpcommon.model.TableOfContent;
import com.bn.nook.drpcommon.utils.ImageUtils;
import com.bn.nook.reader.commonui.CNPBookmarksItemData;
import com.bn.nook.reader.commonui.CNPBookmarksListAdapter;
import com.bn.nook.reader.commonui.CNPContentsItemData;
import com.bn.nook.reader.commonui.CNPContentsListAdapter;
import com.bn.nook.reader.commonui.CNPNotesItemData;
import com.bn.nook.reader.commonui.ReaderCommonUIConstants;
import com.bn.nook.reader.commonui.TypefaceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the common logic of showing/hiding dialogs.
 *
 * This class handles all user input on the dialogs
 */
public class ControlBarHolder extends com.bn.nook.reader.commonui.ControlBarHolder {
    private static final String TAG = ControlBarHolder.class.getSimpleName();
    
    // Things can't call back into Activity try callback only via handler
    public static final int REMOVE_ALL_ANNOTATIONS_CMD = 2000;
    public static final int REMOVE_ALL_BOOKMARKS_CMD = 2001;
    public static final int GO_TO_BOOKMARK_CMD = 2002;
    public static final int GO_TO_ARTICLE_CMD = 2003;
    
    /**
     * True by default; when false, loadBookmarks numbers pages from the end and treats the last
     * page as the cover.
     */
    private boolean readLeftToRight = true;

    private DRPCommonActivity context;

    /**
     * Null until setHandler is called; every listener checks it before sending.
     */
    private Handler handler;

    public ControlBarHolder(DRPCommonActivity context, TabHost tabhost, int navBarId, int textOptionsViewId, int brightnessViewId) {
        super(context, tabhost);
        this.context = context;

        this.initViews(navBarId, textOptionsViewId, brightnessViewId, context.getParameters().getAvailableTypefaces());
        this.setupListeners();
    }

    private void setupListeners() {
        bookmarksClearAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (handler!=null) {
                    // Only a request is sent; the bookmarks are removed by whoever handles
                    // REMOVE_ALL_BOOKMARKS_CMD.
                    handler.sendEmptyMessage(REMOVE_ALL_BOOKMARKS_CMD);
                }
            }
        });
        
        mBookmarksTab.getBookmarksListView().setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> arg0, View arg1, int position, long arg3) {
                if (handler!=null) {
                    // The list position travels as the message object. It is queued before
                    // HIDE_TOOLBAR_CMD, so the jump is handled before the navigation bar closes.
                    handler.obtainMessage(GO_TO_BOOKMARK_CMD, position).sendToTarget();
                    handler.sendEmptyMessage(DRPCommonActivity.HIDE_TOOLBAR_CMD); // close navigation bar
                }
            }
        });
        
        mBookmarksTab.getBookmarksListView().setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(android.widget.AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Returning false leaves the long press unconsumed.
                return false;
            }
            
        });
        
        mContentsTab.getContentsListView().setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View arg1, int position, long id) {
                if (handler!=null) {
                    // A publisher TOC row goes by its position, an article row by its id, the
                    // article's index, since articles without pages have no row.
                    int index = (parent.getAdapter() instanceof DRPTocAdapter) ? position : (int) id;
                    // Example: if article 1 has no pages, the rows carry ids 0 and 2. Tapping the
                    // second row (position 1) therefore sends index 2.
                    handler.obtainMessage(GO_TO_ARTICLE_CMD, index).sendToTarget();
                    handler.sendEmptyMessage(DRPCommonActivity.HIDE_TOOLBAR_CMD); // close navigation bar
                }
            }
            
        }); 
    }

    public void setHandler(android.os.Handler handler) {
        this.handler = handler;
    }
    
    /**
     * Updates the "Table of Contents" view
     */
    public void loadArticles(List<Article> articles) {
        // Both loadArticles overloads lock on mContentsTab, so only one of them fills the tab at a
        // time.
        synchronized (mContentsTab) {
            ArrayList<CNPContentsItemData> chapList = new ArrayList<CNPContentsItemData>();
            for (int i = 0, end = articles.size(); i < end; i++) {
                Article article = articles.get(i);
                try {
                // An article with no pages throws here and is skipped. Row ids remain the article's
                // index, so a skipped article leaves a gap in them.
                CNPContentsItemData item = new CNPContentsItemData(i, " " + article.getPages().get(0), article.getTitle());
                chapList.add(item);
                } catch (Exception e) {
                    Log.w(TAG, "Skip article " + article.getRef(), e);
                }
            }
            mContentsTab.populateChapterList(chapList);
        }
    }
    
    /**
     * Updates the "Table of Contents" view
     */
    public void loadArticles(TableOfContent toc) {
        synchronized (mContentsTab) {
            // Rows from this adapter are handled by position in the contents click listener.
            mContentsTab.populateChapterList(new DRPTocAdapter(context, toc));
        }
    }


    /**
     * Updates the "Bookmarks" Tab on the navbar.
     */
    public void loadBookmarks(List<Integer> bookmarks, List<Article> articles, List<Page> pages) {
        
        ArrayList<CNPBookmarksItemData> bookmarksList = new ArrayList<CNPBookmarksItemData>();
        try {   
            CNPBookmarksItemData bookmark;
            Log.d(TAG, "Loading bookmarks");
            // When any list is null or there are no bookmarks, an empty adapter is still set and
            // clear-all is disabled.
            if (bookmarks != null && bookmarks.size() > 0 && null!=articles && null!=pages) {
                String pageStr = context.getResources().getString(R.string.page);
                
                Page page;
                String content, thumbnail;
                for (int i = 0, end = bookmarks.size(); i < end; i++) {
                    // Each bookmark value is an index into pages.
                    page = pages.get(bookmarks.get(i).intValue());
                    content = "";
                    // The full page image is used when the page has no thumbnail.
                    thumbnail = (page.getThumbnail() == null) ? page.getImage() : page.getThumbnail();
                    
                    if (page.getArticles() != null && page.getArticles().size() > 0) {
                        // The break only leaves the inner loop, so content ends up as the title of
                        // the last listed article whose pages include this page number.
                        for (int j = 0, jend = page.getArticles().size(); j < jend; j++) {
                            // An article reference on the page is resolved into articles through
                            // its index.
                            Article a = articles.get(page.getArticles().get(j).getIndex());
                            for (int k = 0, kend=a.getPages().size(); k < kend; k++) {
                                if (a.getPages().get(k).intValue() == page.getPageNumber()) {
                                    content = a.getTitle();
                                    break;
                                }
                            }
                        }
                    }
                    // Left to right, page number 0 is labelled as the cover and other pages use
                    // the bookmark index. Right to left, the last page is the cover and numbering
                    // counts from the end: with 10 pages, bookmark 7 is labelled page 2.
                    bookmark = readLeftToRight
                        ? new CNPBookmarksItemData(
                                i,
                                ((page.getPageNumber() == 0) ? context.getResources().getString(R.string.cover) : pageStr + " " + bookmarks.get(i).intValue()),
                                content,
                                thumbnail)
                        : new CNPBookmarksItemData(
                                i,
                                ((page.getPageNumber() == (pages.size() - 1)) ? context.getResources().getString(R.string.cover) : pageStr + " " + (pages.size() - 1 - bookmarks.get(i).intValue())),
                                content,
                                thumbnail);
                    bookmarksList.add(bookmark);
                }
            } else {
                Log.d(TAG, "Loading bookmarks - nothing to load");
            }
            // bookmarksList is never null here, so the button is enabled exactly when at least one
            // row was built.
            bookmarksClearAllButton.setEnabled((bookmarksList != null && bookmarksList.size() > 0));
            mBookmarksTab.populateBookmarksList(new DRPBookmarksAdapter(context, bookmarksList));
        } catch (Exception e) {
            // An exception inside the loop, e.g. a bookmark index out of range, skips both the
            // button update and the populate call, so the tab keeps its previous contents.
            Log.e(TAG, "failed to reload bookmarks", e);
        }
    }
    
    /**
     * Highlights are not shown; the list passed in is not used.
     */
    public void loadHighlights(ArrayList<CNPNotesItemData> notesList) {
    }

    /**
     * Contents adapter for a publisher TableOfContent; its thumbnails load through
     * ImageUtils.loadScaledBitmapFromStream.
     */
    private class DRPTocAdapter extends CNPContentsListAdapter {
        public DRPTocAdapter(Context context, TableOfContent toc) {
            super(context, tocToCNPContentsItemDataArray(toc));
        }
        
        @Override
        protected Bitmap loadImage(String path) {
            return ImageUtils.loadScaledBitmapFromStream(path);
        }

    }
    /**
     * Bookmarks adapter whose thumbnails load through the same scaled bitmap loader.
     */
    private class DRPBookmarksAdapter extends CNPBookmarksListAdapter {

        public DRPBookmarksAdapter(Context context,
                ArrayList<CNPBookmarksItemData> bookmarksArrayList) {
            super(context, bookmarksArrayList);
        }

        @Override
        protected Bitmap loadImage(String path) {
            return ImageUtils.loadScaledBitmapFromStream(path);
        }
    }

    private static ArrayList<CNPContentsItemData> tocToCNPContentsItemDataArray(
            TableOfContent toc) {
        ArrayList<CNPContentsItemData> data = new ArrayList<CNPContentsItemData>();
        // Copies chapter number, name, thumbnail and summary for each TOC item, keeping the TOC
        // order.
        for (int i = 0; i < toc.size(); i++) {
            TableOfContent.Item tocItem = toc.get(i);
            CNPContentsItemData cnpItem = new CNPContentsItemData();
            
            cnpItem.setChapterNo(tocItem.chapterNo);
            cnpItem.setChapterName(tocItem.chapterName);
            cnpItem.setThumbnail(tocItem.thumbnail);
            cnpItem.setSummary(tocItem.summary);
            
            data.add(cnpItem);
        }
        return data;
    }

    // ---------------------------------- Glue methods ------------------------------------- 
    
    @Override
    public Context getContext() {
        return this.context;
    }

    @Override
    public String getDefaultFontFamily() {
        List<TypefaceInfo> typefaces = context.getParameters().getAvailableTypefaces();
        // Same 1-based typeface lookup as ArticleView uses, so the dialog default matches the font
        // the WebView is given.
        TypefaceInfo typeface = typefaces.get(context.getSettings().getTypefaceId()-1) ;
        return typeface.name;
    }

    @Override
    public double getDefaultFontSize() {
        // These maps are keyed by the raw setting value, unlike the 1-based array lookups; a key
        // missing from a map yields null, and unboxing it throws NullPointerException.
        return ReaderCommonUIConstants.FONTSIZE_MAP.get( context.getSettings().getFontSize() );
    }

    @Override
    public int getDefaultLineSpacing() {
        return ReaderCommonUIConstants.LINE_HEIGHT_MAP.get( context.getSettings().getLineHeight() );
    }

    @Override
    public int getDefaultMargin() {
        return ReaderCommonUIConstants.MARGIN_SIZE_MAP.get( context.getSettings().getMargin() );
    }

    @Override
    public int getDefaultTheme() {
        // The theme id is the stored background-colour setting.
        return context.getSettings().getBackgroundColor();
    }

    @Override
    public void processFontExpandButtonClick() {
    }

    @Override
    public void processThemeExpandButtonClick() {
    }

    @Override
    public void setBackgroundTheme(int id) {
        // One theme id sets both background and text colour, so JSHelper reads the same position
        // in both colour tables.
        context.getSettings().setBackgroundColor(id);
        context.getSettings().setTextColor(id);
        context.refreshArticlesUI();
    }

    @Override
    public void setFontFamily(int id) {
        // Each setter stores one setting and refreshes the articles right away; saving to storage
        // waits for closeAllDialogs.
        context.getSettings().setTypefaceId(id);
        context.refreshArticlesUI();
    }

    @Override
    public void setFontSize(int id) {
        context.getSettings().setFontSize(id);
        context.refreshArticlesUI();
    }

    @Override
    public void setLineSpacing(int id) {
        context.getSettings().setLineHeight(id);
        context.refreshArticlesUI();
    }

    @Override
    public void setMargin(int id) {
        context.getSettings().setMargin(id);
        context.refreshArticlesUI();
    }

    @Override
    public void restoreBookSettings(int fontFamilyId, int fontSizeId,
            int lineSpacingId, int marginId, int bgId) {
        // Switching publisher settings off makes JSHelper pass an empty flag, so the reader's own
        // style values apply.
        context.getSettings().setPublisherSettings(false);
        context.refreshArticlesUI();
    }

    @Override
    public void setBookDefaults() {
        // Switching publisher settings on makes JSHelper pass 'use'.
        context.getSettings().setPublisherSettings(true);
        context.refreshArticlesUI();
    }

    @Override
    public void closeAllDialogs() {
        // Settings are saved before super closes the dialogs, but only when the text options view
        // is currently shown.
        if (textOptionsView.isShown()) {
            context.getSettings().saveSettings();
        }
        super.closeAllDialogs();
    }

    @Override
    public boolean getPublisherDefaultSetting() {
        return context.getSettings().isPublisherSettings();
    }
    
    @Override
    public void showNavbar() {
        FooterView footer = (FooterView) context.findViewById(R.id.footer);
        
        // The bubble tip offset depends on whether the footer shows all its buttons and on the
        // orientation, giving four cases: 70 or 90 with all buttons shown, 120 or 180 otherwise.
        if (footer.isAllButtonsShown()) {
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                mCNPNavbar.setBubbleTipDownLeftMargin(70); // Bubble tip margin for Portrait
            } else {
                mCNPNavbar.setBubbleTipDownLeftMargin(90); // Bubble tip margin for Landscape
            }
        } else {
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                mCNPNavbar.setBubbleTipDownLeftMargin(120); // Bubble tip margin for Portrait
            } else {
                mCNPNavbar.setBubbleTipDownLeftMargin(180); // Bubble tip margin for Landscape
            }
        }
        super.showNavbar();
    }

    @Override
    public void showTextOptions() {
        // The tip is fixed at 280 in every orientation, and the view is shown and animated here
        // instead of through super.
        textOptionsView.setBubbleTipDownLeftMargin(280);
        textOptionsView.setVisibility(View.VISIBLE);
        textOptionsView.bringToFront();
        textOptionsView.startAnimation(inAnimation);
    }
    
    @Override
    public void showBrightnessView() {
        FooterView footer = (FooterView) context.findViewById(R.id.footer);
        
        // Same four-way choice as showNavbar, using brightness-view offsets of 246 or 175 with all
        // buttons shown and 196 or 90 otherwise.
        if (footer.isAllButtonsShown()) {
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                brightnessView.setBubbleTipDownLeftMargin(246); // Bubble tip margin for Portrait
            } else {
                brightnessView.setBubbleTipDownLeftMargin(175); // Bubble tip margin for Landscape
            }
        } else {
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                brightnessView.setBubbleTipDownLeftMargin(196); // Bubble tip margin for Portrait
            } else {
                brightnessView.setBubbleTipDownLeftMargin(90); // Bubble tip margin for Landscape
            }
        }
        super.showBrightnessView();
    }

    public void setReadLeftToRight(boolean readLeftToRight) {
        // Takes effect only in the next loadBookmarks call.
        this.readLeftToRight = readLeftToRight;
    }
}
