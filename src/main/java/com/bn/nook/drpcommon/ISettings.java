package com.bn.nook.drpcommon;

/**
 * The reader's display settings as the shared reader sees them. Colour, margin, line height,
 * typeface and font size are 1-based setting values; each setter stores its value at once.
 */
public interface ISettings {
	void saveSettings();

	int getTextColor();

	void setTextColor(int textColor);

	void setPublisherSettings(boolean publisherSettings);

	boolean isPublisherSettings();

	int getBackgroundColor();

	void setBackgroundColor(int backgroundColor);

	int getMargin();

	void setMargin(int margin);

	int getLineHeight();

	void setLineHeight(int lineHeight);

	int getTypefaceId();

	void setTypefaceId(int typefaceId);

	int getFontSize();

	void setFontSize(int fontSize);

	boolean isShowArticleTip();

	void setShowArticleTip(boolean showArticleTip);

	boolean isSoundEnabled();
}
