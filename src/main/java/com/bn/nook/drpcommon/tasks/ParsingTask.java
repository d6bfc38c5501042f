/*
 * Builds the page list, article list, table of contents and title for the book currently open in
 * ContentReader and posts each one to the Handler. onRun reads OPS/replicaMap.xml with a SAX
 * parser whose nested handler fills those collections. If that entry is missing, it instead makes
 * one page for each entry whose MIME type the activity lists as an image. Right-to-left books have
 * their pages, TOC page numbers and articles reversed before page-to-article links are resolved.
 * The whole pass is tried up to three times and stops quietly once ContentReader holds another
 * file.
 */
package com.bn.nook.drpcommon.tasks;

import android.os.Message;
import android.util.Log;

import com.bn.nook.drpcommon.DRPCommonActivity;
import com.bn.nook.drpcommon.content.ContentReader;
import com.bn.nook.drpcommon.model.Article;
import com.bn.nook.drpcommon.model.Page;
import com.bn.nook.drpcommon.model.TableOfContent;
import com.bn.nook.epub.Meta;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class ParsingTask extends BaseTask {
    /**
     * Codes for the messages posted by onRun; obj carries the pages list, the title string, the
     * articles list or the TOC respectively.
     */
    public static final int CMD_SET_PAGES = 9100;
    public static final int CMD_SET_TITLE = 9101;
    public static final int CMD_SET_ARTICLES = 9102;
    public static final int CMD_SET_TOC = 9103;

    private static final String TAG = ParsingTask.class.getSimpleName();
    /**
     * Compared with ContentReader's current file name before parsing, at each start tag and before
     * posting, so work for a replaced book is abandoned. It is also the lock for each attempt.
     */
    private String fileName = "";
    private DRPCommonActivity mDRPActivity;
    /**
     * Only the three-argument constructor changes this left-to-right default.
     */
    private Meta.ReadingDirection mReadingDirection = Meta.ReadingDirection.leftToRight;

    public ParsingTask(String fileName, DRPCommonActivity drpActivity) {
        this.fileName = fileName;
        mDRPActivity = drpActivity;
    }
    
    public ParsingTask(String fileName, DRPCommonActivity drpActivity, Meta.ReadingDirection dir) {
        this.fileName = fileName;
        mDRPActivity = drpActivity;
        mReadingDirection = dir;
    }

    @Override
    public void onRun() {
        try {
            InputStream in = null;
            // Up to three attempts: a successful one breaks out of the loop, and an exception
            // moves on to the next attempt.
            for (int i = 0; i < 3; i++) {
                try {
                    synchronized (fileName) {
                        if (!fileName.equals(ContentReader.getInstance().getFileName())) {
                            return;
                        }
                        in = ContentReader.getInstance().get("OPS/replicaMap.xml");

                        // The handler's collections are captured here; the right-to-left branch
                        // replaces them, so the locals and the handler fields are reassigned
                        // together.
                        ParsingTaskHandler contentHandler = new ParsingTaskHandler();
                        ArrayList<Article> articleList = contentHandler.articleList;
                        ArrayList<Page> pagesList = contentHandler.pagesList;
                        TableOfContent toc = contentHandler.toc;
                        // Fallback path: pages are numbered in the order getNames returns entries,
                        // each entry serves as both image and thumbnail, and no articles, TOC
                        // entries or title are produced.
                        if (in == null) {
                            Set<String> mimeTypes = mDRPActivity.getImageMIMETypes();
                            int pageNum = 0;

                            for (String filename : ContentReader.getInstance().getNames()) {
                                String mimeType = mDRPActivity.getMIMEType(filename);
                                if (mimeTypes.contains(mimeType)) {
                                    Page p = new Page();
                                    p.setPageNumber(pageNum++);
                                    p.setImage(filename);
                                    p.setThumbnail(filename);
                                    pagesList.add(p);
                                }
                            }
                        } else {
                            XMLReader sax = XMLReaderFactory.createXMLReader();
                            sax.setContentHandler(contentHandler);
                            // Decodes the stream as UTF-8. Any parse error, including the abort
                            // thrown when the book changes, reaches the catch and counts as a
                            // failed attempt.
                            sax.parse(new InputSource(new InputStreamReader(in, "UTF-8")));
                            // Pages are reversed and renumbered first, because reverseTOC mirrors
                            // against the final page count; the articles are reversed after that.
                            if(mReadingDirection == Meta.ReadingDirection.rightToLeft) {
                                ArrayList<Page> reversedPages = reverseListOrder(pagesList);
                                if(reversedPages != null) {
                                    pagesList = reversedPages;
                                    contentHandler.pagesList = pagesList;
                                    resetPageNumbers(pagesList);    // give the pages their correct page numbers
                                }
                                reverseTOC(toc,  pagesList.size()); // fix the TOC to account for the ordered pages
                                
                                ArrayList<Article> reversedArticles = reverseListOrder(articleList);
                                if (reversedArticles != null) {
                                	articleList = reversedArticles;
                                	contentHandler.articleList = articleList;
                                	// the links below index the reversed list
                                	for (int k = 0; k < articleList.size(); k++) {
                                		// Rebuilds the ref-to-index map for the reversed order;
                                		// for a repeated ref, the later position overwrites the
                                		// earlier one.
                                		contentHandler.mapping.put(articleList.get(k).getRef(), k);
                                	}
                                }
                                
                            }
                            HashMap<String, Integer> mapping = contentHandler.mapping;
                            // For each page, a link whose target ref is in the mapping gets that
                            // article's index, and the page number is appended to the article's
                            // pages; links to unknown refs stay unresolved. A page that links one
                            // article twice adds its number twice.
                            for (int i1 = 0, end = pagesList.size(); i1 < end; i1++) {
                                Page p = pagesList.get(i1);
                                if (p.getArticles() != null) {
                                    List<Page.ArticleLink> pageArticles = p.getArticles();
                                    for (int k = 0, kend = pageArticles.size(); k < kend; k++) {
                                        Page.ArticleLink aLink = pageArticles.get(k);
                                        if (mapping.containsKey(aLink.getLink())) {
                                            aLink.setIndex(mapping.get(aLink.getLink()));
                                            articleList.get(mapping.get(aLink.getLink())).getPages().add(p.getPageNumber());
                                        }
                                    }
                                }
                            }
                            // Checked again so collections built for a replaced book are never
                            // posted.
                            if (!fileName.equals(ContentReader.getInstance().getFileName())) {
                                return;
                            }
                        }

                        // Pages and articles are posted even when empty, the TOC only when it has
                        // entries, and the title may be null when no Title element held text.
                        handler.obtainMessage(CMD_SET_PAGES, pagesList).sendToTarget();
                        handler.obtainMessage(CMD_SET_ARTICLES, articleList).sendToTarget();
                        if (toc != null && toc.size() > 0)
                            handler.obtainMessage(CMD_SET_TOC, toc).sendToTarget();

                        handler.obtainMessage(CMD_SET_TITLE, contentHandler.title).sendToTarget();
                        break;
                    }
                } catch (Exception ex) {
                    // report only after the last attempt has failed
                    if (i >= 2 && fileName.equals(ContentReader.getInstance().getFileName())) {
                        // Errors from an abandoned book are not reported, because the file-name
                        // check above fails for them.
                        Log.e(TAG, "parsing failed: OPS/replicaMap.xml", ex);
                        if (handler != null) {
                            Message msg = handler.obtainMessage(DRPCommonActivity.ERROR_CMD, "Unable to open a book: " + fileName + "\nInvalid File Format.");
                            handler.sendMessage(msg);
                        }
                    }
                } finally {
                    // Runs after every attempt, including the early returns, so each opened stream
                    // gets closed; close errors are ignored.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Throwable ex) {
                        }
                    }
                }
            }
        } finally {
        }
    }

    /**
     * Method which reverses the order of a list for right to left reading direction support
     * @param list - an untampered list
     */
    private <T> ArrayList <T> reverseListOrder(ArrayList <T> list) {
        // Returns a new list in reverse order, or null for null input, and leaves the input as it
        // was: [a, b, c] becomes [c, b, a].
        ArrayList <T> reversedList = null;
        if(list != null) {
            reversedList = new ArrayList <T> (list.size());
            for (int index = (list.size() - 1); index > -1; index--) {
                reversedList.add(list.get(index));
            }
        }
        return reversedList;
    }
    
    /**
     * Method which resets the page number of the pages to be in order
     */
    private void resetPageNumbers(ArrayList<Page> pagesList) {
        // Numbers each page by its list position, so after reversal the first page is 0 even
        // though it was last in the XML.
        if(pagesList != null) {
            int count = pagesList.size();
            for(int index = 0; index < count; index++) {
                pagesList.get(index).setPageNumber(index);
            }
        }
    }
    
    /**
     * Method which switches the page number referenced in the TOC because page numbers have been reversed
     * @param toc  - The original, untampered TOC
     * @param numPages - the total number of pages the book has
     */
    private void reverseTOC(TableOfContent toc, int numPages) {
        if(toc != null && numPages > 0) {

            int tocSize = toc.size();

            for (int i = 0; i < tocSize; i++) {
                TableOfContent.Item anItem = toc.get(i);
                int chapterAsInt = 0;
                try {
                    // A missing or non-integer chapter number counts as 0, so after mirroring it
                    // points at the last page.
                    chapterAsInt = Integer.parseInt(anItem.chapterNo);
                } catch (NumberFormatException nfe) {
                    Log.e(TAG, "error trying to convert integer chapter no to string " + nfe.getMessage());
                }
                // Mirrors the page index: with 10 pages, entry 2 becomes 9 - 2 = 7, and entry 0
                // becomes 9.
                anItem.chapterNo = Integer.toString((numPages - 1) - chapterAsInt);
            }
        }
    }

    /**
     * Returns null, so completion and failure go out as empty messages. Because onRun catches its
     * own exceptions, TASK_COMPLETE_EVENT follows even an attempt that posted ERROR_CMD.
     */
    @Override
    protected Message getMessage(int msgId) {
        return null;
    }

    /**
     * SAX handler that turns the replica map into pages, articles, a TOC and a title. curTag
     * tracks the current section and curQName the open element, and nested elements attach to the
     * most recently added page, article or TOC item.
     */
    private class ParsingTaskHandler implements ContentHandler {
        ArrayList<Page> pagesList = new ArrayList<Page>();
        ArrayList<Article> articleList = new ArrayList<Article>();
        TableOfContent toc = new TableOfContent();
        /**
         * Maps an article's file ref to its index in articleList; a repeated ref keeps the later
         * index.
         */
        HashMap<String, Integer> mapping = new HashMap<String, Integer>();

        String title = null;

        /**
         * Cleared on every end tag, so text that follows a closed nested element is not credited
         * to its parent.
         */
        String curQName = null;

        /**
         * Last section element seen; it stays set until another section starts.
         */
        String curTag = null;

        // A parser may hand one text over in several chunks, so each chunk is appended.
        public void characters(char[] ch, int start, int length) throws SAXException {
            if (curTag != null) {
                // Text in lowercase title and in Summary elements is appended to the article
                // started most recently.
                if (curTag.equals("Articles")) {
                    if (curQName != null && curQName.equals("title")) {
                        Article a = articleList.get(articleList.size() - 1);
                        a.setTitle(append(a.getTitle(), ch, start, length));
                    } else if (curQName != null && curQName.equals("Summary")) {
                        Article a = articleList.get(articleList.size() - 1);
                        a.setSummary(append(a.getSummary(), ch, start, length));
                    }
                }

                // Summary text in the TOC goes to the latest TOC item; text that comes before any
                // TocEntry is dropped.
                if (curTag.equals("TOC") && curQName != null) {
                    if (toc != null && toc.size() > 0) {
                        TableOfContent.Item a = toc.get(toc.size() - 1);
                        if (curQName.equals("Summary")) {
                            a.summary = append(a.summary, ch, start, length);
                        }
                    }
                }

            }

            // Capital-T Title text becomes the book title in any section, kept apart from the
            // lowercase article title.
            if (curQName != null && curQName.equals("Title")) {
                title = append(title, ch, start, length);
            }
        }

        /**
         * Starts a new string for the first chunk and adds later chunks to it: "Sea" then "side"
         * gives "Seaside".
         */
        private String append(String text, char[] ch, int start, int length) {
            return text == null ? new String(ch, start, length) : text + new String(ch, start, length);
        }

        public void endDocument() throws SAXException {
        }

        public void endElement(String uri, String localName, String qName) throws SAXException {
            curQName = null;
        }

        public void endPrefixMapping(String prefix) throws SAXException {
        }

        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        }

        public void processingInstruction(String target, String data) throws SAXException {
        }

        public void setDocumentLocator(Locator locator) {
        }

        public void skippedEntity(String name) throws SAXException {
        }

        public void startDocument() throws SAXException {
        }

        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {

            curQName = qName;
            //check if the file is still the current file we want to process
            if (!fileName.equals(ContentReader.getInstance().getFileName())) {
                // The exception stops the parse at once, and onRun then treats the attempt as
                // failed.
                throw new SAXException("abort parsing");
            }

            if (qName.equals("Pages") || qName.equals("Articles") || qName.equals("TOC"))
                curTag = qName;

            if (qName.equals("Page")) {
                if (curTag.equals("Pages")) {
                    Page p = new Page();
                    // A missing or non-numeric pageNum becomes 0; file paths get the OPS/ prefix
                    // that the replica map's own entry name uses.
                    p.setPageNumber(safeParseInt(atts.getValue("pageNum")));
                    p.setImage("OPS/" + atts.getValue("file"));
                    p.setThumbnail("OPS/" + atts.getValue("thumbFile"));
                    pagesList.add(p);
                } else if (curTag.equals("TOC")) {
                    // A Page inside the TOC sets the latest TocEntry's page. Unlike pageNum, a
                    // non-numeric pagenum throws here and fails the attempt, and the thumbnail
                    // comes from the page at that list position when one exists.
                    TableOfContent.Item a = toc.get(toc.size() - 1);
                    a.chapterNo = atts.getValue("pagenum");
                    int pageIndex = Integer.parseInt(a.chapterNo);
                    if (pageIndex >= 0 && pageIndex < pagesList.size()) {
                        Page page = pagesList.get(pageIndex);
                        if (page.getThumbnail() != null) {
                            a.thumbnail = page.getThumbnail();
                        }
                    }
                }
            } else if (qName.equals("Group")) {
                // Adds a link with the ePubTarget ref to the most recently started page.
                if (curTag.equals("Pages")) {
                    Page p = pagesList.get(pagesList.size() - 1);
                    if(p.getPageNumber() != 0) {    // skip articles linked from page 0
                        if(p.getArticles() == null) {
                            p.setArticles(new ArrayList<Page.ArticleLink>());
                        }
                        p.getArticles().add(p.new ArticleLink(atts.getValue("ePubTarget")));
                    }
                }
            } else if (qName.equals("Article")) {
                if (curTag.equals("Articles")) {
                    Article a = new Article();
                    a.setRef(atts.getValue("file"));
                    // Records the index the article is about to take, keeping the mapping aligned
                    // with list positions.
                    mapping.put(a.getRef(), articleList.size());
                    a.setArticleId(atts.getValue("id"));
                    articleList.add(a);
                }
            } else if (qName.equals("TocEntry")) {
                if (curTag.equals("TOC")) {
                    TableOfContent.Item a = new TableOfContent.Item();
                    a.chapterName = atts.getValue("title");
                    toc.add(a);
                }
            }
        }

        /**
         * Returns 0 instead of throwing for null or non-numeric input.
         */
        private int safeParseInt(String str) {
            int i = 0;

            try {
                i = Integer.parseInt(str);
            } catch (Exception ex) {
            }
            return i;
        }

        public void startPrefixMapping(String prefix, String uri) throws SAXException {
        }

    }
}
