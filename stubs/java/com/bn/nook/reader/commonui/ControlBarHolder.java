/*
 * Stand-in for the platform reader library's control bar holder: a small working replacement
 * written from its callers.
 */
package com.bn.nook.reader.commonui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.TabHost;

import java.util.List;

/**
 * Shows and hides the panels over the footer (navigation bar, text options, brightness), at most
 * one by the callers' use. The text options hand the user's picks to the glue methods, which the
 * reader implements on its settings.
 */
public abstract class ControlBarHolder {
	private final Context mContext;

	protected CNPNavbar mCNPNavbar;
	protected CNPNavbar.BookmarksTab mBookmarksTab;
	protected CNPNavbar.ContentsTab mContentsTab;
	protected Button bookmarksClearAllButton;
	protected TextOptionsView textOptionsView;
	protected BrightnessView brightnessView;
	/** Slides a panel up from its bottom edge when it is shown. */
	protected Animation inAnimation;

	/**
	 * @param context the activity holding the panels
	 * @param tabHost the activity's TabHost; the navigation bar holds its tab widget and content and
	 *                fills them itself
	 */
	public ControlBarHolder(Context context, TabHost tabHost) {
		mContext = context;
		inAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
		inAnimation.setDuration(300);
	}

	/**
	 * Finds the three panels in the activity, adds the navigation bar's tabs and builds the text
	 * options with the given typefaces.
	 */
	public void initViews(int navBarId, int textOptionsViewId, int brightnessViewId, List<TypefaceInfo> typefaces) {
		Activity activity = (Activity) mContext;
		mCNPNavbar = (CNPNavbar) activity.findViewById(navBarId);
		mCNPNavbar.addTabs();
		mBookmarksTab = mCNPNavbar.bookmarksTab;
		mContentsTab = mCNPNavbar.contentsTab;
		bookmarksClearAllButton = mBookmarksTab.clearAllButton;
		textOptionsView = (TextOptionsView) activity.findViewById(textOptionsViewId);
		textOptionsView.init(this, typefaces);
		brightnessView = (BrightnessView) activity.findViewById(brightnessViewId);
	}

	public void showNavbar() {
		show(mCNPNavbar);
	}

	public boolean isNavbarShown() {
		return mCNPNavbar.getVisibility() == View.VISIBLE;
	}

	public void showTextOptions() {
		show(textOptionsView);
	}

	public boolean isTextOptionsShown() {
		return textOptionsView.getVisibility() == View.VISIBLE;
	}

	public void showBrightnessView() {
		brightnessView.update();
		show(brightnessView);
	}

	public boolean isBrightnessViewShown() {
		return brightnessView.getVisibility() == View.VISIBLE;
	}

	public void closeAllDialogs() {
		mCNPNavbar.setVisibility(View.GONE);
		textOptionsView.setVisibility(View.GONE);
		brightnessView.setVisibility(View.GONE);
	}

	/**
	 * Sizes the tab content for the given orientation: two fifths of the screen height in portrait,
	 * a quarter in landscape.
	 */
	public void adjustTabHeights(int orientation) {
		int height = mContext.getResources().getDisplayMetrics().heightPixels;
		mCNPNavbar.setTabContentHeight(orientation == Configuration.ORIENTATION_LANDSCAPE ? height / 4 : height * 2 / 5);
	}

	private void show(View panel) {
		panel.setVisibility(View.VISIBLE);
		panel.bringToFront();
		panel.startAnimation(inAnimation);
	}

	// ---------------------------------- Glue methods -------------------------------------

	public Context getContext() {
		return mContext;
	}

	/** The family name of the current typeface. */
	public abstract String getDefaultFontFamily();

	/** The current font size, a value of ReaderCommonUIConstants.FONTSIZE_MAP. */
	public abstract double getDefaultFontSize();

	/** The current line spacing, a value of ReaderCommonUIConstants.LINE_HEIGHT_MAP. */
	public abstract int getDefaultLineSpacing();

	/** The current margin, a value of ReaderCommonUIConstants.MARGIN_SIZE_MAP. */
	public abstract int getDefaultMargin();

	/** The current theme, 1-based. */
	public abstract int getDefaultTheme();

	public abstract void setBackgroundTheme(int id);

	/** @param id the picked typeface's TypefaceInfo id */
	public abstract void setFontFamily(int id);

	public abstract void setFontSize(int id);

	public abstract void setLineSpacing(int id);

	public abstract void setMargin(int id);

	/** Called when the publisher defaults are turned off, with the choices the panel shows. */
	public abstract void restoreBookSettings(int fontFamilyId, int fontSizeId, int lineSpacingId, int marginId, int bgId);

	/** Called when the publisher defaults are turned on. */
	public abstract void setBookDefaults();

	/** Whether the publisher defaults box starts checked. */
	public abstract boolean getPublisherDefaultSetting();

	/** Called when the font family list is opened or closed. */
	public abstract void processFontExpandButtonClick();

	/** Called when the theme list is opened or closed. */
	public abstract void processThemeExpandButtonClick();
}
