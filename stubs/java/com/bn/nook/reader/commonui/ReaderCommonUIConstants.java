/*
 * Stand-in for the platform reader library's text option values: a small working replacement
 * written from its callers.
 */
package com.bn.nook.reader.commonui;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Each map is keyed by the 1-based setting value: font sizes 1..6 (points), line heights 1..3
 * (percent) and margins 1..3 (pixels). The text options show the values and find the current
 * setting by its value.
 */
public class ReaderCommonUIConstants {
	public static final Map<Integer, Double> FONTSIZE_MAP = map(19.0, 21.0, 23.5, 26.0, 28.5, 37.5);
	public static final Map<Integer, Integer> LINE_HEIGHT_MAP = map(125, 150, 200);
	public static final Map<Integer, Integer> MARGIN_SIZE_MAP = map(17, 47, 67);

	@SafeVarargs
	private static <T> Map<Integer, T> map(T... values) {
		Map<Integer, T> map = new HashMap<Integer, T>();
		for (int i = 0; i < values.length; i++) {
			map.put(i + 1, values[i]);
		}
		return Collections.unmodifiableMap(map);
	}
}
