/*
 * Singleton of fixed reader options: a six-entry typeface list with ids 1 to 6 and their font file
 * paths, plus constant answers to three feature questions.
 */
package com.bn.nook.drpreader;

import com.bn.nook.drpcommon.IParameters;
import com.bn.nook.reader.commonui.TypefaceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Parameters implements IParameters {
	private static Parameters m_instance;
	
	/**
	 * The instance is created on the first call and reused afterwards.
	 */
	public static Parameters getInstance() {
		if (m_instance == null)
			m_instance = new Parameters();
		return m_instance;
	}
	
	private List<TypefaceInfo> m_typefaces;
	
	@Override
	public List<TypefaceInfo> getAvailableTypefaces() {
		// The list is built on the first call only; the unmodifiable wrapper makes any add or
		// remove by a caller throw UnsupportedOperationException.
		if (m_typefaces == null) {
			List<TypefaceInfo> typefaces = new ArrayList<TypefaceInfo>();
			typefaces.add(new TypefaceInfo(1, "Century School Book", "/system/fonts/CenturySchoolBook.ttf"));
			typefaces.add(new TypefaceInfo(2, "Dutch", "/system/fonts/Dutch.ttf"));
			typefaces.add(new TypefaceInfo(3, "Georgia", "/system/fonts/Georgia.ttf"));
			typefaces.add(new TypefaceInfo(4, "Ascender Sans", "/system/fonts/AscenderSans.ttf"));
			typefaces.add(new TypefaceInfo(5, "Trebuchet MS", "/system/fonts/Trebuchet.ttf"));
			typefaces.add(new TypefaceInfo(6, "Gill Sans", "/system/fonts/GillSans.ttf"));
			m_typefaces = Collections.unmodifiableList(typefaces);
		}
		return m_typefaces;
	}
	
	private Parameters() {
	}
	
	@Override
	public boolean isHtmlImagesCorrectionRequired() {
		return false;
	}

	@Override
	public boolean asyncBookmarksUpdate() {
		return true;
	}

	@Override
	public boolean loadScaledImages() {
		return true;
	}
}
