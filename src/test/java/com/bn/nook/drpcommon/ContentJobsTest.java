/*
 * Opens books in DRPReaderActivity through VIEW intents built by ReaderHarness and checks what the
 * reader parsed: pages with their images and article links, the articles' page lists, the table of
 * contents, the title and the starting page. Failed opens are checked through the error activity
 * started for request 101; encrypted books are checked through the credentials activity started
 * for request 1001. The last test drives TaskManager without an activity.
 */
package com.bn.nook.drpcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Message;
import android.widget.TextView;

import com.bn.nook.drpcommon.model.Page;
import com.bn.nook.drpcommon.tasks.BaseTask;
import com.bn.nook.drpcommon.tasks.TaskManager;
import com.bn.nook.drpreader.CredCheckerActivity;
import com.bn.nook.drpreader.DRPReaderActivity;
import com.bn.nook.drpreader.R;
import com.bn.nook.drpreader.model.LRP;
import com.bn.nook.util.ReaderUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Books open from a VIEW intent (magazine EPUB, CBZ, unzipped folder, right-to-left),
 * broken ones show the error, encrypted ones ask for credentials and stay refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h960dp-port-mdpi")
public class ContentJobsTest {
	/**
	 * Row i lists the articles linked from page i. Page 0's link is expected to be dropped,
	 * because page 0 is the cover.
	 */
	private static final int[][] LINKS = { { 0 }, { 0, 1 }, { 1 }, {} };
	private static final String[] ARTICLES = { "Alpha", "Beta" };
	/**
	 * A VIEW intent given this EAN opens as a purchased book (bookDna 0); with null it opens as
	 * sideloaded (bookDna 1). LRP also stores the last reading point under this key.
	 */
	private static final String EAN = "9780000000001";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		ReaderHarness.registerProviders();
	}

	private File book(String name, String direction) throws Exception {
		// The int array names the pages that get table-of-contents entries, and direction "rtl"
		// makes a right-to-left book.
		return ReaderHarness.zip(tmp.newFile(name), ReaderHarness.magazine("Weekly", LINKS, ARTICLES, new int[] { 1, 3 }, direction));
	}

	private static DRPReaderActivity open(Intent intent) {
		DRPReaderActivity a = ReaderHarness.launch(intent).get();
		assertTrue(ReaderHarness.waitForBook(a));
		return a;
	}

	/** Page index shows file's image and thumbnail; its links name these files and point to those articles. */
	private static void assertPage(DRPCommonActivity a, int index, int file, String... links) {
		Page p = a.pages.get(index);
		assertEquals(index, p.getPageNumber());
		assertEquals("OPS/page" + file + ".png", p.getImage());
		assertEquals("OPS/thumb" + file + ".png", p.getThumbnail());
		List<String> got = new ArrayList<String>();
		if (p.getArticles() != null) {
			for (Page.ArticleLink l : p.getArticles()) {
				// Every link must name the ref of the article at its own index, so links and
				// indexes cannot drift apart.
				assertEquals(l.getLink(), a.articles.get(l.getIndex()).getRef());
				got.add(l.getLink());
			}
		}
		assertEquals(Arrays.asList(links), got);
	}

	private static String title(Activity a) {
		return ((TextView) a.findViewById(R.id.title)).getText().toString();
	}

	/** The error intent started for request 101; its result finishes the reader. */
	private static String error(DRPReaderActivity a) {
		IntentForResult[] started = new IntentForResult[1];
		// The error activity starts only after the background open fails, so the test polls for
		// it. The array holds the result because a lambda cannot assign a local.
		assertTrue(ReaderHarness.waitFor(() -> (started[0] = shadowOf(a).getNextStartedActivityForResult()) != null));
		IntentForResult r = started[0];
		assertEquals(ReaderHarness.ERROR_ACTION, r.intent.getAction());
		assertEquals(101, r.requestCode);
		assertEquals(a.getString(R.string.fatal_error), r.intent.getStringExtra("title"));
		// An OK result for request 101 must finish the reader.
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
		assertTrue(a.isFinishing());
		return r.intent.getStringExtra("message");
	}

	@Test
	public void magazineOpensSideloadedPurchasedAndInStore() throws Exception {
		DRPReaderActivity a = open(ReaderHarness.viewIntent(book("side.epub", null), null));
		assertEquals(1, a.bookDna);
		assertEquals(4, a.pages.size());
		assertPage(a, 0, 0); // links from the cover are skipped
		assertPage(a, 1, 1, "article0.xml", "article1.xml");
		assertPage(a, 2, 2, "article1.xml");
		assertPage(a, 3, 3);
		assertEquals("Alpha", a.articles.get(0).getTitle());
		// Alpha lists only page 1, because the cover's link to it is skipped; Beta lists both
		// pages that link it.
		assertEquals(Arrays.asList(1), a.articles.get(0).getPages());
		assertEquals(Arrays.asList(1, 2), a.articles.get(1).getPages());
		assertEquals(2, a.toc.size());
		// Entry 1 is the section on page 3, so its number, thumbnail and summary come from that
		// page.
		assertEquals("Section 1", a.toc.get(1).chapterName);
		assertEquals("3", a.toc.get(1).chapterNo);
		assertEquals("OPS/thumb3.png", a.toc.get(1).thumbnail);
		assertEquals("Summary 1", a.toc.get(1).summary);
		assertEquals("Weekly", title(a));
		assertEquals(0, a.curPageIndex);

		// a purchased book goes to its last reading point; an in-store read starts at the first page
		LRP.saveLastReadPoint(2, 0, EAN, a);
		DRPReaderActivity bought = open(ReaderHarness.viewIntent(book("bought.epub", null), EAN));
		assertEquals(0, bought.bookDna);
		assertEquals(4, bought.pages.size());
		assertEquals(2, bought.curPageIndex);
		Intent inStore = ReaderHarness.viewIntent(book("store.epub", null), EAN)
				.putExtra("com.bn.intent.extra.instore.read.seconds", 30L);
		DRPReaderActivity store = open(inStore);
		assertEquals(2, store.bookDna);
		assertEquals(4, store.pages.size());
		assertEquals(0, store.curPageIndex);
		assertEquals("Weekly", title(store));
	}

	@Test
	public void cbzPagesInNameOrderAndFolderOpens() throws Exception {
		// LinkedHashMap writes the entries in the order b, a, notes, c/, c/d.gif, so the sorted
		// order checked at 758 comes from the reader.
		Map<String, byte[]> e = new LinkedHashMap<String, byte[]>();
		byte[] png = ReaderHarness.png(30, 40, 0x804020);
		e.put("b.png", png);
		e.put("a.jpg", png);
		// Neither a text file nor a directory entry becomes a page.
		e.put("notes.txt", "not a page".getBytes());
		e.put("c/", new byte[0]);
		e.put("c/d.gif", png);
		Intent cbz = ReaderHarness.viewIntent(ReaderHarness.zip(tmp.newFile("comic.cbz"), e), null);
		assertEquals(ReaderUtils.getCBZMIMEType(), cbz.getType());
		DRPReaderActivity a = open(cbz);
		List<String> images = new ArrayList<String>();
		for (int i = 0; i < a.pages.size(); i++) {
			assertEquals(i, a.pages.get(i).getPageNumber());
			// A CBZ page uses its own image as its thumbnail.
			assertEquals(a.pages.get(i).getImage(), a.pages.get(i).getThumbnail());
			images.add(a.pages.get(i).getImage());
		}
		assertEquals(Arrays.asList("a.jpg", "b.png", "c/d.gif"), images);
		assertTrue(ReaderHarness.waitFor(() -> ReaderHarness.imageShown(a)));

		File dir = ReaderHarness.folder(tmp.newFolder("unzipped"),
				ReaderHarness.magazine("Folded", new int[][] { {}, { 0 } }, new String[] { "Gamma" }, null, null));
		DRPReaderActivity folder = open(ReaderHarness.viewIntent(dir, null));
		assertEquals(2, folder.pages.size());
		assertPage(folder, 1, 1, "article0.xml");
		assertEquals(Arrays.asList(1), folder.articles.get(0).getPages());
		// The magazine was built with no table-of-contents pages, so toc stays null.
		assertNull(folder.toc);
		assertEquals("Folded", title(folder));
		assertTrue(ReaderHarness.waitFor(() -> ReaderHarness.imageShown(folder)));
	}

	@Test
	public void rightToLeftReversesPagesAndToc() throws Exception {
		DRPReaderActivity a = open(ReaderHarness.viewIntent(book("manga.epub", "rtl"), null));
		assertEquals(4, a.pages.size());
		// The reversed order puts file 3 at index 0 and file 0 at index 3. The table of contents
		// is reversed as well: the entry for file 1 gets number 2, and the entry for file 3 gets
		// number 0.
		assertPage(a, 0, 3);
		assertPage(a, 1, 2, "article1.xml");
		assertPage(a, 2, 1, "article0.xml", "article1.xml");
		assertPage(a, 3, 0);
		// Beta's files 1 and 2 land on indexes 2 and 1, and its page list is still ascending.
		assertEquals(Arrays.asList(1, 2), a.articles.get(a.pages.get(1).getArticles().get(0).getIndex()).getPages());
		assertEquals("2", a.toc.get(0).chapterNo);
		assertEquals("OPS/thumb1.png", a.toc.get(0).thumbnail);
		assertEquals("0", a.toc.get(1).chapterNo);
		assertEquals(3, a.curPageIndex); // the first page is the last one
	}

	@Test
	public void missingOrBrokenFileShowsTheError() throws Exception {
		String unable = RuntimeEnvironment.getApplication().getString(R.string.unable_to_open_book);
		File good = book("good.epub", null);
		open(ReaderHarness.viewIntent(good, null));
		File broken = tmp.newFile("broken.epub");
		Files.write(broken.toPath(), "not a zip".getBytes());
		// A failed open must not spoil the next one: the good book opens again with all four
		// pages.
		assertEquals(unable, error(ReaderHarness.launch(ReaderHarness.viewIntent(broken, null)).get()));
		// the book open before the broken one opens again
		assertEquals(4, open(ReaderHarness.viewIntent(good, null)).pages.size());

		File missing = new File(tmp.getRoot(), "missing.epub");
		assertTrue(error(ReaderHarness.launch(ReaderHarness.viewIntent(missing, null)).get()).contains("Unable to open a book"));

		Map<String, byte[]> e = ReaderHarness.magazine("Bad", LINKS, ARTICLES, null, null);
		// A replica map cut off inside a Page element must produce the invalid-format message.
		e.put("OPS/replicaMap.xml", "<ReplicaMap><Pages><Page".getBytes());
		File bad = ReaderHarness.zip(tmp.newFile("bad.epub"), e);
		String msg = error(ReaderHarness.launch(ReaderHarness.viewIntent(bad, null)).get());
		assertTrue(msg, msg.contains("Invalid File Format"));
	}

	@Test
	public void encryptedBookAsksForCredentialsAndStaysRefused() throws Exception {
		ContentValues v = new ContentValues();
		v.put("hash", "c3RvcmVkIGhhc2g=");
		// A stored hash must be present for the encrypted book to go to the credentials check.
		RuntimeEnvironment.getApplication().getContentResolver().insert(ReaderUtils.CCHASH_EPUB_CONTENT_URI, v);
		Map<String, byte[]> e = ReaderHarness.magazine("Locked", LINKS, ARTICLES, null, null);
		// An EncryptedData element in encryption.xml marks the book as encrypted.
		e.put("META-INF/encryption.xml", ("<encryption xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
				+ "<EncryptedData xmlns=\"http://www.w3.org/2001/04/xmlenc#\"/></encryption>").getBytes());
		ActivityController<DRPReaderActivity> c = ReaderHarness.launch(ReaderHarness.viewIntent(ReaderHarness.zip(tmp.newFile("locked.epub"), e), null));
		DRPReaderActivity a = c.get();
		assertFalse(ReaderHarness.waitForBook(a));

		// Unlock: the reader restarts itself with its intent and is refused again
		IntentForResult cred = credentials(a);
		Intent data = new Intent().putExtra("user_name", "reader@example.com").putExtra("credit_card", "4111111111111111");
		// After RESULT_OK the reader starts its own intent again, whatever credentials are
		// returned.
		shadowOf(a).receiveResult(cred.intent, Activity.RESULT_OK, data);
		Intent restart = shadowOf(a).getNextStartedActivity();
		assertEquals(a.getIntent(), restart);
		// The restart reaches the same activity as a new intent, and the book still fails to load.
		c.newIntent(restart);
		assertFalse(ReaderHarness.waitForBook(a));

		// Cancel: the unable-to-open error
		cred = credentials(a);
		shadowOf(a).receiveResult(cred.intent, Activity.RESULT_CANCELED, null);
		assertEquals(a.getString(R.string.unable_to_open_book), error(a));
		// After cancelling, no pages were ever parsed.
		assertNull(a.pages);
	}

	/** Cancelling drops the queued tasks and interrupts the running ones. */
	@Test
	public void cancelledTasksStop() throws Exception {
		TaskManager tasks = new TaskManager(RuntimeEnvironment.getApplication());
		tasks.start();
		CountDownLatch running = new CountDownLatch(5);
		CountDownLatch interrupted = new CountDownLatch(5);
		AtomicInteger ran = new AtomicInteger();
		// Each task sleeps 10 s. The running latch of 5 passes only if five tasks run at once,
		// which leaves the sixth queued.
		for (int i = 0; i < 6; i++) {
			tasks.addTask(new BaseTask() {
				protected void onRun() {
					ran.incrementAndGet();
					running.countDown();
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						interrupted.countDown();
					}
				}

				protected Message getMessage(int msgId) {
					// The tasks report nothing, so there is no message to build.
					return null;
				}
			});
		}
		assertTrue(running.await(5, TimeUnit.SECONDS));
		tasks.cancelTasks();
		assertTrue(interrupted.await(2, TimeUnit.SECONDS));
		// The pause gives a sixth task time to start if cancelling had not dropped it; ran must
		// stay at 5.
		Thread.sleep(100);
		assertEquals(5, ran.get());
	}

	private static IntentForResult credentials(Activity a) {
		// The credentials activity is started for request 1001 by class name, so it does not
		// collide with the error activity's request 101.
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(CredCheckerActivity.class.getName(), r.intent.getComponent().getClassName());
		assertEquals(1001, r.requestCode);
		return r;
	}
}
