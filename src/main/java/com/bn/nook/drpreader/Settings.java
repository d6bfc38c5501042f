/*
 * Singleton holding the reader's display choices in memory. loadSettings reads them from the
 * activity's private SharedPreferences and keeps that object, and saveSettings writes every value
 * back to it. Setters of the six display values save and then post EVENT_SETTINGS_CHANGED to the
 * handler from setHandler, while setShowNotes and setShowArticleTip only save. Until loadSettings
 * has run with a non-null activity, saves do nothing and the field defaults apply.
 */
package com.bn.nook.drpreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.bn.nook.drpcommon.DRPCommonActivity;
import com.bn.nook.drpcommon.ISettings;

public class Settings implements ISettings {
	public static final String TEXT_COLOR = "TEXT_COLOR";
	public static final String BACKGROUND_COLOR = "BACKGROUND_COLOR";
	public static final String LINE_HEIGHT = "LINE_HEIGHT";
	public static final String MARGIN = "MARGIN";
	public static final String FONT_FAMILY = "FONT_FAMILY";
	public static final String FONT_SIZE = "FONT_SIZE";

	public static final String SHOW_NOTES = "SHOW_NOTES";
	public static final String PUBLISHER_SETTINGS = "PUBLISHER_SETTINGS";
	public static final String SHOW_ARTICLE_TIP = "SHOW_ARTICLE_TIP";

	// Message sent to the handler whenever a setting changes
	private static final int EVENT_SETTINGS_CHANGED = 80790;
	
	private SharedPreferences settings;
	/**
	 * Lock that keeps two saves from interleaving their edits to one preferences file.
	 */
	private Object syncObj = new Object();
	private Handler handler;
	private static Settings instance = new Settings();

	private Settings() {

	}
	
	public static Settings getInstance() {
		return instance;
	}
	
	private int textColor = 1;
	private int backgroundColor = 1;
	private int margin = 1;
	private int lineHeight = 1;
	/**
	 * Default id 3 is Georgia in Parameters.getAvailableTypefaces.
	 */
	private int typefaceId = 3;
	private int fontSize = 3;
	/**
	 * false until loadSettings, whose default for a missing key is true.
	 */
	private boolean showNotes;
	private boolean publisherSettings = false;
	private boolean showArticleTip = true;
	/**
	 * Not read from or written to preferences and has no setter, so isSoundEnabled returns true.
	 */
	private boolean soundEnabled = true;
	public void loadSettings(DRPCommonActivity drpActivity) {
		// A null activity leaves every value and the stored preferences object unchanged.
		if (drpActivity != null) {
			// getPreferences returns a file private to the calling activity, so values saved
			// through one activity are not read back when a different activity is passed.
			settings = drpActivity.getPreferences(Context.MODE_PRIVATE);

			textColor = settings.getInt(TEXT_COLOR, 1);
			fontSize = settings.getInt(FONT_SIZE, 3);
			typefaceId = settings.getInt(FONT_FAMILY, 3);
			backgroundColor = settings.getInt(BACKGROUND_COLOR, 1);
			lineHeight = settings.getInt(LINE_HEIGHT, 1);
			margin = settings.getInt(MARGIN, 1);

			showNotes = settings.getBoolean(SHOW_NOTES, true);
			publisherSettings = settings.getBoolean(PUBLISHER_SETTINGS, false);
			showArticleTip = settings.getBoolean(SHOW_ARTICLE_TIP, true);
		}
	}
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	@Override
	public void saveSettings() {
		synchronized (syncObj) {
			if (settings != null) {
				SharedPreferences.Editor edit = settings.edit();
				edit.putInt(TEXT_COLOR, textColor);
				edit.putInt(BACKGROUND_COLOR, backgroundColor);
				edit.putInt(FONT_SIZE, fontSize);
				edit.putInt(FONT_FAMILY, typefaceId);
				edit.putInt(LINE_HEIGHT, lineHeight);
				edit.putInt(MARGIN, margin);
				edit.putBoolean(SHOW_NOTES, showNotes);
				edit.putBoolean(PUBLISHER_SETTINGS, publisherSettings);
				edit.putBoolean(SHOW_ARTICLE_TIP, showArticleTip);
				// commit writes to storage before returning, on the calling thread.
				edit.commit();
			}
		}
	}
	
	@Override
	public int getTextColor() {
		return textColor;
	}
	@Override
	public void setTextColor(int textColor) {
		this.textColor = textColor;
		settingsChanged();
	}
	@Override
	public void setPublisherSettings(boolean publisherSettings) {
		this.publisherSettings = publisherSettings;
		settingsChanged();
	}
	@Override
	public boolean isPublisherSettings() {
		return publisherSettings;
	}
	@Override
	public int getBackgroundColor() {
		return backgroundColor;
	}
	@Override
	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
		settingsChanged();
	}
	@Override
	public int getMargin() {
		return margin;
	}
	@Override
	public void setMargin(int margin) {
		this.margin = margin;
		settingsChanged();
	}
	@Override
	public int getLineHeight() {
		return lineHeight;
	}
	@Override
	public void setLineHeight(int lineHeight) {
		this.lineHeight = lineHeight;
		settingsChanged();
	}
	@Override
	public int getTypefaceId() {
		return typefaceId;
	}
	@Override
	public void setTypefaceId(int typefaceId) {
		this.typefaceId = typefaceId;
		settingsChanged();
	}
	@Override
	public int getFontSize() {
		return fontSize;
	}
	@Override
	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
		settingsChanged();
	}
	
	private void settingsChanged() {
		// Saving first means a handler reacting to the message finds the new value already stored;
		// with no handler set, the change is saved but nothing is notified.
		saveSettings();
		if (handler != null)
			handler.sendEmptyMessage(EVENT_SETTINGS_CHANGED);
	}
	
	public boolean isShowNotes() {
		return showNotes;
	}

	public void setShowNotes(boolean showNotes) {
		this.showNotes = showNotes;
		saveSettings();
	}
	
	@Override
	public boolean isShowArticleTip() {
		return showArticleTip;
	}
	@Override
	public void setShowArticleTip(boolean showArticleTip) {
		this.showArticleTip = showArticleTip;
		saveSettings();
	}
	
	@Override
	public boolean isSoundEnabled() {
		return soundEnabled;
	}
	
}
