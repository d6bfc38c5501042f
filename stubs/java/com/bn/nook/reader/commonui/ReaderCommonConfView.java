/*
 * Stand-in for the platform reader library's confirmation view: a small working replacement
 * written from its callers.
 */
package com.bn.nook.reader.commonui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog body: title (with an optional image), text, and Go and Cancel buttons. The caller shows
 * it in its own dialog and tells the buttons apart by id (Go is R.id.common_conf_button_go).
 */
public class ReaderCommonConfView extends LinearLayout {
	private final ImageView titleImage;
	private final TextView body;
	private final Button goButton;
	private final Button cancelButton;

	public ReaderCommonConfView(Context context, String title, String text) {
		super(context);
		setOrientation(VERTICAL);
		int pad = (int) (12 * getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);
		LinearLayout titleRow = new LinearLayout(context);
		titleRow.setGravity(Gravity.CENTER_VERTICAL);
		titleImage = new ImageView(context);
		titleImage.setVisibility(GONE);
		titleRow.addView(titleImage);
		TextView titleView = new TextView(context);
		titleView.setText(title);
		titleView.setTypeface(Typeface.DEFAULT_BOLD);
		titleView.setPadding(pad, 0, 0, 0);
		titleRow.addView(titleView);
		addView(titleRow);
		body = new TextView(context);
		body.setText(text);
		body.setPadding(0, pad, 0, pad);
		addView(body);
		LinearLayout buttons = new LinearLayout(context);
		goButton = new Button(context);
		goButton.setId(R.id.common_conf_button_go);
		goButton.setText(R.string.commonui_go);
		buttons.addView(goButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		cancelButton = new Button(context);
		cancelButton.setId(R.id.common_conf_button_cancel);
		cancelButton.setText(R.string.commonui_cancel);
		buttons.addView(cancelButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(buttons);
	}

	public Button getGoButton() {
		return goButton;
	}

	public Button getCancelButton() {
		return cancelButton;
	}

	public int getOkButtonId() {
		return goButton.getId();
	}

	/**
	 * The listener hears both buttons.
	 */
	public void setButtonOnclickListener(View.OnClickListener listener) {
		goButton.setOnClickListener(listener);
		cancelButton.setOnClickListener(listener);
	}

	public void setBodyText(String text) {
		body.setText(text);
	}

	public void setTitleImageResId(int resId) {
		titleImage.setImageResource(resId);
		titleImage.setVisibility(VISIBLE);
	}
}
