/*
 * Stand-in for the platform reader library's credentials view: a small working replacement written
 * from its callers.
 */
package com.bn.nook.reader.commonui;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Asks for the user name and card number a book was bought with, with Unlock and Cancel buttons
 * (R.id.user_credentials_button_unlock and _cancel). A PDF asks for the card field only.
 */
public class CredCheckerView extends LinearLayout {
	private final EditText userName;
	private final EditText cardNumber;
	private final Button unlockButton;
	private final Button cancelButton;

	public CredCheckerView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		int pad = (int) (12 * getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);
		TextView title = new TextView(context);
		title.setText(R.string.commonui_cred_title);
		addView(title);
		userName = new EditText(context);
		userName.setId(R.id.user_credentials_user_name);
		userName.setHint(R.string.commonui_user_name);
		userName.setSingleLine();
		addView(userName);
		cardNumber = new EditText(context);
		cardNumber.setId(R.id.user_credentials_card_number);
		cardNumber.setHint(R.string.commonui_card_number);
		cardNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
		addView(cardNumber);
		LinearLayout buttons = new LinearLayout(context);
		unlockButton = new Button(context);
		unlockButton.setId(R.id.user_credentials_button_unlock);
		unlockButton.setText(R.string.commonui_unlock);
		buttons.addView(unlockButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		cancelButton = new Button(context);
		cancelButton.setId(R.id.user_credentials_button_cancel);
		cancelButton.setText(R.string.commonui_cancel);
		buttons.addView(cancelButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(buttons);
	}

	/**
	 * The listener hears both buttons.
	 */
	public void setButtonOnclickListener(View.OnClickListener listener) {
		unlockButton.setOnClickListener(listener);
		cancelButton.setOnClickListener(listener);
	}

	public String getUserName() {
		return userName.getText().toString();
	}

	public String getCreditCardNumber() {
		return cardNumber.getText().toString();
	}

	public void clearData() {
		userName.setText("");
		cardNumber.setText("");
	}

	public void updateLayoutUI(boolean pdf) {
		userName.setVisibility(pdf ? GONE : VISIBLE);
	}

	/**
	 * Focuses the first field the layout shows and opens the soft keyboard on it.
	 */
	public void showSoftKeyboard(boolean pdf) {
		EditText field = pdf ? cardNumber : userName;
		field.requestFocus();
		((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
	}
}
