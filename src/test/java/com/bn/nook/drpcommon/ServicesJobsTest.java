/*
 * Opens a generated five-page magazine in DRPReaderActivity and checks its services through the
 * shared providers, broadcasts and singletons. open and close track each controller in running,
 * and tearDown destroys whatever is left open. Several tests close one activity and open another
 * on the same file, to show that state survived through the provider or saved position. Broadcasts
 * carry the cloud position, shutdown and media mounts, and the tests check sync requests and usage
 * events afterwards.
 */
package com.bn.nook.drpcommon;

import static com.bn.nook.drpcommon.ReaderHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bn.nook.drpcommon.content.ContentReader;
import com.bn.nook.drpreader.DRPReaderActivity;
import com.bn.nook.drpreader.R;
import com.bn.nook.drpreader.model.LRP;
import com.bn.nook.platform.MediaStore;
import com.bn.nook.platform.PlatformIface;
import com.bn.nook.reader.commonui.CNPBookmarksItemData;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.Usage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** Bookmarks, last reading point, samples, sync and usage, USB storage. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h960dp-port-mdpi")
public class ServicesJobsTest {
	/**
	 * The broadcast action whose presence synced() looks for among everything the application has
	 * sent.
	 */
	private static final String SYNC = "com.bn.nook.intent.action.do.sync";
	/**
	 * The reply action carrying a cloud reading position; lrp() fills in its value and EAN extras.
	 */
	private static final String LRP_DONE = "com.bn.nook.intent.action.do.get.readposition.done";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Controllers not yet destroyed; close removes the one it ends, and tearDown ends the rest.
	 */
	private final List<ActivityController<DRPReaderActivity>> running = new ArrayList<>();
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		ReaderHarness.registerProviders();
		// The reset happens before each test too, so a position offered earlier in the same
		// process never counts as a repeat.
		LRP.getInstance().setNewLRP(-1);
	}

	/** Singletons outlive the test: listeners, the open book, the last offered position. */
	@After
	public void tearDown() {
		for (ActivityController<DRPReaderActivity> c : running) {
			// The lifecycle is walked in reverse, the same way close() does, so each activity's
			// stop-time saving runs.
			c.pause().stop().destroy();
		}
		// The reader singleton would otherwise keep this test's temporary file open for the next
		// test.
		ContentReader.getInstance().close();
		LRP.getInstance().setNewLRP(-1);
	}

	@Test
	public void bookmarkIconAddsListsGoesToAndKeepsBookmark() throws Exception {
		File f = book(null);
		DRPReaderActivity a = open(f, "9780000000001");
		go(a, 2);
		markAndReturn(a, "Page 2");
		close(a);

		DRPReaderActivity b = open(f, "9780000000001");
		// The reopened activity shows the row read back through BookmarksProvider, and it opens at
		// the page saved on close.
		assertTrue(waitFor(() -> list(b).getCount() == 1 && b.curPageIndex == 2));
		ImageView icon = b.findViewById(R.id.bookmark_img);
		assertTrue(icon.isSelected());
		icon.performClick();
		// Clicking a selected icon removes the mark, both from the provider-backed tab and from
		// the activity's list.
		assertTrue(waitFor(() -> list(b).getCount() == 0 && b.bookmarks.isEmpty()));
		assertFalse(icon.isSelected());
	}

	/**
	 * In landscape a bookmark marks the spread's first page, and going to it shows it marked; in
	 * text mode it marks the article's first page.
	 */
	@Test
	@Config(qualifiers = "w960dp-h600dp-land-mdpi")
	public void landscapeBookmarkMarksTheSpreadsFirstPage() throws Exception {
		DRPReaderActivity a = open(book(null), "9780000000011");
		// go() cannot be used here because the index lands on 2, not on the 3 that was asked for;
		// pages 2 and 3 form one spread.
		a.handler.obtainMessage(DRPCommonActivity.GOTO_PAGE_CMD, 3).sendToTarget();
		assertTrue(waitFor(() -> a.curPageIndex == 2));
		markAndReturn(a, "Page 3");
		go(a, 1);
		// Switches to text mode, where articles are listed in selectArticleView.
		a.findViewById(R.id.mode_btn_frame).performClick();
		idle();
		a.selectArticleView.getChildAt(1).performClick(); // Two, from page 2
		idle();
		a.findViewById(R.id.bookmark_img).performClick();
		// The second row exists only if the text-mode mark went to page 2, which differs from page
		// 3 above.
		assertTrue(waitFor(() -> list(a).getCount() == 2));
		assertEquals("Page 2", bookmark(a, 0));
	}

	/**
	 * Marks the page (or spread) shown, checks the first label of the Bookmarks tab, goes to page 0
	 * and back through the tab, where the mark shows again.
	 */
	private static void markAndReturn(DRPReaderActivity a, String label) {
		int here = a.curPageIndex;
		ImageView icon = a.findViewById(R.id.bookmark_img);
		// The click stores the mark through the provider.
		icon.performClick();
		// Only the observer's reload fills the Bookmarks tab.
		assertTrue(waitFor(() -> list(a).getCount() == 1));
		assertEquals(label, bookmark(a, 0));
		go(a, 0);
		// Page 0 has no mark, so the icon must lose its selection there; this proves the later
		// selection comes from the return.
		assertFalse(icon.isSelected());
		// Row 0 is clicked without a view, which is enough for the list's item-click listener.
		list(a).performItemClick(null, 0, 0);
		assertTrue(waitFor(() -> a.curPageIndex == here && icon.isSelected()));
	}

	private static String bookmark(DRPReaderActivity a, int row) {
		return ((CNPBookmarksItemData) list(a).getAdapter().getItem(row)).getTitle();
	}

	@Test
	public void lastPageSavedOnStopAndShutdownAndReopened() throws Exception {
		File f = book(null);
		DRPReaderActivity a = open(f, null);
		go(a, 3);
		// Closing goes through stop, where the first save happens.
		close(a);
		DRPReaderActivity b = open(f, null);
		assertTrue(waitFor(() -> b.curPageIndex == 3));
		go(b, 1);
		b.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		idle();
		// b is still open: only the shutdown broadcast saved page 1. Other extras change nothing.
		DRPReaderActivity c = open(ReaderHarness.viewIntent(f, null).putExtra("from", "library"));
		assertTrue(waitFor(() -> c.curPageIndex == 1));
	}

	@Test
	public void inStoreReadStartsAtFirstPageAndKeepsNoPosition() throws Exception {
		// The in-store read neither starts at the saved page 3 nor saves its own page 2.
		File f = book(null);
		DRPReaderActivity a = open(f, "9780000000010");
		go(a, 3);
		close(a);
		DRPReaderActivity b = open(ReaderHarness.viewIntent(f, "9780000000010")
				.putExtra("com.bn.intent.extra.instore.read.seconds", 30L));
		assertTrue(waitFor(() -> b.curPageIndex == 0));
		go(b, 2);
		close(b);
		DRPReaderActivity c = open(f, "9780000000010");
		// c opens at 3, the page saved by a, which shows that b neither read it nor overwrote it
		// with 2.
		assertTrue(waitFor(() -> c.curPageIndex == 3));
	}

	@Test
	public void cloudPositionForThisBookAsksAndGoMovesThere() throws Exception {
		DRPReaderActivity a = open(book(null), "9780000000002");
		go(a, 1);
		// A position for another EAN must show no dialog. Robolectric starts each test without a
		// latest dialog, so null means none.
		a.sendBroadcast(lrp("3", "9780000000009"));
		idle();
		assertNull(ShadowDialog.getLatestDialog());
		a.sendBroadcast(lrp("3", "9780000000002"));
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		String text = body(d);
		// The body names both the current page, 1, and the offered page, 3.
		assertTrue(text, text.contains("page 1.") && text.contains("page 3."));
		d.findViewById(R.id.common_conf_button_cancel).performClick();
		idle();
		assertFalse(d.isShowing());
		assertEquals(1, a.curPageIndex);
		// The same position again is a repeated reply: not offered twice.
		a.sendBroadcast(lrp("3", "9780000000002"));
		idle();
		assertFalse(d.isShowing());
		// A new value, 4, shows the same Dialog object again with the new page.
		a.sendBroadcast(lrp("4", "9780000000002"));
		idle();
		assertTrue(d.isShowing() && body(d).contains("page 4."));
		d.findViewById(R.id.common_conf_button_go).performClick();
		// Only Go moves the reader, to the offered page 4.
		assertTrue(waitFor(() -> a.curPageIndex == 4));
	}

	@Test
	public void rightToLeftBookStartsAtLastIndexWithTipOnlyFirstTime() throws Exception {
		File f = book("rtl");
		DRPReaderActivity a = open(f, "9780000000003");
		// A right-to-left book of five pages starts at index 4, the last one.
		assertTrue(waitFor(() -> a.curPageIndex == 4));
		// The tip is the latest popup window the application has seen.
		PopupWindow tip = shadowOf(app).getLatestPopupWindow();
		assertEquals(a.getString(R.string.right_to_left_tip),
				((TextView) tip.getContentView().findViewById(R.id.bubble)).getText().toString());
		go(a, 2);
		close(a);
		DRPReaderActivity b = open(f, "9780000000003");
		assertTrue(waitFor(() -> b.curPageIndex == 2));
		// The latest popup is still the first one, so the reopened book showed no new tip.
		assertEquals(tip, shadowOf(app).getLatestPopupWindow());
	}

	@Test
	public void sampleShowsBuyTextThatOpensShopDetails() throws Exception {
		// Rows in the products provider: isSample 1 makes 9780000000004 a sample and 0 makes
		// 9780000000005 a full book.
		product("9780000000004", 1);
		product("9780000000005", 0);
		File f = book(null);
		DRPReaderActivity a = open(f, "9780000000004");
		TextView buy = a.findViewById(R.id.reader_buy_text);
		assertTrue(waitFor(() -> buy.getVisibility() == View.VISIBLE));
		buy.performClick();
		// getNextStartedActivity also consumes the intent it returns.
		Intent shop = shadowOf(a).getNextStartedActivity();
		assertEquals(LaunchUtils.ACTION_SHOW_PRODUCT_DETAILS, shop.getAction());
		assertEquals("9780000000004", shop.getStringExtra(LaunchUtils.EXTRA_PRODUCT_DETAILS_EAN));
		close(a);
		DRPReaderActivity b = open(f, "9780000000005");
		// An absent buy text cannot be waited for, so all queued AsyncTasks and their posted
		// results are run out first.
		drainAsyncTasks();
		assertEquals(View.GONE, b.findViewById(R.id.reader_buy_text).getVisibility());
	}

	@Test
	public void closingAfterBookmarkSyncsPurchasedBookAndUsageIsLogged() throws Exception {
		String ean = "9780000000006";
		DRPReaderActivity a = open(book(null), ean);
		go(a, 2);
		a.findViewById(R.id.bookmark_img).performClick();
		assertTrue(waitFor(() -> list(a).getCount() == 1));
		// A bookmark alone does not send the sync broadcast; it comes on close.
		assertFalse(synced());
		close(a);
		assertTrue(synced());
		List<String> events = Usage.getEvents();
		// Each event is the name, then ';'-separated fields beginning with the EAN; the page turn
		// made by GOTO_PAGE_CMD is logged as Scrubber to page 2.
		assertTrue(events.contains("DrpReader__product_opened: " + ean + ";Purchased;-1"));
		assertTrue(events.contains("DrpReader__page_turned: " + ean + ";Scrubber;2"));
		assertTrue(events.contains("DrpReader__bookmark_added: " + ean + ";2"));
		assertTrue(events.contains("DrpReader__product_closed: " + ean));
	}

	@Test
	public void syncOnlyForPurchasedBookAfterChange() throws Exception {
		File f = book(null);
		// Opening and closing with no change sends no sync.
		close(open(f, "9780000000007"));
		assertFalse(synced());
		// A TOC jump is a change.
		DRPReaderActivity a = open(f, "9780000000007");
		ListView contents = a.findViewById(R.id.contents_list);
		// Row 1 is the publisher TOC's second entry, which points at page 3.
		contents.performItemClick(null, 1, 0);
		assertTrue(waitFor(() -> a.curPageIndex == 3));
		close(a);
		assertTrue(synced());
		// The data stays changed, yet a sideloaded book is not synced.
		shadowOf(app).clearBroadcastIntents();
		close(open(f, null));
		assertFalse(synced());
	}

	@Test
	public void usbStorageClosesBookAndItsMountReopensAtSavedPage() throws Exception {
		File f = book(null);
		DRPReaderActivity a = open(f, "9780000000008");
		go(a, 2);
		// Connecting USB storage must close the reader's open file.
		PlatformIface.getImpl().notifyUsbMassStorageConnectionChanged(true);
		idle();
		assertNull(ContentReader.getInstance().getFileName());
		// The other storage's mount leaves the book closed; the saved page 2 is where it reopens.
		a.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///media")));
		idle();
		assertNull(ContentReader.getInstance().getFileName());
		// Mounting the book's folder reopens the file and shows it again at the saved page.
		a.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(f.getParentFile())));
		assertTrue(waitFor(() -> ContentReader.getInstance().getFileName() != null
				&& ReaderHarness.shown(a) && a.curPageIndex == 2));
	}

	/** A five-page magazine; its publisher TOC points to pages 0 and 3. */
	private File book(String direction) throws Exception {
		// newFile fails if the name already exists, so each test builds its book once. Pages 0 and
		// 1 link article One, pages 2 and 3 link Two, and page 4 links none.
		return ReaderHarness.zip(tmp.newFile("issue.epub"),
				ReaderHarness.magazine("Issue", new int[][] { { 0 }, { 0 }, { 1 }, { 1 }, {} },
						new String[] { "One", "Two" }, new int[] { 0, 3 }, direction));
	}

	private DRPReaderActivity open(File book, String ean) {
		return open(ReaderHarness.viewIntent(book, ean));
	}

	private DRPReaderActivity open(Intent intent) {
		ActivityController<DRPReaderActivity> c = ReaderHarness.launch(intent);
		running.add(c);
		// The assertion also fails when the reader started an activity (an error or credentials)
		// instead of showing pages.
		assertTrue(ReaderHarness.waitForBook(c.get()));
		return c.get();
	}

	private void close(DRPReaderActivity a) {
		for (ActivityController<DRPReaderActivity> c : running) {
			if (c.get() == a) {
				// The loop returns right after removing, so the list is not iterated again after
				// the change; an activity not in running is left alone.
				c.pause().stop().destroy();
				running.remove(c);
				// Idling runs the work the destroy posted, such as broadcasts, before the caller
				// checks them.
				idle();
				return;
			}
		}
	}

	private static void go(DRPReaderActivity a, int page) {
		a.handler.obtainMessage(DRPCommonActivity.GOTO_PAGE_CMD, page).sendToTarget();
		// The wait expects the exact index, so go() suits only pages the reader lands on
		// unchanged, not a spread's second page.
		assertTrue(waitFor(() -> a.curPageIndex == page));
	}

	private static ListView list(DRPReaderActivity a) {
		return a.findViewById(R.id.bookmarks_list);
	}

	private static Intent lrp(String value, String ean) {
		return new Intent(LRP_DONE).putExtra("com.bn.intent.extra.getreadposition.value", value)
				.putExtra("com.bn.intent.extra.getreadposition.ean", ean);
	}

	/** The confirmation's body: the second text of its view. */
	private static String body(Dialog d) {
		ArrayList<View> texts = new ArrayList<>();
		// Text matching in findViewsWithText ignores case, and the first view whose text contains
		// "last read" is taken; an empty result throws IndexOutOfBoundsException.
		d.getWindow().getDecorView().findViewsWithText(texts, "last read", View.FIND_VIEWS_WITH_TEXT);
		return ((TextView) texts.get(0)).getText().toString();
	}

	private void product(String ean, int sample) {
		ContentValues v = new ContentValues();
		v.put("ean", ean);
		v.put("isSample", sample);
		// The insert goes through the ProductsProvider that setUp registered under this URI's
		// authority.
		app.getContentResolver().insert(MediaStore.Docs.Products.INTERNAL_CONTENT_URI_CLIENT, v);
	}

	private boolean synced() {
		// Robolectric records every broadcast of the test, so this also sees syncs sent before the
		// last clearBroadcastIntents only if they were not cleared.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (SYNC.equals(i.getAction())) {
				return true;
			}
		}
		return false;
	}

	/** AsyncTasks run one after another: once a later one ran, the earlier ones have posted. */
	private static void drainAsyncTasks() {
		AtomicBoolean done = new AtomicBoolean();
		// AsyncTask.execute uses the serial executor, so this task runs only after every task
		// queued before it.
		AsyncTask.execute(() -> done.set(true));
		assertTrue(waitFor(done::get));
		// The earlier tasks' onPostExecute steps were posted to the main looper and run here.
		idle();
	}

	private static void idle() {
		// Runs the main-looper tasks due now, without waiting for background work.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
