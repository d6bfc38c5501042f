package com.bn.nook.drpcommon;

/**
 * Values shared by the reader views. The string arrays hold the same values, in the same order, as
 * the app's DRPReaderConstants; settings index them from 1.
 */
public final class Constants {
	public static final String[] BACKGROUND_COLOR = new String[] {"#ffffff", "#515151", "#cacaca", "#fefefe", "#a69d94", "#fef2da"};

	public static final String[] TEXT_COLOR = new String[] {"#000000", "#ffffff", "#515151", "#6c6058", "#fafdf2", "#000000"};

	public static final String[] LINE_HEIGHT = new String[] {"125%", "150%", "200%"};

	public static final String[] MARGIN = new String[] {"17px", "47px", "67px"};

	/**
	 * Default font size of the article web view in px: DRPReaderConstants.FONT_SIZE rounded.
	 */
	public static final int[] FONT_SIZE = new int[] {19, 21, 24, 26, 29, 38};

	/**
	 * Width in px of a page thumbnail in the footer's scrubber.
	 */
	public static final int THUMBNAIL_WIDTH = 80;
}
