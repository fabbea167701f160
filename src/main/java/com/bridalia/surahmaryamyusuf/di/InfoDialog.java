package com.bridalia.surahmaryamyusuf.di;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/** The app info dialog (dialog 0), shown from the home item. */
public class InfoDialog {
	public static Dialog create(Activity activity) {
		// The OK button has no listener, so clicking it only dismisses the dialog.
		return new AlertDialog.Builder(activity)
				.setTitle(R.string.app_name)
				.setMessage(R.string.info_dialog_text)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
