/*
 * Stand-in for the platform reader library's brightness panel: a small working replacement
 * written from its callers.
 */
package com.bn.nook.reader.commonui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A seek bar from 30 to 255 that sets the activity window's brightness as it moves, and stores the
 * user's pick in the system setting "screen_brightness", which the reader reads on every resume.
 */
public class BrightnessView extends BubbleLayout implements SeekBar.OnSeekBarChangeListener {
	private static final int MIN_BRIGHTNESS = 30;
	private static final int MAX_BRIGHTNESS = 255;

	private final SeekBar seekBar;

	public BrightnessView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xffeeeeee);
		TextView label = new TextView(context);
		label.setText(R.string.commonui_brightness);
		addView(label);
		seekBar = new SeekBar(context);
		seekBar.setId(R.id.brightness_seekbar);
		seekBar.setMin(MIN_BRIGHTNESS);
		seekBar.setMax(MAX_BRIGHTNESS);
		seekBar.setOnSeekBarChangeListener(this);
		addView(seekBar);
	}

	/**
	 * Moves the bar to the window's brightness, or to the system's while the window has none.
	 */
	void update() {
		float brightness = window().getAttributes().screenBrightness;
		seekBar.setProgress(brightness < 0
				? BrightnessSettings.getInt(getContext().getContentResolver(), "screen_brightness", MAX_BRIGHTNESS)
				: Math.round(brightness * MAX_BRIGHTNESS));
	}

	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		WindowManager.LayoutParams params = window().getAttributes();
		params.screenBrightness = (float) progress / MAX_BRIGHTNESS;
		window().setAttributes(params);
		if (fromUser) {
			android.provider.Settings.System.putInt(getContext().getContentResolver(), "screen_brightness", progress);
		}
	}

	public void onStartTrackingTouch(SeekBar bar) {
	}

	public void onStopTrackingTouch(SeekBar bar) {
	}

	private Window window() {
		return ((Activity) getContext()).getWindow();
	}
}
