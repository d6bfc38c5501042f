package com.bn.nook.drpcommon.bookmarks;

/**
 * Interface to handle individual bookmarks.
 */

public interface IBookmarkHandler {
    /**
     * Add a bookmark to the bookmark manager.
     * @param bookmarkId - The page or chapter number.
     * @param offset - The offset located within the bookmark.
     * @param location - Where the bookmark was created.
     */
    public void addBookmark(int bookmarkId, int offset, String location);

    /**
     * Remove the bookmark from the bookmark manager.
     * @param bookmarkId - The page or chapter number.
     * @param location - Where the bookmark was created.
     */
    public void removeBookmark(int bookmarkId, String location);

    /**
     * Load bookmarks from a string.
     * @param stringBookmark The string holding the bookmarks.
     */
    public void loadBookmarks(String stringBookmark);

    /**
     * The command ID used to set the bookmarks.
     */
    static final public int CMD_SET_BOOKMARKS = 3000;
}
