package com.bn.nook.drpcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bn.nook.db.Bookmarks;
import com.bn.nook.drpreader.CredCheckerActivity;
import com.bn.nook.drpreader.DRPReaderActivity;
import com.bn.nook.drpreader.R;
import com.bn.nook.drpreader.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

/**
 * The footer's controls (navigation bar, text options, brightness, Clear All) and the
 * credentials screen, run from a VIEW intent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h960dp-port-mdpi")
public class ControlsJobsTest {
	private static final String EAN = "9780000000006";

	@Before
	public void setUp() {
		ReaderHarness.registerProviders();
	}

	private static ActivityController<DRPReaderActivity> open(int[] toc, String ean) throws Exception {
		File book = ReaderHarness.zip(File.createTempFile("mag", ".epub"), ReaderHarness.magazine("Mag",
				new int[][] {{0}, {1}, {1, 2}, {2}, {3}, {}}, new String[] {"Cover", "Alpha", "Beta", "Gamma"}, toc, null));
		ActivityController<DRPReaderActivity> c = ReaderHarness.launch(ReaderHarness.viewIntent(book, ean));
		DRPReaderActivity a = c.get();
		assertTrue(ReaderHarness.waitForBook(a));
		assertTrue(ReaderHarness.waitFor(() -> a.articles != null && (toc == null || a.toc != null)));
		return c;
	}

	/** A confirmed single tap: in the middle it opens or closes the footer, at the right edge it turns the page. */
	private static void tap(Activity a, float x) {
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 400, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 400, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).isShown();
	}

	/** Every text of a list row, and whether it shows a picture. */
	private static String row(ListView list, int position) {
		StringBuilder s = new StringBuilder();
		collect(list.getAdapter().getView(position, null, list), s);
		return s.toString();
	}

	private static void collect(View v, StringBuilder s) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			s.append(((TextView) v).getText()).append('|');
		} else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
			s.append("[img]|");
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), s);
			}
		}
	}

	@Test
	public void contentsButtonOpensNavbarAndTocPickGoesToItsPage() throws Exception {
		DRPReaderActivity a = open(new int[] {0, 2, 4}, null).get();
		tap(a, 300);
		assertTrue(a.footerView.isOpened());
		click(a, R.id.content_button);
		assertTrue(shown(a, R.id.cnp_navbar_layout));
		assertTrue(shown(a, R.id.bookmarks_list));
		click(a, R.id.navbar_tab_contents);
		assertFalse(shown(a, R.id.bookmarks_list));
		assertTrue(shown(a, R.id.contents_list));
		ListView contents = (ListView) a.findViewById(R.id.contents_list);
		assertEquals(3, contents.getAdapter().getCount());
		assertEquals("[img]|4|Section 2|Summary 2|", row(contents, 2));
		contents.performItemClick(null, 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, ReaderHarness.curPageIndex(a));
		assertEquals(4, a.contentGallery.getSelectedItemPosition());
		// The pick closes the footer, and closing the footer closes the navigation bar.
		assertFalse(shown(a, R.id.cnp_navbar_layout));

		click(a, R.id.content_button);
		assertTrue(shown(a, R.id.cnp_navbar_layout));
		click(a, R.id.content_button);
		assertFalse(shown(a, R.id.cnp_navbar_layout));
		click(a, R.id.content_button);
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(shown(a, R.id.cnp_navbar_layout));
	}

	@Test
	public void contentsWithoutTocListArticlesWithPagesAndPicksGoToTheirOwnSpreadInLandscape() throws Exception {
		ActivityController<DRPReaderActivity> c = open(null, null);
		DRPReaderActivity a = c.get();
		click(a, R.id.content_button);
		click(a, R.id.navbar_tab_contents);
		ListView contents = (ListView) a.findViewById(R.id.contents_list);
		// "Cover", linked from page 0 only, has no page and no row.
		assertEquals(3, contents.getAdapter().getCount());
		assertEquals(" 2|Beta|", row(contents, 1));
		assertEquals(" 4|Gamma|", row(contents, 2));
		contents.performItemClick(null, 1, contents.getAdapter().getItemId(1));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, ReaderHarness.curPageIndex(a));
		RuntimeEnvironment.setQualifiers("w960dp-h600dp-land-mdpi");
		c.configurationChange(a.getResources().getConfiguration());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		// Spreads: the cover, then pages 1-2, then 3-4: Gamma's page 4 is spread 2.
		contents.performItemClick(null, 2, contents.getAdapter().getItemId(2));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, ReaderHarness.curPageIndex(a));
		assertEquals(2, a.contentGallery.getSelectedItemPosition());
	}

	/** The script the selected article's web view runs once it has loaded. */
	private static String articleScript(DRPCommonActivity a) {
		WebView web = (WebView) a.articlesGallery.getSelectedView().findViewById(R.id.web_view);
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		String url = shadowOf(web).getLastLoadedUrl();
		return url.substring(url.indexOf("Helper.onLoadComplete("));
	}

	private static void pick(Activity a, int group, int value) {
		((RadioGroup) a.findViewById(group)).getChildAt(value - 1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int checked(Activity a, int group) {
		RadioGroup g = (RadioGroup) a.findViewById(group);
		return g.indexOfChild(g.findViewById(g.getCheckedRadioButtonId())) + 1;
	}

	@Test
	public void textOptionsChangeTheSettingsAndTheArticle() throws Exception {
		DRPReaderActivity a = open(null, null).get();
		tap(a, 560);
		click(a, R.id.mode_btn);
		assertTrue(ReaderHarness.waitFor(() -> a.textView.getVisibility() == View.VISIBLE));
		assertEquals(View.VISIBLE, a.findViewById(R.id.text_button).getVisibility());
		View before = a.articlesGallery.getSelectedView();
		assertEquals("Helper.onLoadComplete(-1,'','#ffffff','#000000','125%','17px');", articleScript(a));
		click(a, R.id.text_button);
		assertTrue(shown(a, R.id.text_options_view));
		// The panel marks the current settings: Georgia (typeface 3), size 3, the rest 1.
		assertEquals(3, checked(a, R.id.text_options_font_family));
		assertEquals(3, checked(a, R.id.text_options_font_size));
		assertEquals(1, checked(a, R.id.text_options_theme));
		click(a, R.id.text_options_font_expand);
		pick(a, R.id.text_options_font_family, 5);
		pick(a, R.id.text_options_font_size, 5);
		pick(a, R.id.text_options_line_spacing, 3);
		pick(a, R.id.text_options_margin, 2);
		click(a, R.id.text_options_theme_expand);
		pick(a, R.id.text_options_theme, 2);
		SharedPreferences prefs = a.getPreferences(Activity.MODE_PRIVATE);
		assertEquals(5, prefs.getInt(Settings.FONT_FAMILY, 0));
		assertEquals(5, prefs.getInt(Settings.FONT_SIZE, 0));
		assertEquals(3, prefs.getInt(Settings.LINE_HEIGHT, 0));
		assertEquals(2, prefs.getInt(Settings.MARGIN, 0));
		assertEquals(2, prefs.getInt(Settings.BACKGROUND_COLOR, 0));
		assertEquals(2, prefs.getInt(Settings.TEXT_COLOR, 0));
		assertTrue(ReaderHarness.waitFor(() -> a.articlesGallery.getSelectedView() != before));
		assertEquals("Helper.onLoadComplete(-1,'','#515151','#ffffff','200%','47px');", articleScript(a));
		click(a, R.id.text_options_publisher_defaults);
		assertTrue(articleScript(a).startsWith("Helper.onLoadComplete(-1,'use',"));
		click(a, R.id.text_options_publisher_defaults);
		assertTrue(articleScript(a).startsWith("Helper.onLoadComplete(-1,'',"));
		click(a, R.id.text_options_publisher_defaults);
		click(a, R.id.text_button);
		assertFalse(shown(a, R.id.text_options_view));
		// The next start reads the saved choices back, and the panel marks them.
		DRPReaderActivity b = open(null, null).get();
		assertEquals(5, checked(b, R.id.text_options_font_family));
		assertEquals(5, checked(b, R.id.text_options_font_size));
		assertEquals(2, checked(b, R.id.text_options_theme));
		// The box shows the saved publisher defaults, and the first tap clears them.
		assertTrue(((CheckBox) b.findViewById(R.id.text_options_publisher_defaults)).isChecked());
		click(b, R.id.text_options_publisher_defaults);
		assertFalse(b.getSettings().isPublisherSettings());
	}

	@Test
	public void brightnessFollowsTheSystemAndThePickOfTheBrightnessViewOutlivesAResume() throws Exception {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		android.provider.Settings.System.putInt(resolver, "screen_brightness", 10);
		ActivityController<DRPReaderActivity> c = open(null, null);
		DRPReaderActivity a = c.get();
		assertEquals(30 / 255f, a.getWindow().getAttributes().screenBrightness, 1e-4);
		android.provider.Settings.System.putInt(resolver, "screen_brightness", 128);
		c.pause().resume();
		assertEquals(128 / 255f, a.getWindow().getAttributes().screenBrightness, 1e-4);
		click(a, R.id.brightness_button);
		assertTrue(shown(a, R.id.brightness_view));
		SeekBar bar = (SeekBar) a.findViewById(R.id.brightness_seekbar);
		assertEquals(128, bar.getProgress());
		bar.setProgress(200);
		assertEquals(200 / 255f, a.getWindow().getAttributes().screenBrightness, 1e-4);
		// A pick of the user's own is stored, so it outlives a resume.
		bar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		int picked = bar.getProgress();
		assertTrue(picked < 200);
		c.pause().resume();
		assertEquals(picked / 255f, a.getWindow().getAttributes().screenBrightness, 1e-4);
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(shown(a, R.id.brightness_view));
	}

	private static int bookmarkRows(String ean) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Bookmarks.CONTENT_URI_CLIENT,
				null, Bookmarks.EAN + "=?", new String[] {ean}, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void clearAllRemovesEveryBookmarkOfTheBookAfterConfirmation() throws Exception {
		ContentValues other = new ContentValues();
		other.put(Bookmarks.EAN, "9780000000099");
		other.put(Bookmarks.PAGE, 1);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Bookmarks.CONTENT_URI_CLIENT, other);
		DRPReaderActivity a = open(null, EAN).get();
		click(a, R.id.bookmark_img);
		tap(a, 560);
		tap(a, 560);
		click(a, R.id.bookmark_img);
		assertTrue(ReaderHarness.waitFor(() -> a.bookmarks != null && a.bookmarks.size() == 2));
		assertEquals(2, bookmarkRows(EAN));
		click(a, R.id.content_button);
		ListView list = (ListView) a.findViewById(R.id.bookmarks_list);
		assertEquals(2, list.getAdapter().getCount());
		click(a, R.id.bookmarks_clear_all);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.common_conf_button_cancel).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(2, bookmarkRows(EAN));
		click(a, R.id.bookmarks_clear_all);
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.common_conf_button_go).performClick();
		assertTrue(ReaderHarness.waitFor(() -> a.bookmarks.isEmpty() && list.getAdapter().getCount() == 0));
		assertFalse(a.findViewById(R.id.bookmarks_clear_all).isEnabled());
		assertEquals(0, bookmarkRows(EAN));
		assertEquals(1, bookmarkRows("9780000000099"));
	}

	@Test
	public void credentialsUnlockReturnsTheFieldsAndCancelReturnsCanceled() {
		Activity c = Robolectric.buildActivity(CredCheckerActivity.class).setup().get();
		((EditText) c.findViewById(R.id.user_credentials_user_name)).setText("Jo Reader");
		((EditText) c.findViewById(R.id.user_credentials_card_number)).setText("4111111111111111");
		click(c, R.id.user_credentials_button_unlock);
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		assertEquals("Jo Reader", shadowOf(c).getResultIntent().getStringExtra("user_name"));
		assertEquals("4111111111111111", shadowOf(c).getResultIntent().getStringExtra("credit_card"));
		assertTrue(c.isFinishing());
		Activity d = Robolectric.buildActivity(CredCheckerActivity.class).setup().get();
		click(d, R.id.user_credentials_button_cancel);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(d).getResultCode());
		assertTrue(d.isFinishing());
	}
}
