/*
 * Constant tables for the reader: search and navigation result keys, and the display choices as
 * CSS strings for colour, margin, line height, font family and font size, plus the page-turn
 * sound.
 */
package com.bn.nook.drpreader;

public final class DRPReaderConstants {
	/**
	 * Both flags are constant false, so code guarded by them never runs.
	 */
	public static final boolean DBG = false;
	public static final boolean PERF = false;
	
	/**
	 * Resolves at run time to this class's package name.
	 */
	public static final String COMPONENT = DRPReaderConstants.class.getPackage().getName();
	
	public static final String FIRST_REACHED = "FIRST_REACHED";
	public static final String LAST_REACHED = "LAST_REACHED";
	public static final String MATCH_FOUND = "MATCH_FOUND";
	public static final String NO_MATCH_FOUND = "NO_MATCH_FOUND";

	/**
	 * Same six colours, in the same order, as BACKGROUND_COLOR_VALUES, which holds them as opaque
	 * ARGB ints.
	 */
	public static final String[] BACKGROUND_COLOR = new String[] {"#ffffff", "#515151", "#cacaca", "#fefefe", "#a69d94", "#fef2da"};

	public static final int[] BACKGROUND_COLOR_VALUES = new int[] {0xffffffff, 0xff515151, 0xffcacaca, 0xfffefefe, 0xffa69d94, 0xfffef2da};
	
	public static final String[] TEXT_COLOR = new String[] {"#000000", "#ffffff", "#515151", "#6c6058", "#fafdf2", "#000000"};

	public static final String[] MARGIN = new String[] {"17px", "47px", "67px"};
	
	public static final String[] LINE_HEIGHT = new String[] {"125%", "150%", "200%"};
		
	/**
	 * Same six faces, in the same order, as Parameters.getAvailableTypefaces, whose ids run 1 to
	 * 6.
	 */
	public static final String[] FONT_FAMILY = new String[] {"century_schoolbook", "dutch", "georgia", "ascender_sans", "trebuchet", "gill_sans"};
	
	public static final String[] FONT_SIZE = new String[] {"19px", "21px", "23.5px", "26px", "28.5px", "37.5px"};
	
	public static final int[] SFX = new int[] {R.raw.page_turn};

	public static final float SFX_VOLUME = 1.0f;
}
