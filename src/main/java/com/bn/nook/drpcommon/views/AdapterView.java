package com.bn.nook.drpcommon.views;

import android.view.View;

/**
 * The type PageGallery reports its selection with. PageGallery is a platform Gallery, not one of
 * these, so it passes null as the parent.
 */
public interface AdapterView<T> {

	interface OnItemSelectedListener {
		void onItemSelected(AdapterView<?> parent, View view, int position, long id);

		void onNothingSelected(AdapterView<?> parent);
	}
}
