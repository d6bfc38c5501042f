/*
 * Stand-in for the platform reader library's text options panel: a small working replacement
 * written from its callers.
 */
package com.bn.nook.reader.commonui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Font family, font size, line spacing, margin and theme choices and the publisher defaults box.
 * Each pick goes to the ControlBarHolder's glue with the 1-based setting value (the typeface id for
 * a font family); the font family and theme lists open with their expand buttons.
 */
public class TextOptionsView extends BubbleLayout implements View.OnClickListener {
	private static final int THEME_COUNT = 6;

	private ControlBarHolder holder;
	private List<TypefaceInfo> typefaces;
	private Button fontExpand, themeExpand;
	private RadioGroup fonts, sizes, spacings, margins, themes;
	private CheckBox publisherDefaults;

	public TextOptionsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xffeeeeee);
	}

	/**
	 * Builds the controls and marks the holder's current values.
	 */
	void init(ControlBarHolder holder, List<TypefaceInfo> typefaces) {
		this.holder = holder;
		this.typefaces = typefaces;
		LinearLayout panel = new LinearLayout(getContext());
		panel.setOrientation(VERTICAL);
		ScrollView scroll = new ScrollView(getContext());
		scroll.addView(panel);
		addView(scroll);

		fontExpand = button(panel, R.id.text_options_font_expand);
		fonts = group(panel, R.id.text_options_font_family, VERTICAL);
		for (TypefaceInfo typeface : typefaces) {
			choice(fonts, typeface.name);
		}
		sizes = group(panel, R.string.commonui_font_size, R.id.text_options_font_size, ReaderCommonUIConstants.FONTSIZE_MAP, "");
		spacings = group(panel, R.string.commonui_line_spacing, R.id.text_options_line_spacing, ReaderCommonUIConstants.LINE_HEIGHT_MAP, "%");
		margins = group(panel, R.string.commonui_margin, R.id.text_options_margin, ReaderCommonUIConstants.MARGIN_SIZE_MAP, "");
		themeExpand = button(panel, R.id.text_options_theme_expand);
		themeExpand.setText(R.string.commonui_theme);
		themes = group(panel, R.id.text_options_theme, HORIZONTAL);
		for (int theme = 1; theme <= THEME_COUNT; theme++) {
			choice(themes, String.valueOf(theme));
		}
		publisherDefaults = new CheckBox(getContext());
		publisherDefaults.setId(R.id.text_options_publisher_defaults);
		publisherDefaults.setText(R.string.commonui_publisher_defaults);
		publisherDefaults.setOnClickListener(this);
		panel.addView(publisherDefaults);
		fonts.setVisibility(GONE);
		themes.setVisibility(GONE);

		String family = holder.getDefaultFontFamily();
		for (int i = 0; i < typefaces.size(); i++) {
			if (typefaces.get(i).name.equals(family)) {
				check(fonts, i + 1);
			}
		}
		check(sizes, keyOf(ReaderCommonUIConstants.FONTSIZE_MAP, holder.getDefaultFontSize()));
		check(spacings, keyOf(ReaderCommonUIConstants.LINE_HEIGHT_MAP, holder.getDefaultLineSpacing()));
		check(margins, keyOf(ReaderCommonUIConstants.MARGIN_SIZE_MAP, holder.getDefaultMargin()));
		check(themes, holder.getDefaultTheme());
		publisherDefaults.setChecked(holder.getPublisherDefaultSetting());
		showFontName();
	}

	public void onClick(View v) {
		if (v == fontExpand) {
			toggle(fonts);
			holder.processFontExpandButtonClick();
		} else if (v == themeExpand) {
			toggle(themes);
			holder.processThemeExpandButtonClick();
		} else if (v == publisherDefaults) {
			if (publisherDefaults.isChecked()) {
				holder.setBookDefaults();
			} else {
				holder.restoreBookSettings(typefaces.get(selected(fonts) - 1).id, selected(sizes),
						selected(spacings), selected(margins), selected(themes));
			}
		} else {
			ViewGroup group = (ViewGroup) v.getParent();
			int value = group.indexOfChild(v) + 1;
			if (group == fonts) {
				holder.setFontFamily(typefaces.get(value - 1).id);
				showFontName();
			} else if (group == sizes) {
				holder.setFontSize(value);
			} else if (group == spacings) {
				holder.setLineSpacing(value);
			} else if (group == margins) {
				holder.setMargin(value);
			} else if (group == themes) {
				holder.setBackgroundTheme(value);
			}
		}
	}

	private void showFontName() {
		int font = selected(fonts);
		fontExpand.setText(getResources().getString(R.string.commonui_font, font > 0 ? typefaces.get(font - 1).name : ""));
	}

	private static void toggle(View view) {
		view.setVisibility(view.getVisibility() == VISIBLE ? GONE : VISIBLE);
	}

	private Button button(ViewGroup panel, int id) {
		Button button = new Button(getContext());
		button.setId(id);
		button.setOnClickListener(this);
		panel.addView(button);
		return button;
	}

	/**
	 * A titled row with one choice per map key (1, 2, ...), each showing its value (19.0 as "19").
	 */
	private RadioGroup group(ViewGroup panel, int titleId, int id, Map<Integer, ?> values, String unit) {
		TextView title = new TextView(getContext());
		title.setText(titleId);
		panel.addView(title);
		RadioGroup group = group(panel, id, HORIZONTAL);
		for (int key = 1; values.containsKey(key); key++) {
			choice(group, values.get(key).toString().replaceAll("\\.0$", "") + unit);
		}
		return group;
	}

	private RadioGroup group(ViewGroup panel, int id, int orientation) {
		RadioGroup group = new RadioGroup(getContext());
		group.setId(id);
		group.setOrientation(orientation);
		panel.addView(group);
		return group;
	}

	private void choice(RadioGroup group, String label) {
		RadioButton choice = new RadioButton(getContext());
		choice.setText(label);
		choice.setButtonDrawable(null);
		choice.setGravity(Gravity.CENTER);
		choice.setBackground(markedBackground(android.R.attr.state_checked));
		choice.setOnClickListener(this);
		boolean row = group.getOrientation() == HORIZONTAL;
		group.addView(choice, new RadioGroup.LayoutParams(row ? 0 : LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, row ? 1 : 0));
	}

	private static void check(RadioGroup group, int value) {
		((RadioButton) group.getChildAt(value - 1)).setChecked(true);
	}

	/**
	 * The 1-based value of the group's checked choice, 0 when none is checked.
	 */
	private static int selected(RadioGroup group) {
		return group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId())) + 1;
	}

	private static int keyOf(Map<Integer, ?> values, Object value) {
		for (Map.Entry<Integer, ?> entry : values.entrySet()) {
			if (entry.getValue().equals(value)) {
				return entry.getKey();
			}
		}
		return 0;
	}
}
