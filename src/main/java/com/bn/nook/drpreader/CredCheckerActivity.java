/*
 * Activity that shows a CredCheckerView and returns its answer to the caller. The unlock button
 * returns the entered user name and card number as "user_name" and "credit_card" extras with
 * RESULT_OK, and cancel returns RESULT_CANCELED; either button then finishes the activity.
 */
package com.bn.nook.drpreader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bn.nook.reader.commonui.CredCheckerView;

public class CredCheckerActivity extends Activity {
	private CredCheckerView mUserCredentialsView;
	
	private String mUserName;
	private String mCreditCard;
	private Intent mResult;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUserCredentialsView = new CredCheckerView(this);
		setContentView(mUserCredentialsView);
		mResult = new Intent();
		mUserCredentialsView.setButtonOnclickListener(new View.OnClickListener() {
			@Override 
			public void onClick(View v) { 
				int id = v.getId(); 
				if (id == R.id.user_credentials_button_unlock) {
					mUserName = mUserCredentialsView.getUserName();
					mCreditCard = mUserCredentialsView.getCreditCardNumber();
					mResult.putExtra("user_name", mUserName);
					mResult.putExtra("credit_card", mCreditCard);
					setResult(Activity.RESULT_OK, mResult);
				} else if (id == R.id.user_credentials_button_cancel) {
					// Cancel returns the same Intent without extras; a click from any other view
					// still finishes, with no result set.
					setResult(Activity.RESULT_CANCELED, mResult);
				}
				finish();
			} 
		});			

		// isPDF returns false, so the view is laid out and the keyboard shown for the non-PDF
		// case.
		mUserCredentialsView.clearData();
		mUserCredentialsView.updateLayoutUI(isPDF());
		mUserCredentialsView.showSoftKeyboard(isPDF());
	}

	private boolean isPDF() {
		return false;
	}
}
