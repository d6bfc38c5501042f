/*
 * Contract for a container that owns the reader's control bar: it loads bookmarks and articles,
 * shows its navbar, text-options and brightness panels, reports whether each is shown, and closes
 * its dialogs.
 */
package com.bn.nook.drpcommon.views;

import com.bn.nook.drpcommon.model.Article;
import com.bn.nook.drpcommon.model.Page;
import com.bn.nook.drpcommon.model.TableOfContent;

import java.util.List;

public interface IControlBarHolder {
    /**
     * Message codes for bookmark and article actions.
     */
    public static final int REMOVE_ALL_BOOKMARKS_CMD = 2001;
    public static final int GO_TO_BOOKMARK_CMD = 2002;
    public static final int GO_TO_ARTICLE_CMD = 2003;

    boolean isNavbarShown();

    void loadBookmarks(List<Integer> pageIds, List<Article> articles,
            List<Page> pages);

    void loadArticles(List<Article> articles);

    void loadArticles(TableOfContent toc);

    boolean isTextOptionsShown();

    void showTextOptions();

    void closeAllDialogs();

    void adjustTabHeights(int height);

    void showNavbar();

    boolean isBrightnessViewShown();

    void showBrightnessView();
}
