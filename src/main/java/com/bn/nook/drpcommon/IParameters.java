package com.bn.nook.drpcommon;

import com.bn.nook.reader.commonui.TypefaceInfo;

import java.util.List;

/**
 * Fixed options of the app that the shared reader asks for.
 */
public interface IParameters {
	/**
	 * The typefaces the text options offer; a typeface's id is the setting value it stores.
	 */
	List<TypefaceInfo> getAvailableTypefaces();

	boolean isHtmlImagesCorrectionRequired();

	/**
	 * True when the bookmark handler reports its changes later, so the local list is left as it is.
	 */
	boolean asyncBookmarksUpdate();

	boolean loadScaledImages();
}
