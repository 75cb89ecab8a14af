package com.bramerel.puzzle.privacyview;

import android.app.Dialog;
import android.content.Context;

import com.bramerel.puzzle.R;

/**
 * The consent dialog. Back and outside touches do nothing; one of its two choices closes it.
 */
public class PrivacyDialog extends Dialog {

	public PrivacyDialog(Context context) {
		super(context, R.style.DialogView);
		setContentView(R.layout.dialog_privacy);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
	}
}
