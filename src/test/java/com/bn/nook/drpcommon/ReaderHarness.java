/*
 * Builds test books and drives the reader under Robolectric for the tests and the start. magazine
 * assembles a replica magazine's entries in memory, zip or folder writes them to disk, and
 * viewIntent plus launch open that file in DRPReaderActivity. waitFor, waitForBook and imageShown
 * then idle the main looper until the loaded state appears. registerProviders has to run before
 * launch, so that the reader's queries find each authority. The remaining helpers only read the
 * activity's pages, curPageIndex and contentGallery.
 */
package com.bn.nook.drpcommon;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.bn.nook.db.Bookmarks;
import com.bn.nook.db.BookmarksProvider;
import com.bn.nook.drpcommon.model.Page;
import com.bn.nook.drpreader.DRPReaderActivity;
import com.bn.nook.platform.MediaStore;
import com.bn.nook.platform.ProductsProvider;
import com.bn.nook.util.CardHashProvider;
import com.bn.nook.util.ReaderUtils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * What the host does around the reader: registers the other apps' providers, builds books, launches
 * the activity with a VIEW intent and runs the main looper until the book has loaded.
 */
public class ReaderHarness {
	/**
	 * The action of the intent that the start inspects for a "message" extra when the reader has
	 * started another activity instead of showing pages.
	 */
	public static final String ERROR_ACTION = "com.bn.nook.home.action.ERROR_DIALOG";

	public static void registerProviders() {
		// Each provider is registered under the authority of the URI the reader queries, so the
		// reader's resolver reaches it without the other apps being present.
		Robolectric.setupContentProvider(BookmarksProvider.class, Bookmarks.CONTENT_URI_CLIENT.getAuthority());
		Robolectric.setupContentProvider(CardHashProvider.class, ReaderUtils.CCHASH_EPUB_CONTENT_URI.getAuthority());
		Robolectric.setupContentProvider(ProductsProvider.class,
				MediaStore.Docs.Products.INTERNAL_CONTENT_URI_CLIENT.getAuthority());
	}

	/** The VIEW intent the device's library sends: file path, MIME type by file name, optional EAN. */
	public static Intent viewIntent(File book, String ean) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(book), ReaderUtils.getMimeType(book.getName()));
		// A null EAN adds no extras, and the book opens as sideloaded; ServicesJobsTest relies on
		// this for the cases that must not sync.
		if (ean != null) {
			intent.putExtra("product_details_type", "magazine");
			intent.putExtra("product_details_ean", ean);
		}
		return intent;
	}

	public static ActivityController<DRPReaderActivity> launch(Intent intent) {
		// setup() drives the activity through create, start, resume and visible before returning,
		// so loading has already begun when the controller comes back.
		return Robolectric.buildActivity(DRPReaderActivity.class, intent).setup();
	}

	/** Idles the main looper, letting background work post to it, until the condition holds or 20 s pass. */
	public static boolean waitFor(BooleanSupplier condition) {
		// The deadline is wall-clock time rather than Robolectric's clock, because the book loads
		// on real background threads.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// Idling runs the tasks those threads have already posted, and the condition is
			// checked right after, so a state reached in the first idle returns true without
			// sleeping.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				// The short sleep gives the background threads time to post their next step before
				// the next idle.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** Waits until the pages show or an activity (error, credentials) was started; returns the pages shown. */
	public static boolean waitForBook(DRPCommonActivity a) {
		// If an activity was started first, the wait ends early, but the result is still false
		// unless the pages also show; a timeout gives false as well.
		return waitFor(() -> shown(a) || shadowOf(a).peekNextStartedActivity() != null) && shown(a);
	}

	public static boolean shown(DRPCommonActivity a) {
		return a.pages != null && a.contentGallery.getVisibility() == View.VISIBLE;
	}

	/** Whether the selected page's image has arrived. */
	public static boolean imageShown(DRPCommonActivity a) {
		View v = a.contentGallery.getSelectedView();
		// A gallery with no selected view gives null here, which fails the instanceof check, so
		// the method answers false rather than throwing.
		return v instanceof ImageView && ((ImageView) v).getDrawable() != null;
	}

	public static ArrayList<Page> pages(DRPCommonActivity a) {
		return a.pages;
	}

	public static int curPageIndex(DRPCommonActivity a) {
		return a.curPageIndex;
	}

	/** A solid PNG, so that each page's image can be told apart on screen. */
	public static byte[] png(int width, int height, int rgb) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		// Every pixel gets the same colour, so any sample point on a page identifies that page.
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/**
	 * A magazine EPUB's entries. pageArticles[i] lists the articles linked from page i; tocPages, if
	 * not null, lists the page of each publisher TOC entry.
	 */
	public static Map<String, byte[]> magazine(String title, int[][] pageArticles, String[] articles,
			int[] tocPages, String direction) throws IOException {
		// LinkedHashMap keeps insertion order, so zip writes "mimetype" as the first entry, as the
		// EPUB container format expects.
		Map<String, byte[]> e = new LinkedHashMap<String, byte[]>();
		e.put("mimetype", "application/epub+zip".getBytes());
		e.put("META-INF/container.xml", ("<?xml version=\"1.0\"?><container version=\"1.0\" "
				+ "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile "
				+ "full-path=\"OPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles>"
				+ "</container>").getBytes());
		e.put("OPS/content.opf", ("<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" "
				+ "version=\"2.0\"><metadata/><manifest/><spine"
				+ (direction != null ? " page-progression-direction=\"" + direction + "\"" : "")
				+ "/></package>").getBytes());
		StringBuilder map = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ReplicaMap><Title>")
				.append(title).append("</Title><Pages>");
		for (int i = 0; i < pageArticles.length; i++) {
			// Pages are numbered from 0, and page i names pagei.png and thumbi.png; with
			// pageArticles {{0},{0},{1}}, page 2 gets one Group that targets article1.xml.
			map.append("<Page pageNum=\"").append(i).append("\" file=\"page").append(i)
					.append(".png\" thumbFile=\"thumb").append(i).append(".png\">");
			for (int a : pageArticles[i]) {
				map.append("<Group ePubTarget=\"article").append(a).append(".xml\"/>");
			}
			map.append("</Page>");
			// Page i's colour steps by 0x281808: page 0 is 0x203040, page 1 is 0x484848 and page 2
			// is 0x706050. Each channel stays within its byte for pages 0 to 5. The thumbnail has
			// the same colour at a tenth of the size.
			e.put("OPS/page" + i + ".png", png(300, 400, 0x203040 + i * 0x281808));
			e.put("OPS/thumb" + i + ".png", png(30, 40, 0x203040 + i * 0x281808));
		}
		map.append("</Pages><Articles>");
		for (int a = 0; a < articles.length; a++) {
			// Article a is written as articlea.xml with id "aa", and its title also goes into the
			// summary and the file's heading.
			map.append("<Article file=\"article").append(a).append(".xml\" id=\"a").append(a)
					.append("\"><title>").append(articles[a]).append("</title><Summary>About ")
					.append(articles[a]).append("</Summary></Article>");
			e.put("OPS/article" + a + ".xml", ("<html><body><h1>" + articles[a] + "</h1></body></html>").getBytes());
		}
		map.append("</Articles>");
		if (tocPages != null) {
			map.append("<TOC>");
			for (int t = 0; t < tocPages.length; t++) {
				// TOC entry t is titled "Section t" and points at tocPages[t]; with {0, 3},
				// "Section 1" leads to page 3.
				map.append("<TocEntry title=\"Section ").append(t).append("\"><Page pagenum=\"")
						.append(tocPages[t]).append("\"/><Summary>Summary ").append(t).append("</Summary></TocEntry>");
			}
			map.append("</TOC>");
		}
		e.put("OPS/replicaMap.xml", map.append("</ReplicaMap>").toString().getBytes("UTF-8"));
		return e;
	}

	public static File zip(File file, Map<String, byte[]> entries) throws IOException {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
			// Entries go into the archive in the map's order, each one closed before the next
			// begins.
			out.putNextEntry(new ZipEntry(entry.getKey()));
			out.write(entry.getValue());
			out.closeEntry();
		}
		out.close();
		return file;
	}

	public static File folder(File dir, Map<String, byte[]> entries) throws IOException {
		for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
			File f = new File(dir, entry.getKey());
			// Entry names such as "OPS/page0.png" have folders in them, so the parent folders are
			// made first; the result is an unpacked book rooted at dir.
			f.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(f);
			out.write(entry.getValue());
			out.close();
		}
		return dir;
	}
}
