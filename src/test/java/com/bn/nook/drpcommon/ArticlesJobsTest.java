/*
 * Drives DRPReaderActivity under Robolectric through text mode. Each test builds a magazine with
 * ReaderHarness, opens it from a VIEW intent, then selects a page and taps the mode button, which
 * opens an article directly or first lists the page's articles. Touches go through the activity's
 * dispatchTouchEvent, and the main looper is advanced by fixed delays so that the posted work runs
 * before each assertion. The open helper must run first, because every other helper reads the
 * activity it stores.
 */
package com.bn.nook.drpcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.PluginData;
import android.webkit.UrlInterceptRegistry;
import android.webkit.WebView;
import android.widget.TextView;

import com.bn.nook.drpreader.DRPReaderActivity;
import com.bn.nook.drpreader.Settings;
import com.bn.nook.util.Usage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Text mode, run from the start on magazines built here. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h960dp-port-mdpi")
public class ArticlesJobsTest {
	private static final String[] TITLES = {"Alpha", "Beta", "Gamma"};
	private static final String LOAD = "Helper.onLoadComplete(";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private DRPReaderActivity a;

	@Before
	public void setUp() {
		ReaderHarness.registerProviders();
	}

	/** Page 1 links Alpha, page 2 Beta and Gamma, pages 0 and 3 nothing. */
	private void open(int[][] pageArticles, Map<String, byte[]> extra) throws Exception {
		// Row i of pageArticles lists the article indexes linked from page i. The two nulls pass
		// no table-of-contents pages and no reading direction.
		Map<String, byte[]> e = ReaderHarness.magazine("Mag", pageArticles, TITLES, null, null);
		// The extra entries go in after the magazine's own, so an extra entry with the same name
		// replaces the magazine's file.
		e.putAll(extra);
		a = ReaderHarness.launch(ReaderHarness.viewIntent(ReaderHarness.zip(tmp.newFile("m.epub"), e), null)).get();
		// Tests reach into a.articles and the galleries straight away, so both the book and the
		// article list must be ready before open returns.
		assertTrue(ReaderHarness.waitForBook(a) && ReaderHarness.waitFor(() -> a.articles != null));
	}

	private void open() throws Exception {
		open(new int[][] {{}, {0}, {1, 2}, {}}, new HashMap<String, byte[]>());
	}

	/** Goes to the page (or spread) and taps the mode button's frame. */
	private void mode(int page) {
		a.contentGallery.setSelection(page, true);
		a.findViewById(R.id.mode_btn_frame).performClick();
		// 400 ms of main-looper time lets the click's posted messages and delayed runnables run
		// before the caller asserts.
		idle(400);
	}

	private void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private WebView web() {
		// The web view is taken from the article page selected in articlesGallery, so after a
		// swipe it is a different view.
		return (WebView) a.articlesGallery.getSelectedView().findViewById(R.id.web_view);
	}

	/** Finishes loading the shown article; returns what its web view was last given. */
	private String loaded() {
		WebView w = web();
		// At progress 100 the activity hands the web view a javascript: URL that calls the helper,
		// and getLastLoadedUrl then returns that URL.
		w.getWebChromeClient().onProgressChanged(w, 100);
		return shadowOf(w).getLastLoadedUrl();
	}

	/** Robolectric's WebView takes no frame from layout: give it its place below the 40 px bar. */
	private void placeWeb() {
		View p = (View) web().getParent();
		web().setRight(p.getWidth());
		web().setBottom(p.getHeight());
		web().setTop(40);
	}

	/**
	 * A drag (or, to the same point, a tap) through the window, then the tap delay. Window y 112 is
	 * the top of the article view; its web view starts 40 px lower.
	 */
	private void touch(float x0, float y0, float x1, float y1) {
		// All events share down time t and are 10 ms apart. The four moves split the path into
		// quarters; touch(500, 500, 100, 500) passes x 400, 300 and 200, then lifts at 100.
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 4; i++) {
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
		}
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x1, y1, 0));
		idle(400);
	}

	private String[] served(String url) throws Exception {
		// The interceptor is asked with no request headers. Element 1 of each header array is the
		// part the tests compare. ISO-8859-1 maps every byte to one char, so binary PNG data
		// survives the compare at 563.
		PluginData d = UrlInterceptRegistry.getPluginData(url, new HashMap<String, String>());
		return new String[] {d.getHeaders().get("content-type")[1],
				new String(d.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1),
				d.getHeaders().get("content-length")[1]};
	}

	@Test
	public void oneArticleOpensInTheTextViewWithTheTipTheFirstTime() throws Exception {
		open();
		// Page 3 links no article, so the mode button leaves the text view hidden.
		mode(3);
		assertEquals(View.GONE, a.textView.getVisibility());
		// These settings must be in place before the article opens; they show up as the colours,
		// line height and margin passed to the helper at 469.
		Settings.getInstance().setBackgroundColor(2);
		Settings.getInstance().setTextColor(2);
		Settings.getInstance().setLineHeight(3);
		Settings.getInstance().setMargin(2);
		mode(1);
		assertEquals(View.VISIBLE, a.textView.getVisibility());
		assertEquals(0, a.articlesGallery.getSelectedItemPosition());
		String url = shadowOf(web()).getLastLoadedUrl();
		assertEquals("http://127.0.0.1/OPS/article0.xml", url);
		assertTrue(served(url)[1].contains("<h1>Alpha</h1>"));
		// The first argument is the scroll position: -1 for an article never scrolled. Compare the
		// 120 and 200 that theScrollPositionIsKeptPerArticle checks.
		assertEquals("javascript:" + a.getString(R.string.helper) + LOAD + "-1,'','#515151','#ffffff','200%','47px');",
				loaded());
		assertEquals(View.VISIBLE, a.tipBubble.getVisibility());
		// The preference is cleared once the tip has been shown, so the second open at 478 shows
		// no tip.
		assertFalse(a.getPreferences(Activity.MODE_PRIVATE).getBoolean(Settings.SHOW_ARTICLE_TIP, true));

		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, a.textView.getVisibility());
		assertEquals(View.GONE, a.tipBubble.getVisibility());
		a.contentGallery.setSelection(2, true);
		mode(1);
		assertEquals(View.VISIBLE, a.textView.getVisibility());
		assertEquals(View.GONE, a.tipBubble.getVisibility());
	}

	@Test
	public void twoArticlesShowTheListAndAPickOpensIt() throws Exception {
		open();
		mode(2);
		assertEquals(View.GONE, a.textView.getVisibility());
		assertEquals(View.VISIBLE, a.selectArticleView.getVisibility());
		// There is one row per link on page 2, in link order, so Beta comes first and Gamma
		// second.
		assertEquals(2, a.selectArticleView.getChildCount());
		assertEquals("Beta", ((TextView) a.selectArticleView.getChildAt(0)).getText().toString());
		a.selectArticleView.getChildAt(1).performClick();
		idle(400);
		assertEquals(View.GONE, a.selectArticleView.getVisibility());
		assertEquals(View.VISIBLE, a.textView.getVisibility());
		// Row 1 is Gamma, article index 2, and the gallery position equals the article index.
		assertEquals(2, a.articlesGallery.getSelectedItemPosition());
		assertEquals("http://127.0.0.1/OPS/article2.xml", shadowOf(web()).getLastLoadedUrl());
	}

	/** A spread lists the articles of both its pages once; one article over the spread opens directly. */
	@Test
	@Config(qualifiers = "w960dp-h600dp-land-mdpi")
	public void spreadsMergeTheArticlesOfTheirPages() throws Exception {
		// In landscape the content gallery holds spreads. Position 1 joins the pages that link
		// Alpha and Beta. Position 2 joins two pages that both link article 2, which is listed
		// once and so opens directly.
		open(new int[][] {{}, {0}, {1}, {2}, {2}}, new HashMap<String, byte[]>());
		mode(1);
		assertEquals(View.VISIBLE, a.selectArticleView.getVisibility());
		assertEquals(2, a.selectArticleView.getChildCount());
		assertEquals("Beta", ((TextView) a.selectArticleView.getChildAt(1)).getText().toString());
		a.findViewById(R.id.mode_btn_frame).performClick();
		mode(2);
		assertEquals(View.GONE, a.selectArticleView.getVisibility());
		assertEquals(View.VISIBLE, a.textView.getVisibility());
		assertEquals(2, a.articlesGallery.getSelectedItemPosition());
	}

	@Test
	public void swipeMovesToTheNextArticleAndCloseReturnsToItsPage() throws Exception {
		open();
		mode(1);
		// A leftward swipe moves to the next article, Beta, and the article progress follows it.
		touch(500, 500, 100, 500);
		assertEquals(1, a.articlesGallery.getSelectedItemPosition());
		assertEquals(1, (int) ReflectionHelpers.getField(a.articleProgress, "curPage"));
		List<String> events = Usage.getEvents();
		// Usage keeps only the latest events, so the last three, written by the swipe, are read
		// from the end.
		events = events.subList(events.size() - 3, events.size()); // the log keeps the last 100
		assertTrue(events.toString(), events.get(0).startsWith("DrpReader__article_changed: ")
				&& events.get(0).endsWith(";a1"));
		assertEquals("DrpReader__article_viewed: Alpha", events.get(1));
		assertEquals("DrpReader__article_opened: Beta", events.get(2));
		a.articlesGallery.getSelectedView().findViewById(R.id.popup_menu_close_button).performClick();
		idle(1000);
		assertEquals(View.GONE, a.textView.getVisibility());
		// Beta is linked only from page 2, so closing it returns there.
		assertEquals(2, a.curPageIndex);

		mode(2);
		a.selectArticleView.getChildAt(0).performClick();
		idle(400);
		// A rightward swipe goes back to Alpha.
		touch(100, 500, 500, 500);
		assertEquals(0, a.articlesGallery.getSelectedItemPosition());
		placeWeb();
		// Window y 138 is 26 px below the article view's top at 112, inside the 40 px bar above
		// the web view, where a tap closes the article. It returns to page 1, where Alpha is
		// linked.
		touch(300, 138, 300, 138); // the bar above the web view
		idle(1000);
		assertEquals(View.GONE, a.textView.getVisibility());
		assertEquals(1, a.curPageIndex);
	}

	@Test
	public void pluginDataServesTheBookAndTheAssets() throws Exception {
		Map<String, byte[]> extra = new HashMap<String, byte[]>();
		// Files with these extensions check the content type chosen by extension; x.txt has no
		// listed type.
		for (String name : new String[] {"s.css", "a.js", "i.jpg", "i.gif", "x.txt"}) {
			extra.put("OPS/" + name, ("data of " + name).getBytes());
		}
		open(new int[][] {{}, {0}}, extra);
		String base = "http://127.0.0.1/OPS/";
		assertEquals("text/html; charset=utf-8", served(base + "article1.xml")[0]);
		String[] css = served(base + "s.css");
		assertEquals("text/css", css[0]);
		assertEquals("data of s.css", css[1]);
		assertEquals("text/javascript", served(base + "a.js")[0]);
		assertEquals("image/jpeg", served(base + "i.jpg")[0]);
		assertEquals("image/gif", served(base + "i.gif")[0]);
		String[] png = served(base + "page1.png");
		// The expected page image is built by ReaderHarness.png with the arguments it is given
		// here, and content-length must equal its byte count.
		byte[] image = ReaderHarness.png(300, 400, 0x203040 + 0x281808);
		assertEquals("image/png", png[0]);
		assertEquals(new String(image, StandardCharsets.ISO_8859_1), png[1]);
		assertEquals(String.valueOf(image.length), png[2]);
		// A helper asset, an unlisted extension, a missing file and another host all get text/html
		// with an empty body.
		for (String url : new String[] {"http://127.0.0.1/android_asset/helper.js", base + "x.txt",
				base + "missing.css", "http://example.com/s.css"}) {
			assertEquals(url, "text/html", served(url)[0]);
			assertEquals(url, "", served(url)[1]);
		}
	}

	@Test
	public void theScrollPositionIsKeptPerArticle() throws Exception {
		open();
		mode(1);
		placeWeb();
		web().scrollTo(0, 120);
		// A tap at window y 500 falls inside the placed web view, so it opens the footer and the
		// text view stays open.
		touch(300, 500, 300, 500); // a tap in the web view keeps its position
		assertTrue("a tap in the web view opens the footer", a.footerView.isOpened());
		assertEquals(View.VISIBLE, a.textView.getVisibility());
		touch(500, 500, 100, 500);
		// The next article has never been scrolled, so it loads with -1.
		assertTrue(loaded().contains(LOAD + "-1,"));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.contentGallery.setSelection(2, true);
		mode(1);
		assertEquals(0, a.articlesGallery.getSelectedItemPosition());
		// Page 1 links only Alpha, and Alpha reopens at the 120 px it was scrolled to before the
		// tap.
		assertTrue(loaded().contains(LOAD + "120,"));
		placeWeb();
		web().scrollTo(0, 200);
		// Window y 157 is 5 px inside the web view's top edge at 152. The back key after the tap
		// must still keep the 200 px position.
		touch(20, 157, 20, 157); // by the web view's top-left corner, far from the close button
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.contentGallery.setSelection(2, true);
		mode(1);
		assertTrue(loaded().contains(LOAD + "200,"));
	}
}
